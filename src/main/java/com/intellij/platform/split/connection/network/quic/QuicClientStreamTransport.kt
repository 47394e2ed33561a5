/*
 * Runs a client QUIC connection to one peer over a shared datagram socket, using a dedicated
 * thread that moves bytes between in-memory queues and a native quiche connection. Socket
 * callbacks queue datagrams from the peer and signal wakeupQueue. On each pass the thread waits on
 * that queue for no longer than quiche's timer, then feeds the queued datagrams to quiche, fires
 * timers and updates the connection state. It then copies readable stream data into receivedQueue,
 * writes toSendQueue chunks to stream 4 and flushes every outgoing packet to the peer. The native
 * connection is created in the constructor before the thread starts and is freed only when that
 * thread exits.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicheCommon.assertQuicheError
import com.intellij.platform.split.connection.network.quic.QuicheCommon.isQuicheErrDone
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toBoolean
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toByte
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.intellij.platform.split.connection.session.ConnectionStatus
import com.intellij.platform.split.connection.session.ErrorValue
import com.intellij.platform.split.connection.session.LockedValue
import com.intellij.platform.split.connection.session.ObservableProperty
import com.intellij.platform.split.connection.session.PendingValue
import com.intellij.platform.split.connection.socket.describeState
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Arrays
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * QUIC client transport that exchanges stream data with [peer] through UDP datagrams of [localSocket].
 */
internal class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {
  /**
   * The peer address is appended to a decoded prefix, so log lines from transports to different
   * peers can be told apart; most log calls below start with this name.
   */
  override val name: String = decryptString(-823250670 - 16553, -823250670 + -(-26578).toChar().code, 29484127197919L.toInt()) + peer + ")"

  /**
   * Holds the connection status. The QUIC thread sets it as the handshake completes or the
   * connection closes or fails, and lifetime termination sets it once more; connected exposes this
   * same instance.
   */
  private val myConnectionState = ObservableProperty()
  override val connected: ObservableProperty get() = myConnectionState

  /**
   * Filled by the socket callback for the peer and drained only by the QUIC thread, which hands
   * each datagram to quiche; the address half is always peer.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
  /**
   * Stream bytes read from quiche, one array per read, each copied out of the reusable read
   * buffer.
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * Chunks waiting to be written to stream 4; the QUIC thread takes them from the front and puts
   * unsent remainders back at the front, which keeps the byte order.
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * Only arrival matters here: any element cuts short the QUIC thread's timed wait, and elements
   * that pile up let several passes run without waiting.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

  /**
   * Construction throws a NullPointerException if the socket has no local address; both converted
   * addresses are reused for the connect call and for every receive info.
   */
  private val localSockAddress = localSocket.localAddress!!.quicheSockAddr
  private val peerSockAddr = peer.quicheSockAddr

  /**
   * Native connection handle, assigned once in init and freed by the QUIC thread when it exits;
   * nothing may use it after that.
   */
  private val connection: PointerByReference

  init {
    // Logs each state change together with the previous value, which is absent on the first
    // notification.
    myConnectionState.adviseWithPrev(lifetime) { previous, current ->
      logger.info(describeState(previous.asNullable, current))
    }

    // Datagrams from peer are queued and the loop is woken at once instead of waiting for the
    // quiche timer.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decryptString(529522800 - (-25697).toChar().code, -529522800 - -(-10540).toChar().code, 49852214881876L.toInt()) +
                     peer.printToString() +
                     decryptString(529522800 - (-25696).toChar().code, 529522800 - (-31387).toChar().code, 49852214881876L.toInt()) +
                     datagramBytes.size)
      }
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Datagrams from any other address are only traced and then dropped; none of them reach
    // quiche.
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decryptString(1819644810 - (-20412).toChar().code, 1819644810 - (-20840).toChar().code, 116043245980111L.toInt()) +
                     address.printToString() +
                     decryptString(1819644810 - (-20417).toChar().code, 1819644810 - (-26886).toChar().code, 116043245980111L.toInt()) +
                     datagramBytes.size)
      }
    }

    // This pre-loaded wakeup makes the first wait return at once, so the first pass flushes the
    // handshake packets that quiche produces right after connect.
    wakeupQueue.add(true)

    // Handlers are registered before the connection exists; datagrams that arrive earlier stay in
    // socketReceivedDatagrams until the thread starts draining them.
    connection = quicConnection()

    if (logger.isTraceEnabled) {
      logger.trace(name + decryptString(-823250670 - 16552, -823250670 + -(-31340).toChar().code, 29484127197919L.toInt()))
    }
    // A daemon thread with the highest priority, so it does not keep the JVM alive; its name also
    // carries the peer.
    val quicThread = thread(isDaemon = true, name = decryptString(-823250670 - 16551, -823250670 - 28987, 29484127197919L.toInt()) + peer, priority = Thread.MAX_PRIORITY) {
      quicThread()
    }

    // Termination adds no wakeup, so the loop notices the dead lifetime only after its current
    // wait, which is the quiche timeout or one second. The thread is joined first, so the final
    // ErrorValue is written after the loop has stopped setting states.
    lifetime.onTermination {
      if (logger.isTraceEnabled) {
        logger.trace(name + decryptString(1922272620 + (-16238).toChar().code, -1922272620 + -(-5949).toChar().code, 54041200830326L.toInt()))
      }
      ThreadUtil.gracefullyJoinThread(quicThread)
      myConnectionState.tryUpdate(ErrorValue)
    }
  }

  /**
   * Builds a client connection to hostName at peer from the local address, with a fresh random
   * 16-byte source connection ID, common options carrying the idle timeout, and two application
   * protocols.
   */
  private fun quicConnection(): PointerByReference {
    val scid = Random.Default.nextBytes(16)
    val config = QuicheConfig()

    config.setCommonSensibleOptions(idleTimeout)
    config.setSupportedProtocols(decryptString(635820570 - 29964, 635820570 - (-28053).toChar().code, 31809163562933L.toInt()),
                                 decryptString(635820570 - 29963, -635820570 - -(-28070).toChar().code, 31809163562933L.toInt()))

    return Quiche.library.quiche_connect(
      hostName,
      scid, NativeSize(scid.size.toLong()),
      localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
      config.pointer
    )
  }

  /**
   * Body of the QUIC thread. Each pass waits, takes in datagrams, fires timers, updates state,
   * reads streams, writes queued chunks and flushes packets; a pass ends normally only when quiche
   * has nothing more to send.
   */
  private fun quicThread() {
    val stringKey = 57837274529814L.toInt()
    // Native block handed to quiche_conn_send for the send info it fills in; it is cleared in
    // finally.
    val quicheSendInfoPointer = Memory(512L)
    try {
      // One 64 KiB buffer shared by stream reads and outgoing packets; both uses copy their bytes
      // out before the buffer is reused.
      val receivedFromQuicheBuffer = ByteBuffer.allocate(65536)
      // Single byte that quiche_conn_stream_recv sets when the read reached the end of the stream.
      val fin = ByteBuffer.allocate(1)

      logger.info(name + decryptString(1244902860 + (-19230).toChar().code, -1244902860 + -(-29557).toChar().code, stringKey))

      // A pass ends through continue@mainLoop after the send loop. The loop exits through a break
      // when the lifetime ends, the connection closes or a fin arrives, or through an exception.
      mainLoop@ while (ObservableProperty.isActive(myConnectionState)) {
        if (logger.isTraceEnabled) {
          logger.trace(name + decryptString(1244902860 + (-19235).toChar().code, 1244902860 + (-27659).toChar().code, stringKey) +
                       Quiche.library.quiche_conn_timeout_as_millis(connection) +
                       decryptString(1244902860 + (-19236).toChar().code, 1244902860 + 28893, stringKey))
        }
        // quiche reports "no pending timer" as the unsigned maximum, which reads back here as -1;
        // any negative value becomes a one-second wait of 1000000000 ns.
        val timeout = Quiche.library.quiche_conn_timeout_as_nanos(connection).let {
          if (it < 0) 1000000000L else it
        }

        // The returned element is ignored; the wait only bounds how long the thread sleeps before
        // the next pass.
        wakeupQueue.poll(timeout, TimeUnit.NANOSECONDS)

        // Checked again after the wait, because termination or a state change may happen while the
        // thread sleeps.
        if (lifetime.isNotAlive || !ObservableProperty.isActive(myConnectionState)) {
          logger.info(name + decryptString(1244902860 + (-19233).toChar().code, 1244902860 + (-16113).toChar().code, stringKey) +
                      myConnectionState.value +
                      decryptString(1244902860 + (-19234).toChar().code, 1244902860 + (-24415).toChar().code, stringKey) +
                      lifetime.isAlive)
          break
        }

        // datagrams received from the socket
        while (true) {
          // Drains all queued datagrams in arrival order; datagrams added meanwhile are picked up
          // too, because the loop stops only when the queue is empty.
          val received = socketReceivedDatagrams.poll() ?: break

          if (logger.isTraceEnabled) {
            logger.trace(name + decryptString(1244902860 + (-19223).toChar().code, -1244902860 - 31068, stringKey) +
                         received.first.printToString() +
                         decryptString(1244902860 + (-19224).toChar().code, -1244902860 - 24962, stringKey) +
                         received.second.size.toNativeSize())
          }
          // The receive info always names peer as source and the local socket as destination,
          // which matches the filtering done by the socket callback.
          val recvInfo = quiche_recv_info(
            peerSockAddr.quicheSockAddr,
            peerSockAddr.size(),
            localSockAddress.quicheSockAddr,
            localSockAddress.size()
          )
          // The datagram is wrapped, not copied, for quiche to parse. The result goes to
          // assertQuicheError; anything it throws ends in the Throwable handler below, which locks
          // the state with the exception.
          val recv = Quiche.library.quiche_conn_recv(connection, ByteBuffer.wrap(received.second), received.second.size.toNativeSize(), recvInfo).toLong()
          assertQuicheError(decryptString(1244902860 + (-19221).toChar().code, -1244902860 + -(-27462).toChar().code, stringKey), recv)
        }

        // Called on every pass, whether the wait timed out or was woken early.
        Quiche.library.quiche_conn_on_timeout(connection)

        // ConnectionStatus stands for the handshake stage here; the first pass that finds the
        // handshake done moves to PendingValue, which the closed check below treats as after the
        // handshake.
        if (myConnectionState.value == ConnectionStatus) {
          // handshake is still in progress
          val isEstablished = Quiche.library.quiche_conn_is_established(connection).toBoolean()
          if (logger.isTraceEnabled) {
            logger.trace(name + decryptString(1244902860 + (-19222).toChar().code, 1244902860 + (-19268).toChar().code, stringKey) + isEstablished)
          }
          if (isEstablished) {
            myConnectionState.set(PendingValue)
          }
        }

        // A close during the handshake becomes LockedValue holding a QuicTimeoutException, and a
        // close after it becomes ErrorValue; either way the thread stops. Any other state keeps
        // looping until the isActive check decides.
        if (Quiche.library.quiche_conn_is_closed(connection).toBoolean()) {
          when (myConnectionState.value) {
            PendingValue -> {
              myConnectionState.set(ErrorValue)
              break
            }
            ConnectionStatus -> {
              myConnectionState.set(LockedValue(QuicTimeoutException(
                decryptString(1244902860 + (-19227).toChar().code, -1244902860 + -(-15966).toChar().code, stringKey))))
              break
            }
            else -> {}
          }
        }

        // Streams are read only in the connected state, and data from every readable stream goes
        // into receivedQueue whatever its stream id.
        if (ObservableProperty.isConnected(myConnectionState)) {
          val readableStreams = Quiche.library.quiche_conn_readable(connection)
          try {
            while (true) {
              val currentStreamId = LongByReference()
              // The iterator yields each readable stream id once, and finally frees it even when
              // an error escapes.
              if (!Quiche.library.quiche_stream_iter_next(readableStreams, currentStreamId).toBoolean()) break
              // Reads at most 65536 bytes per stream per pass; any further pending data stays in
              // quiche for a later pass.
              val readLength = Quiche.library.quiche_conn_stream_recv(
                connection,
                currentStreamId.value,
                receivedFromQuicheBuffer,
                receivedFromQuicheBuffer.capacity().toNativeSize(),
                fin
              ).toLong()
              assertQuicheError(decryptString(1244902860 + (-19228).toChar().code, -1244902860 - 20377, stringKey), readLength)
              if (logger.isTraceEnabled) {
                logger.trace(name + decryptString(1244902860 + (-19225).toChar().code, 1244902860 + (-24273).toChar().code, stringKey) +
                             currentStreamId.value + " " + readLength +
                             decryptString(1244902860 + (-19226).toChar().code, -1244902860 - 30478, stringKey))
              }
              // Copies exactly readLength bytes, so 1200 bytes read gives a 1200-byte array,
              // because the buffer is reused for the next read and for outgoing packets.
              receivedQueue.add(Arrays.copyOf(receivedFromQuicheBuffer.array(), readLength.toInt()))
              // At end of stream the whole connection is closed with application error 0 and no
              // reason, the state becomes ErrorValue and stream reading stops; the send loop later
              // in this same pass flushes the close packet.
              if (fin[0].toBoolean()) {
                logger.info(name + decryptString(1244902860 + (-19215).toChar().code, 1244902860 + (-25908).toChar().code, stringKey))
                val closeResult = Quiche.library.quiche_conn_close(connection, true.toByte(), 0, Pointer.NULL, 0.toNativeSize())
                // A negative result only logs a warning; the state changes either way.
                if (closeResult < 0) {
                  logger.warn(decryptString(1244902860 + (-19216).toChar().code, 1244902860 + 29331, stringKey) +
                              QuicheCommon.getQuicheErrorName(closeResult))
                }
                myConnectionState.set(ErrorValue)
                break
              }
            }
          } finally {
            Quiche.library.quiche_stream_iter_free(readableStreams)
          }
        }

        // State is read again after receiving and timers, so chunks can go out in the same pass
        // that finishes the handshake, or as early data before that.
        val isEstablished = Quiche.library.quiche_conn_is_established(connection).toBoolean()
        val isInEarlyData = Quiche.library.quiche_conn_is_in_early_data(connection).toBoolean()
        if (logger.isTraceEnabled) {
          logger.trace(name + decryptString(1244902860 + (-19213).toChar().code, 1244902860 + 23631, stringKey) + isEstablished +
                       decryptString(1244902860 + (-19214).toChar().code, -1244902860 - 31046, stringKey) + isInEarlyData)
        }

        if (isEstablished || isInEarlyData) {
          while (true) {
            val currentChunkToSend = toSendQueue.poll()
            if (currentChunkToSend == null) break
            // Every chunk goes to stream 4, a client-initiated bidirectional id in QUIC numbering,
            // without fin; the result is the byte count accepted, which flow control limits.
            val sent = Quiche.library.quiche_conn_stream_send(connection, 4L, currentChunkToSend, currentChunkToSend.size.toNativeSize(), false.toByte()).toLong()
            // Done means quiche accepted nothing for now: the whole chunk goes back to the front,
            // and the added wakeup makes the next wait return at once.
            if (sent.isQuicheErrDone()) {
              if (logger.isTraceEnabled) {
                logger.trace(decryptString(1244902860 + (-19219).toChar().code, 1244902860 + (-21385).toChar().code, stringKey) +
                             currentChunkToSend.size + " bytes")
              }
              /* we are done with writing */
              addToSendQueue(currentChunkToSend)
              break
            }
            assertQuicheError(decryptString(1244902860 + (-19220).toChar().code, 1244902860 + (-18600).toChar().code, stringKey), sent)

            // Reporting more bytes accepted than offered is fatal: the IOException ends the thread
            // through the Throwable handler.
            if (sent > currentChunkToSend.size) {
              throw IOException(decryptString(1244902860 + (-19217).toChar().code, 1244902860 + (-16110).toChar().code, stringKey) + sent +
                                decryptString(1244902860 + (-19218).toChar().code, 1244902860 + (-21030).toChar().code, stringKey) +
                                currentChunkToSend.size + " bytes")
            }

            // A partial write, for example 6000 of 10000 bytes, puts the last 4000 bytes back at
            // the front, so the next poll retries them before later chunks; when 0 bytes were
            // accepted, writing stops for this pass.
            if (sent < currentChunkToSend.size) {
              if (logger.isTraceEnabled) {
                logger.trace(name + decryptString(1244902860 + (-19271).toChar().code, 1244902860 + (-24321).toChar().code, stringKey) + sent +
                             decryptString(1244902860 + (-19272).toChar().code, 1244902860 + (-27212).toChar().code, stringKey) +
                             currentChunkToSend.size + " bytes, the rest goes back to the queue")
              }
              // the unwritten part goes back to the front of the queue
              addToSendQueue(currentChunkToSend.copyOfRange(sent.toInt(), currentChunkToSend.size))
              if (sent == 0L) break
            }
          }
        }

        while (true) {
          // Resets the buffer position before each packet; the length passed is always the full
          // capacity.
          receivedFromQuicheBuffer.rewind()
          if (logger.isTraceEnabled) {
            logger.trace(name + decryptString(1244902860 + (-19269).toChar().code, -1244902860 + -(-18559).toChar().code, stringKey) +
                         receivedFromQuicheBuffer.capacity() +
                         decryptString(1244902860 + (-19270).toChar().code, 1244902860 + (-23935).toChar().code, stringKey) +
                         receivedFromQuicheBuffer.printToString())
          }
          // Each call writes at most one packet into the buffer and fills the send info; the loop
          // repeats until quiche has nothing left.
          val packetSize = Quiche.library.quiche_conn_send(connection, receivedFromQuicheBuffer, receivedFromQuicheBuffer.capacity().toNativeSize(),
                                                           quiche_send_info(quicheSendInfoPointer)).toLong()
          if (logger.isTraceEnabled) {
            logger.trace(name + decryptString(1244902860 + (-19275).toChar().code, -1244902860 - 25051, stringKey) + packetSize +
                         decryptString(1244902860 + (-19276).toChar().code, -1244902860 + -(-27286).toChar().code, stringKey))
          }
          // Done is the only normal exit from this loop and from the pass, which returns to the
          // wait at the top.
          if (packetSize.isQuicheErrDone()) {
            /* we are done with writing */
            continue@mainLoop
          }
          assertQuicheError(decryptString(1244902860 + (-19273).toChar().code, 1244902860 + (-31982).toChar().code, stringKey), packetSize)
          if (logger.isTraceEnabled) {
            logger.trace(name + decryptString(1244902860 + (-19274).toChar().code, -1244902860 + -(-17882).toChar().code, stringKey) + packetSize +
                         decryptString(1244902860 + (-19263).toChar().code, -1244902860 + -(-17164).toChar().code, stringKey))
          }
          try {
            if (logger.isTraceEnabled) {
              logger.trace(name + decryptString(1244902860 + (-19264).toChar().code, -1244902860 + -(-24140).toChar().code, stringKey) + packetSize +
                           decryptString(1244902860 + (-19261).toChar().code, -1244902860 - 20586, stringKey) +
                           localSocket.localAddress.printToString() +
                           decryptString(1244902860 + (-19262).toChar().code, -1244902860 + -(-27254).toChar().code, stringKey) +
                           peer.printToString())
            }
            // Copy trimmed to packetSize, because the next quiche_conn_send rewrites the buffer.
            val packet = receivedFromQuicheBuffer.array().copyOf(packetSize.toInt())
            localSocket.send(packet, peer)
          }
          catch (e: IOException) {
            // A failed socket send is only logged: that packet is lost, the loop carries on with
            // the next one, and the lost data is left to QUIC loss recovery.
            logger.warn(name + decryptString(1244902860 + (-19265).toChar().code, -1244902860 + -(-29733).toChar().code, stringKey) + e.message, e)
          }
        }
      }
    }
    catch (e: InterruptedException) {
      // Interruption ends the thread without changing the state.
      logger.info(name + decryptString(1244902860 + (-19255).toChar().code, 1244902860 + (-19944).toChar().code, stringKey))
    }
    catch (e: Throwable) {
      // Any other failure, including the IOException for an oversized send count, ends the loop
      // and locks the state with the exception.
      logger.warn(name + decryptString(1244902860 + (-19253).toChar().code, -1244902860 - 31084, stringKey) + e.message, e)
      myConnectionState.set(LockedValue(e))
    }
    finally {
      // Runs however the thread ends, so the native connection is freed here only, after the
      // loop's last use of it; the send info block is zeroed.
      Quiche.library.quiche_conn_free(connection)
      quicheSendInfoPointer.clear()
      logger.info(name + decryptString(1244902860 + (-19256).toChar().code, -1244902860 + -(-20272).toChar().code, stringKey))
    }
  }

  /**
   * Front insertion keeps a requeued remainder ahead of newer chunks, and the wakeup makes the
   * loop retry it without waiting for a timer.
   */
  private fun addToSendQueue(chunk: ByteArray) {
    toSendQueue.addFirst(chunk)
    wakeupQueue.add(true)
  }

  companion object {
    /**
     * Entries cut from the two embedded data strings by init, up to 60 slots.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache with the same indices as encodedStrings, filled the first time decryptString asks for
     * a slot.
     */
    private val decodedStrings: Array<String?>

    // Splits the two length-prefixed string tables and undoes their per-character xor.
    init {
      val strings = arrayOfNulls<String>(60)
      var count = 0
      // The first chunk length comes from chunkLength; every later chunk is preceded by one char
      // whose code is its length.
      var data = "O\u000f\u0001\u005e\u001f\u002c\u000aO\u0001O\u0001O\u0001O\u0001O\u0012H5\u005b\u002d\u009c\u0082\u00bat\u0015\u00c4\u0028\u00ac\u00b8\u00a0\u001d\u00c9x\u00e7\u0013\u00d2aqzu\u00e6\u000f\u0023A\u00915\u0027\u0009\u00d3\u0009\u00e1\u00fc\u0023\u00b6\u0005r\u0029\u001c\u00aet\u0008M\u0027\u0002\u0082\u00df\u008c\u007c\u00fc\u0008aw\u0087\u0088o\u00cdj\u00d7\u0001O\u000f\u00b4\u00a2\u00ba\u00eb\u00e0O\u00d0\u00c6G\u00e8\u00a3\u0022\u0022\u007c\u0098\u000d\u00f6s\u00fb\u00a9\u00f1m\u0085\u0087\u0022ky\u0091\u009a"
      var dataLength = data.length
      var chunkLength = 8
      // Starting at -1 lets the increment at the top land on the first char. With chunkLength 8
      // the first entry spans chars 0 to 7, char 8 gives the next length, and the increment moves
      // to char 9, where the next entry starts.
      var position = -1
      var key = 61
      var secondPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var charIndex = 0
        do {
          // The mask repeats every 7 chars and is combined with the current part's key.
          val mask = when (charIndex % 7) {
            0 -> 95; 1 -> 31; 2 -> 17; 3 -> 78; 4 -> 15; 5 -> 60
            else -> 26
          }
          chars[charIndex] = (chars[charIndex].code xor (key xor mask)).toChar()
          charIndex++
        } while (charIndex < chars.size)
        // Entries are stored in the order met, and count carries on across both parts.
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // When the first part ends, the second data string is processed with its own first length
        // and key; when the second ends, the loop stops.
        if (secondPart) break
        data = "\u00e9O\u00fc\u00c8\u00a5\u00cb\u00fbo\u0017\u003e\u00bf\u00aa\u00f3\u00fd \u00de\u00ac\u00fa\u00a6\u0090\u00e1\u00feI\u00d5\u00c4\u00218\u00f8i\u00de\u00fai\u00b3\u000e\u0040\u0004\u00ce3\u0012\u000e\u0087H\u001a\u00cf\u00fe6n\u008b\u0012RC\u0019\u00e4\u00e5\u0024\u00f5\u0090\u0019\u00a5\u0002\u005d\u0091\u0018\u0011\u00126j\u001e\u0026\u002c\u0017O\u008a\u00a0\u000e\u00cc\u00a09mJ\u005e\u009b\u00d7GElu8\u00a4\u008cNVe\u002dc\u00f7\u0089l\u0009\u005b\u00d36\u00e6\u00ddv\u00a5\u0089\u00b9\u001d\u008e6\u003c\u00ab\u00a0S\u00ae\u0008\u00c6\u0014\u00f3\u00c7\u00ce\u002a\u00f1Y5\u00d5\u000dr\u005b\u005c\u001e\u00de\u0023\u00bbx\u0013s\u0015\u0004\u00f0S\u00d4\u0002\u00d3W\u00b2\u00d4\u00e8\u007d\u00f6\u007d\u002b\u00e9\u00f9\u00b0k\u00fb4\u00012\u00ed\u0080\u0004\u00f8\u0011\u0006\u00c9z\u0021\u00ffH\u00f3\u001c\u008d\u00b1\u00caw\u003a6\u00953\u00f4\u00fa\u0013\u000b\u008f\u0022\u00d8\u00bd\u00c6\u000d\u008a\u00eb\u00ac\u003dm\u0008\u007e\u0060\u00ce\u00bd\u00c3\u00c2\u00f5\u0083\u00e8\u0010\u002b\u0029\u0027\u0017\u00beT\u002e\u00d4\u00d9\u00a7\u00c1\u00f2I\u0097D\u00d5\u00ae\u000c\u00f9\u001e\u00ec\u00c1\u00fd\u0080\u00adWM\u0012r\u00db\u0099\u00e7\u00df\u0008\u00e2\u00e3\u00a9\u00bbV\u0085\u0003HKd\u005b \u0006\u0021\u00fc\u00ef\u0004\u008f\u00904\u00b8e\u00d1\u0002\u00e4\u0084\u00afIc\u00f2i2d\u00fd\u0040\u008ew\u009a\u00f2\u00c4\u00eb\u0060\u00d2\u00df\u0022\u00fb\u00c6S\u0089FmA\u008c\u0023\u00ed\u00a3\u00aea\u00eb\u0021\u007b\u00f6q\u00a5\u00d9\u0099\u00bcj\u00bd\u009f\u0012O\u001f\u00b1\u00bf\u00e4\u00a46\u007er\u00f8\u0081\u00c5n\u00bc\u00feK\u000a\u00b5\u0011\u00b7\u00de\u0009\u00d9\u00bf\u00a9\u00a4\u00b1\u0016\u008et\u00e0MB\u000e86\u00c6\u00ba\u00e5V\u000a9\u00e3\u009d\u00c5\u00f3\u00d2\u0021\u000e\u000d\u00a9\u00fb\u00b1\u0085\u008eb\u00a4NG\u0094\u0085\u00cbJ\u0022\u003b\u008f\u009e\u00af\u00cf\u00c8\u0003\u0004\u0007r\u005eG\u0013\u00fd\u003f\u00e5\u0013\u0098\u00ebB\u00ee\u00d2\u00a1\u00b6\u00fe\u0027\u00c5\u0002I\u0080\u0086\u00e6Qx\u0014\u0023\u0081\u00b9n\u002b\u00f0\u009f\u0019\u0082\u00c6\u003c\u001a\u0090\u0091e\u0023\u001b \u00d1U\u000c\u0001\u00f7\u0080\u0087\u007d\u0003\u007dn\u00de\u0028\u00a7\u00c7\u0018\u007f\u0040\u00bd\u0082D\u002e\u0003\u00cc\u001c\u0094I\u00beg\u000c\u00c7\u00f4\u00c4\u0013\u00a3\u00f0S\u002e\u002f\u00b0\u0006\u0029\u00a3\u00f2\u00c6\u00a2\u00c2\u0004\u00f5\u008fj\u0092\u0023\u0089\u009d\u00f0T15\u00ddC\u00bdFZ\u00e3\u0097D\u000d\u0060\u0095\u0090\u00f7\u00b6\u002c\u007f\u0093\u0013\u00c1\u00ca4\u008c\u0090\u007e\u00d0\u00f5Qlg\u000c\u001a\u001f\u0088xc\u001f\u0012\u00238\u00c2\u000a\u00c3\u0015\u003e\u00b5\u0014j\u00e5\u00beY\u008a\u0092\u0086\u00e0\u003c\u0006\u008a5\u002e\u008cu\u007f\u00ec\u00a2\u0001\u0016\u0014u\u00b4\u0025q\u008f\u00c5\u008f\u0085\u0080U\u007ch\u0098\u00dfd\u00ea\u003b\u0019\u00d5r\u0011l\u00fc\u005eH\u00e7\u00eco\u0014\u0098\u0009\u00f4\u000au\u003f\u008f\u0095\u00c5\u000e\u007e\u0085\u0004\u002b\u00f2u s\u007f\u0022\u00dfD\u0011\u00b2\u0007\u00f5\u00f0i\u00ac\u00c1\u00dcg\u0012\u00ab\u00cb\u0012\u00e20\u001f\u0028\u0012\u0028\u00f2\u00aem\u00a5\u00a6V\u0021\u000dG\u0004KG\u00b4\u00f3\u0001\u0012\u0001\u0012\u001a\u003e\u0089\u00143\u00e2\u00deN\u0086e\u000d\u00b7\u0011\u002e\u00c6\u00dck\u0084\u00a8\u00ec\u00c9\u0017\u00ab\u00b8\u0091\u0025\u00a9\u0001\u0012\u0013\u00c5Db\u00c1\u000d\u00fc\u009bF\u00c2\u0014\u00a9\u0005\u0024\u008cy\u00ed\u0016g\u001d\u0010\u000b0\u00bbO6\u002d\u00fc\u007c\u0021T\u0021\u00e6mga\u00dd\u0009\u0016\u00e2\u0011\u005eBsZ\u0029\u00b3\u0001\u0012\u0001\u0012\u0001\u0012\u0010\u00b1\u0003\u00b9\u00e4\u00ea\u0029W\u00ae0\u0012\u00aa\u00a5\u009a\u00e6\u00b6N\u0009\u001a\u0040\u001e\u0094\u00d88\u0005\u0040\u00ad\u0001\u0012\u0001\u0012\u0019F\u009f\u001d\u0018\u0006K\u00b0\u0092\u00cf\u00b8\u003c\u007f\u005b\u00e4\u00f31\u00d7\u000d\u00eaUlHx\u00cel\u0029OD2\u00ce\u0026\u009e\u00f3\u00f0oh\u0091\u000d\u0023\u0092\u0085\u00cc\u0003\u008f\u0009\u00f6S\u00a2\u0080\u0092\u00a3\u0099\u001f\u00b3Ge\u00fd\u0092\u00b2T\u0084\u0083\u00ecn\u005c\u00d1\u00bf"
        dataLength = data.length
        chunkLength = 33
        position = -1
        key = 96
        secondPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(60)
    }

    // Decodes the table entry selected by index and key once and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot depends only on index and key; seed feeds only the per-char keys below.
      val slot = (index xor key xor 0x6ab3) and 0xffff
      // Each slot is decoded once; later calls return the cached interned string.
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first char picks a shift from this table, and that shift applies to
        // both starting keys.
        val shift = when (chars[0].code and 0xff) {
          0 -> 25; 1 -> 46; 2 -> 88; 3 -> 144; 4 -> 222; 5 -> 80; 6 -> 6; 7 -> 230; 8 -> 82; 9 -> 105
          10 -> 45; 11 -> 108; 12 -> 54; 13 -> 250; 14 -> 64; 15 -> 42; 16 -> 199; 17 -> 205; 18 -> 96; 19 -> 44
          20 -> 55; 21 -> 23; 22 -> 167; 23 -> 26; 24 -> 179; 25 -> 149; 26 -> 63; 27 -> 150; 28 -> 227; 29 -> 147
          30 -> 242; 31 -> 253; 32 -> 243; 33 -> 78; 34 -> 139; 35 -> 186; 36 -> 56; 37 -> 86; 38 -> 41; 39 -> 204
          40 -> 171; 41 -> 213; 42 -> 192; 43 -> 120; 44 -> 53; 45 -> 69; 46 -> 202; 47 -> 209; 48 -> 3; 49 -> 123
          50 -> 218; 51 -> 115; 52 -> 94; 53 -> 238; 54 -> 233; 55 -> 162; 56 -> 85; 57 -> 83; 58 -> 0; 59 -> 131
          60 -> 95; 61 -> 141; 62 -> 121; 63 -> 10; 64 -> 68; 65 -> 245; 66 -> 194; 67 -> 229; 68 -> 221; 69 -> 52
          70 -> 182; 71 -> 225; 72 -> 98; 73 -> 158; 74 -> 142; 75 -> 220; 76 -> 246; 77 -> 128; 78 -> 146; 79 -> 153
          80 -> 195; 81 -> 133; 82 -> 127; 83 -> 165; 84 -> 251; 85 -> 4; 86 -> 51; 87 -> 160; 88 -> 49; 89 -> 159
          90 -> 77; 91 -> 28; 92 -> 125; 93 -> 210; 94 -> 70; 95 -> 152; 96 -> 31; 97 -> 12; 98 -> 27; 99 -> 103
          100 -> 92; 101 -> 84; 102 -> 11; 103 -> 214; 104 -> 29; 105 -> 116; 106 -> 232; 107 -> 129; 108 -> 247; 109 -> 58
          110 -> 254; 111 -> 117; 112 -> 87; 113 -> 143; 114 -> 181; 115 -> 106; 116 -> 104; 117 -> 1; 118 -> 22; 119 -> 36
          120 -> 236; 121 -> 228; 122 -> 79; 123 -> 20; 124 -> 132; 125 -> 30; 126 -> 14; 127 -> 110; 128 -> 93; 129 -> 155
          130 -> 249; 131 -> 40; 132 -> 107; 133 -> 57; 134 -> 244; 135 -> 231; 136 -> 191; 137 -> 224; 138 -> 134; 139 -> 211
          140 -> 2; 141 -> 32; 142 -> 124; 143 -> 196; 144 -> 216; 145 -> 39; 146 -> 43; 147 -> 241; 148 -> 35; 149 -> 156
          150 -> 33; 151 -> 61; 152 -> 161; 153 -> 67; 154 -> 154; 155 -> 185; 156 -> 183; 157 -> 223; 158 -> 208; 159 -> 16
          160 -> 73; 161 -> 151; 162 -> 170; 163 -> 217; 164 -> 65; 165 -> 203; 166 -> 112; 167 -> 237; 168 -> 215; 169 -> 81
          170 -> 145; 171 -> 101; 172 -> 100; 173 -> 75; 174 -> 163; 175 -> 189; 176 -> 17; 177 -> 137; 178 -> 47; 179 -> 126
          180 -> 252; 181 -> 9; 182 -> 15; 183 -> 175; 184 -> 71; 185 -> 226; 186 -> 207; 187 -> 255; 188 -> 59; 189 -> 48
          190 -> 113; 191 -> 74; 192 -> 219; 193 -> 13; 194 -> 140; 195 -> 122; 196 -> 164; 197 -> 114; 198 -> 89; 199 -> 188
          200 -> 109; 201 -> 198; 202 -> 172; 203 -> 130; 204 -> 248; 205 -> 180; 206 -> 102; 207 -> 8; 208 -> 72; 209 -> 177
          210 -> 234; 211 -> 90; 212 -> 169; 213 -> 62; 214 -> 201; 215 -> 21; 216 -> 200; 217 -> 166; 218 -> 240; 219 -> 178
          220 -> 91; 221 -> 19; 222 -> 76; 223 -> 148; 224 -> 173; 225 -> 60; 226 -> 187; 227 -> 118; 228 -> 168; 229 -> 138
          230 -> 206; 231 -> 37; 232 -> 135; 233 -> 184; 234 -> 176; 235 -> 99; 236 -> 212; 237 -> 157; 238 -> 235; 239 -> 119
          240 -> 111; 241 -> 50; 242 -> 193; 243 -> 197; 244 -> 239; 245 -> 174; 246 -> 7; 247 -> 5; 248 -> 34; 249 -> 66
          250 -> 24; 251 -> 136; 252 -> 97; 253 -> 38; 254 -> 190
          else -> 18
        }
        val mixed = seed xor key
        // The low byte of seed xor key, minus the shift, gives the even-position key, wrapped into
        // 0..255: a low byte of 10 with shift 25 gives -15, which wraps to 241.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second byte gives the odd-position key in the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each keep their own running key. After each char, that key is
        // rotated right by 3 within 8 bits and xored with the decoded char, so each char depends
        // on all earlier chars of the same parity; a key of 1 rotates to 32 before the xor.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
