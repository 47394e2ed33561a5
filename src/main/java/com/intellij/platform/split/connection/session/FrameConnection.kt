/*
 * Carries byte payloads over a transport that can be swapped, buffering every outgoing data frame
 * until the peer acknowledges it. send pushes frames into frameChannel, and a coroutine started in
 * init numbers them under sendMutex, appends them to pendingFrames and writes them out only while
 * a transport is set and no resend is pending. setTransport marks the new transport as needing a
 * resend; resendPendingFrames then does a resume/ack exchange, drops the acknowledged frames,
 * rewrites the rest and unblocks direct sending. For incoming data frames, their acks trim
 * pendingFrames and sequence numbers filter out duplicates; control and ping frames bypass
 * numbering and buffering.
 */
package com.intellij.platform.split.connection.session

import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.session.protocol.buffering.AckFrame
import com.intellij.platform.split.connection.session.protocol.buffering.DataFrame
import com.intellij.platform.split.connection.session.protocol.buffering.Frame
import com.intellij.platform.split.connection.session.protocol.buffering.FrameCodec
import com.intellij.platform.split.connection.session.protocol.buffering.PingFrame
import com.intellij.platform.split.connection.session.protocol.buffering.ControlFrame
import com.intellij.platform.split.connection.socket.Connection
import com.intellij.platform.split.connection.socket.FrameTransport
import com.intellij.platform.split.connection.settings.timeouts.TimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

/**
 * Frame-based connection with message buffering and retransmission support.
 *
 * FrameConnection provides:
 * - Message buffering for disconnect scenarios
 * - Resending of pending messages after transport replacement
 * - Acknowledgment tracking and duplicate detection
 */
internal class FrameConnection(lifetime: Lifetime, name: String, isServer: Boolean) : Connection {

  /**
   * The name is a constant prefix from the companion's decode followed by the caller's name, and
   * getName() puts it at the start of every log message.
   */
  override val name: String = decode(1834980000 + 27811, 1834980000 + 9815, 92309272131807L.toInt()) + name

  /**
   * Numbered data frames not yet acknowledged by the peer, in send order and so with ascending
   * numbers; confirmFrames depends on that order to drop frames from the head only.
   */
  private val pendingFrames = LinkedBlockingQueue<DataFrame>()

  /**
   * Running total of frame sizes in pendingFrames: enqueueFrame adds and pollFrame subtracts, so
   * it matches the queue only while every removal goes through pollFrame.
   */
  private val pendingBytes = AtomicLong(0L)

  /**
   * Used only inside log messages, to tell the two ends apart.
   */
  private val label: String = if (isServer) "server" else "client"

  /**
   * Int.MAX_VALUE is the value of Channel.UNLIMITED, so trySend never fails for lack of room; it
   * fails only once the channel is closed at lifetime termination.
   */
  private val frameChannel = Channel<DataFrame>(Int.MAX_VALUE)

  /**
   * The property name already compiles to a JVM getter getName(), so JvmName gives this function
   * another JVM name to let both exist; both return the same value.
   */
  @JvmName("nameOf") fun getName(): String = name

  //region transport & network queue

  // Initially there is no transport
  private val transportRef = AtomicReference<TransportInfo?>(null)

  /**
   * error() throws IllegalStateException while no transport is set, which is the case at start and
   * after disconnect.
   */
  private fun requireTransport(): TransportInfo {
    return transportRef.get() ?: error(getName() + decode(-116652300 + 63054, 116652300 - 32369, 133955618405080L.toInt()))
  }

  private fun requireFrameTransport(): FrameTransport {
    return requireTransport().frameTransport
  }

  /**
   * Serializes the init loop's number, enqueue and dispatch steps with the resend loop, so frames
   * waiting to be numbered during a resend are enqueued and sent only after the older buffered
   * frames have gone out.
   */
  private val sendMutex = Mutex()

  /**
   * The size of all frames on the current sending buffer.
   */
  fun getPendingBytes(): Long = pendingBytes.get()

  /**
   * previousTransportRef is set first and to the same transport, so the init loop never sees the
   * new transport with no resend pending; direct sends stay blocked until
   * resendPendingFrames(transportInfo) clears it.
   */
  fun setTransport(transportInfo: TransportInfo) {
    previousTransportRef.set(transportInfo)
    transportRef.set(transportInfo)
  }

  /**
   * Sends a frame.
   */
  fun send(bytes: ByteArray) {
    // The frame acknowledges everything received so far; its number 0 is replaced with a real one
    // by the init loop.
    val lastReceived = lastReceivedNumber.get()
    sendToTransport(DataFrame(0, lastReceived, bytes))
  }

  /**
   * Sends a frame to the network.
   */
  fun sendToTransport(frame: Frame) {
    // One key shared by all the decode calls in the error message below.
    val key = 69143597976666L.toInt()
    // Control and ping frames go straight to the transport, unnumbered and never buffered, while
    // data frames are queued for the init loop; any other frame type is logged as an error and not
    // sent.
    when (frame) {
      is ControlFrame -> handleControlFrame(frame)
      is DataFrame -> handleDataFrame(frame)
      is PingFrame -> handlePing(frame)
      else -> {
        Log.get().error(decode(-1080541080 + 19300, -1080541080 + 40627, key) + ControlFrame::class.simpleName +
                        decode(-1080541080 + 19301, 1080541080 - 46357, key) + DataFrame::class.simpleName +
                        decode(-1080541080 + 19302, -1080541080 + 22416, key) + frame +
                        decode(-1080541080 + 19303, 1080541080 - 42180, key))
      }
    }
  }

  private fun handlePing(frame: PingFrame) {
    // Throws while no transport is set; on a transport that is not open the ping is dropped and
    // not retried.
    if (!requireTransport().frameTransport.isOpen) return
    dispatchFrame(frame)
  }

  private fun handleControlFrame(frame: ControlFrame) {
    // Same policy as handlePing: no transport throws, a closed transport drops the frame silently.
    if (!requireTransport().frameTransport.isOpen) {
      return
    }
    val key = 114651646753700L.toInt()
    val logger = Log.get()
    // The trace guard skips building the message string when tracing is off; the same pattern is
    // used throughout.
    if (logger.isTraceEnabled) {
      logger.trace(getName() + decode(1789760850 - 6428, 1789760850 - 36089, key) + label +
                   decode(1789760850 - 6427, -1789760850 + 27607, key) + frame)
    }
    dispatchFrame(frame)
  }

  /**
   * Reads the next frame straight from the current transport; resendPendingFrames uses it to wait
   * for the peer's reply to the resume frame.
   */
  suspend fun receiveControlFrame(): ControlFrame {
    val key = 22759449278519L.toInt()
    val logger = Log.get()
    if (logger.isTraceEnabled) {
      logger.trace(getName() + decode(417589020 - 10101, -417589020 + 13414, key) + transportRef.get()?.name)
    }
    val frame = try {
      // The inner catch warns about every failure except cancellation (kotlinx's
      // CancellationException is this same JVM class), the outer one traces every failure, and
      // both rethrow the original throwable.
      try {
        requireTransport().frameTransport.receive()
      }
      catch (t: Throwable) {
        if (t !is CancellationException) {
          logger.warn(t)
        }
        throw t
      }
    }
    catch (t: Throwable) {
      if (logger.isTraceEnabled) {
        logger.trace(getName() + decode(417589020 - 10083, -417589020 - 381, key))
      }
      throw t
    }
    if (logger.isTraceEnabled) {
      logger.trace(getName() + decode(417589020 - 10102, 417589020 - 15217, key))
    }
    return frame
  }

  private fun handleDataFrame(frame: DataFrame) {
    // Data frames never reach the transport here; the init loop numbers and sends them.
    trySendFrame(frame)
  }

  private fun trySendFrame(frame: DataFrame) {
    // trySend does not suspend, so send can be called from plain, non-suspending code.
    handleFrameResult(frameChannel.trySend(frame))
  }


  /**
   * Returning `true` means the frame should be delivered to the protocol, `false` otherwise.
   */
  fun acceptDataFrame(frame: DataFrame): Boolean {
    // Handles an incoming data frame in two steps: its ack first releases our own buffered frames,
    // then its number decides whether it is new.
    val key = 128567551019423L.toInt()
    val logger = Log.get()
    if (logger.isTraceEnabled) {
      logger.trace(getName() + decode(1999997130 - 15032, -1999997130 + 9992, key) + label +
                   decode(1999997130 - 15029, 1999997130 - 12502, key) + frame)
    }
    // The ack is applied even when the frame turns out to be a duplicate, so acknowledgments are
    // never lost to the sequence check.
    offerFrame(frame)

    val shouldDeliver = acceptSequence(frame)

    if (logger.isTraceEnabled) {
      logger.trace(getName() + decode(1999997130 - 15030, -1999997130 + 29275, key) + shouldDeliver)
    }
    return shouldDeliver
  }

  fun disconnect() {
    // Both transport references are cleared but pendingFrames and both counters are kept, so
    // frames sent while disconnected are buffered and go out after setTransport and
    // resendPendingFrames.
    Log.get().info(getName() + decode(788648190 - 7249, -788648190 - 11724, 22072625574693L.toInt()))
    clearTransports()
  }

  //endregion

  //region private work

  private fun handleFrameResult(result: ChannelResult<Unit>) {
    // A failed result that carries an exception rethrows it; a failure without one is ignored, and
    // the frame is not queued.
    if (result.isSuccess) return
    val exception = result.exceptionOrNull()
    if (exception == null) {
      return
    }
    throw exception
  }

  /**
   * IO and closed-channel failures are only logged, and a data frame stays in pendingFrames until
   * acknowledged, so the next resend sends it again. Anything else, such as the
   * IllegalStateException from requireFrameTransport with no transport, is logged as an error and
   * rethrown.
   */
  private fun dispatchFrame(frame: Frame) {
    val key = 15878155618998L.toInt()
    val logger = Log.get()
    if (logger.isTraceEnabled) {
      logger.trace(getName() + decode(-338422740 - 50925, 338422740 + 40566, key) + label +
                   decode(-338422740 - 50940, -338422740 - 42774, key) + frame)
    }

    try {
      requireFrameTransport().sendFrame(frame)
    }
    catch (t: Throwable) {
      if (t is ClosedChannelException || t is IOException) {
        logger.warn(getName() + decode(-338422740 - 50939, 338422740 + 58631, key) + t.message, t)
        logger.warn(getName() + decode(-338422740 - 50938, -338422740 - 59633, key))
      }
      else {
        logger.error(getName() + decode(-338422740 - 50937, -338553810 + 62344, key) + t.message)
        throw t
      }
    }
  }

  /**
   * Sending starts at 1 and lastReceivedNumber 0 means nothing received yet, so an ack of 0
   * matches no buffered frame.
   */
  private val nextSendNumber = AtomicInteger(1)
  private val lastReceivedNumber = AtomicInteger(0)

  /**
   * Removes the head and takes its size off pendingBytes; confirmFrames calls it only after
   * checking that the queue is not empty.
   */
  private fun pollFrame(): DataFrame {
    val frame = pendingFrames.poll()
    pendingBytes.addAndGet(-frame.size.toLong())
    return frame
  }

  private fun peekFrame(): DataFrame {
    return pendingFrames.peek()
  }

  /**
   * Clears current and previous frame transports.
   */
  private fun clearTransports() {
    // Once transportRef is null the init loop's dispatch condition fails, whatever
    // previousTransportRef still holds.
    transportRef.set(null)
    previousTransportRef.set(null)
  }

  /**
   * Only the frame's ack is used here; incoming payloads are never buffered.
   */
  private fun offerFrame(frame: DataFrame) {
    val logger = Log.get()
    if (logger.isTraceEnabled) {
      logger.trace(decode(-783405390 - 45909, -783405390 - 65512, 15800401231071L.toInt()) + frame)
    }
    confirmFrames(frame.ack)
  }

  /**
   * Called only from the init loop, inside sendMutex, after the frame has been numbered.
   */
  private fun enqueueFrame(frame: DataFrame) {
    val logger = Log.get()
    if (logger.isTraceEnabled) {
      logger.trace(getName() + decode(229372500 + 50366, -229372500 - 57955, 85762136387772L.toInt()) + frame)
    }
    pendingFrames.offer(frame)
    pendingBytes.addAndGet(frame.size.toLong())
  }

  /**
   * With lastReceived 4: frame 5 is accepted without warning; frame 7 warns about the gap
   * (expected 5) but is still accepted and sets 7, so a late 6 is then rejected; frame 4 warns and
   * returns false.
   */
  private fun acceptSequence(frame: DataFrame): Boolean {
    val key = 37335124146443L.toInt()
    if (lastReceivedNumber.get() + 1 != frame.number) {
      Log.get().warn(getName() + decode(-1026540240 - 16040, -1026540240 - 43678, key) + label +
                     decode(-1026540240 - 16037, 1026540240 + 46084, key) + (lastReceivedNumber.get() + 1) +
                     decode(-1026540240 - 16038, 1026540240 + 34250, key) + frame.number)
    }

    return if (lastReceivedNumber.get() < frame.number) {
      val logger = Log.get()
      if (logger.isTraceEnabled) {
        logger.trace(getName() + decode(-1026540240 - 15995, 1026540240 + 30231, key) + lastReceivedNumber.get() +
                     decode(-1026540240 - 15996, -1026540240 - 23556, key) + frame.number)
      }
      lastReceivedNumber.set(frame.number)
      true
    }
    else {
      Log.get().warn(getName() + decode(-1026540240 - 15993, -1026540240 - 40076, key) + lastReceivedNumber.get() +
                     decode(-1026540240 - 15994, -1026540240 - 29877, key) + frame.number +
                     decode(-1026540240 - 15999, -1026540240 - 37226, key))
      false
    }
  }

  /**
   * Sends a resume frame to the remote peer, waits for its confirmation and resends the pending frames
   * while [originalTransport] stays the current transport.
   */
  suspend fun resendPendingFrames(originalTransport: TransportInfo) {
    // The resume, ack and resend exchange must finish before the init loop sends new frames
    // directly, because setTransport left previousTransportRef set.
    val key = 19195591417632L.toInt()
    Log.get().info(getName() + decode(1382526360 + 43779, 1382526360 + 34015, key) + this.pendingFrames.size)

    // The resume frame carries lastReceivedNumber, telling the peer how far this side has
    // received.
    sendToTransport(FrameCodec.resumeFrame(lastReceivedNumber.get()))
    val response = receiveControlFrame()
    // A reply that is not an AckFrame throws IllegalStateException before anything is resent,
    // leaving direct sending blocked.
    check(response is AckFrame) { decode(1382526360 + 43776, 1382526360 + 49227, key) + response }

    val logger = Log.get()
    if (logger.isDebugEnabled) {
      logger.debug(getName() + decode(1382526360 + 43777, 1382526360 + 38213, key) + response.confirmedNumber, null)
    }
    // Only frames after the confirmed number stay: with frames 1..5 pending and confirmedNumber 3,
    // frames 4 and 5 are resent.
    confirmFrames(response.confirmedNumber)

    // Holding the lock keeps the init loop from enqueuing or dispatching while the queue is
    // walked.
    sendMutex.withLock {
      pendingFrames.forEachIndexed { index, frame ->
        if (logger.isDebugEnabled) {
          logger.debug(getName() + decode(1382526360 + 43774, -1382526360 - 41168, key) + (index + 1) +
                       decode(1382526360 + 43775, 1382526360 + 46978, key) + label +
                       decode(1382526360 + 43772, 1382526360 + 43894, key) + frame, null)
        }
        // Stop resending once the transport has been replaced or the coroutine is cancelled
        if (transportRef.get() != originalTransport || !coroutineContext.isActive) {
          // forEachIndexed and withLock are inline, so this returns from resendPendingFrames
          // itself: previousTransportRef stays set, and withLock still releases the mutex.
          return
        }
        // A failure on one frame is logged and the loop goes on with the next; IO failures were
        // already absorbed by dispatchFrame.
        runCatching { dispatchFrame(frame) }.getOrLogException(logger)
      }
      // The flag is cleared only if originalTransport is still marked, so a transport installed
      // meanwhile keeps direct sends blocked until its own resend finishes.
      previousTransportRef.compareAndExchange(originalTransport, null)
    }
  }

  /**
   * Drops buffered frames that have been acknowledged by the remote peer.
   *
   * Runs without any lock.
   */
  private fun confirmFrames(remoteFrameConfirmedNumber: Int) {
    // With frames 3, 4, 5 buffered and confirmation 4: 3 is below 4 and dropped, 4 matches and is
    // dropped, and the method returns with 5 left. With confirmation 2, frame 3 breaks the loop
    // and nothing is dropped.
    val key = 100109053331749L.toInt()
    while (pendingFrames.isNotEmpty()) {
      val nextFrame = peekFrame()
      if (nextFrame.number == remoteFrameConfirmedNumber) {
        pollFrame()
        return
      }
      // The head is newer than the confirmation, for example an old or zero ack, so nothing more
      // can be released.
      if (nextFrame.number >= remoteFrameConfirmedNumber) {
        val logger = Log.get()
        if (logger.isTraceEnabled) {
          logger.trace(getName() + decode(1955564400 + 33590, 1955564400 + 55116, key) + label +
                       decode(1955564400 + 33573, -1955564400 - 60867, key) + remoteFrameConfirmedNumber +
                       decode(1955564400 + 33572, 1955564400 + 38318, key) + nextFrame.number +
                       decode(1955564400 + 33588, -1955564400 - 48092, key) + remoteFrameConfirmedNumber)
        }
        break
      }
      val logger = Log.get()
      if (logger.isTraceEnabled) {
        logger.trace(getName() + decode(1955564400 + 33590, 1955564400 + 55116, key) + label +
                     decode(1955564400 + 33575, 1955564400 + 36491, key) + remoteFrameConfirmedNumber +
                     decode(1955564400 + 33574, 1955564400 + 46284, key) + nextFrame.number +
                     decode(1955564400 + 33588, -1955564400 - 48092, key) + remoteFrameConfirmedNumber)
      }
      // The head is older than the confirmed number, so the later confirmation covers it and it is
      // dropped before the loop continues.
      pollFrame()
    }
  }

  //endregion

  // Transport whose pending frames still have to be resent
  private val previousTransportRef = AtomicReference<TransportInfo?>(null)

  /**
   * The init block comes after every property declaration, so all fields are initialized before
   * the coroutine can touch them; the closing lambda ends the for loop when the lifetime
   * terminates.
   */
  init {
    // Numbers, buffers and sends the queued data frames until the lifetime terminates
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decode(1834980000 + 27810, -1834980000 - 16614, 92309272131807L.toInt()),
      TimeoutSettings.softCancellationTimeout.value,
      { frameChannel.close() },
      Dispatchers.IO,
    ) {
      for (frame in frameChannel) {
        sendMutex.withLock {
          // Numbers are taken under the lock in channel order, so pendingFrames stays in ascending
          // order; copy keeps the ack and payload.
          val numberedFrame = frame.copy(number = nextSendNumber.getAndIncrement())
          enqueueFrame(numberedFrame)
          // Sent only while connected with no resend pending; otherwise the frame waits in
          // pendingFrames for resendPendingFrames.
          if (transportRef.get() != null && previousTransportRef.get() == null) {
            dispatchFrame(numberedFrame)
          }
        }
      }
    }
  }

  private companion object {
    /**
     * Cycled by position modulo 7 when the companion init unmasks each segment.
     */
    private val MASK_KEYS = intArrayOf(26, 33, 103, 31, 12, 60, 69)

    /**
     * decode indexes this table with the low eight bits of a stored string's first char to pick
     * its shift.
     */
    private val SHIFT_TABLE = intArrayOf(
      241, 17, 106, 35, 195, 18, 77, 231, 180, 177, 148, 252, 172, 251, 166, 219,
      31, 8, 225, 20, 94, 230, 146, 137, 133, 218, 182, 234, 183, 242, 170, 200,
      97, 71, 162, 149, 243, 248, 169, 165, 156, 208, 187, 14, 112, 185, 113, 167,
      129, 34, 143, 100, 82, 48, 92, 217, 120, 66, 246, 211, 93, 68, 110, 47,
      163, 204, 213, 171, 21, 134, 85, 101, 139, 116, 189, 25, 215, 207, 235, 72,
      181, 79, 138, 254, 103, 245, 107, 22, 223, 188, 36, 16, 147, 50, 86, 81,
      60, 88, 255, 193, 196, 126, 111, 102, 154, 205, 199, 142, 87, 159, 98, 1,
      191, 2, 69, 152, 153, 216, 70, 115, 108, 247, 203, 210, 192, 224, 233, 80,
      176, 6, 178, 228, 155, 10, 117, 125, 132, 24, 239, 26, 236, 0, 161, 184,
      130, 75, 157, 229, 118, 76, 127, 62, 74, 160, 226, 253, 78, 58, 84, 44,
      46, 164, 123, 53, 135, 91, 7, 39, 33, 63, 232, 64, 9, 95, 194, 105,
      202, 121, 124, 37, 151, 51, 27, 99, 45, 4, 32, 29, 220, 104, 238, 52,
      15, 201, 56, 114, 67, 30, 28, 43, 158, 198, 140, 168, 61, 54, 57, 128,
      89, 11, 83, 13, 250, 136, 119, 244, 5, 59, 214, 41, 150, 141, 237, 222,
      173, 73, 12, 131, 227, 3, 40, 179, 209, 206, 23, 240, 49, 42, 19, 175,
      186, 144, 197, 65, 96, 221, 109, 174, 90, 38, 212, 249, 55, 122, 190, 145,
    )

    /**
     * Filled once by the init block below and read only by decode.
     */
    private val encodedStrings: Array<String?>

    init {
      // Splits the length-prefixed segments into masked string constants
      val table = arrayOfNulls<String>(51)
      var count = 0
      for ((data, firstLength, seed) in listOf(Triple("\u0023\u0018\u005e\u00265\u0005\u007c\u0023\u0001\u0023\u0008\u0040\u0005\u00d4\u00b7\u0098\u00cdk\u001d\u000d\u001a\u0026\u00bb\u00d3uA\u00d6\u00f2\u0003\u00bb\u0060\u00c7\u00df\u0015\u0097\u00f5SX\u009f\u00b4\u00f7\u0006\u00b3L\u0008\u008dD\u0015\u009f\u002e\u0016\u000c\u00da\u0089\u0060\u0001\u0023\u0001\u0023\u0001\u0023\u00265\u00db\u008e\u000d\u001e\u00fa\u008c\u00e9\u00e4\u0011\u00d8\u00da\u0004\u00c2\u00dao\u0009\u00fd\u000a\u007c \u00d6\u00f2\u00a4\u00af\u005b\u00ae\u0024c\u00f1\u0040z\u00e6K\u009eAC1\u0004\u0027\u00ec\u0000\u0092\u0002\u000c\u00a4\u000f\u007cD\u0007s\u005dv\u00d1\u0025\u0088\u0040\u003b2\u00dc\u000f\u008a\u0002\u002b\u0015\u0019\u002c\u001e\u00b2\u002fS\u0001\u00f2\u00adb\u0084\u0009\u00ad\u0009\u0011\u00fb\u00a8\u009d\u001aB\u005c\u00d1\u00d1\u000dr\u00e5 \u00db\u002f\u008c\u00b8\u00des\u001dF\u003f\u0097\u0001\u005c\u00cb\u0084v\u00a17\u00f8f\u0087\u000b\u00ab\u00dc\u0040\u0060\u00b5\u0014\u00cci \u00d5\u000b\u0019x\u008a\u00fc\u00a3E\u005bEAksI\u001cN\u009a\u00a3\u00ba\u0017o\u00c4\u0006M\u009d\u007dP\u002a\u0021a\u00e9\u00df\u00cf\u0021\u00d6\u00c9\u00fc\u00f0\u000e0\u005dK\u00d7\u0029\u0084a\u00ec\u00cf\u0084\u0009\u001ch\u00fa\u00f1\u0001\u0097\u00dd\u00bcg\u0004\u0060s\u0001\u0023\u0001\u0023\u0002\u003c\u0026\u0017\u00bc\u00b7\u00a1\u001a\u001d\u00a6\u0097\u0060\u00ccb\u00dd\u00b6\u00b7\u0018\u00d1\u00c6\u00a3\u0023\u00c9\u007cC\u007e\u009e\u0010\u0009\u00e8\u00d24\u008cX\u00e2\u00ca\u00aa\u00b1\u00ae\u008b\u00cd\u000bH\u0097\u0021\u001c\u0080\u007c\u0026\u00de\u00ff\u00e8\u0018\u00c4q\u00882\u00c6\u00f1\u001b\u00fc\u0087\u00a9\u00d4B\u001b1pb\u00ec\u00e0\u00aa\u00064\u005f\u008fn\u00df\u0002\u005cX\u0011F\u0089\u00ff\u00dd\u00fa\u005f\u00c7f\u00c4\u00fd\u00d8\u009f\u0099\u00f0\u0010\u00fbY\u0017\u00d8p\u00ec\u0060\u00cad\u008enR4\u003d\u0001\u00af\u0001S\u00bcVlw\u0095\u0094Cd4Y\u0018\u00cfe\u00de\u00cdi\u0008b\u00cfb\u00b1s\u0009\u0024\u002e\u009b\u00a2\u0083\u003e\u00a12a\u005bK\u008bD\u00b6\u00cfV\u000e\u00da\u00e1\u0089\u003c\u0004K\u0040\u00c8\u0088L\u00d0\u00d5ag\u00c0\u00d6\u00f4\u0097\u0017\u00c5\u003b\u0021\u00dd\u0000C\u0013\u00c5\u0092\u00f8D\u00bdP\u0084\u0095T\u00b6\u003a\u009a\u00bb\u005cN\u0083\u00e8\u00d6\u00c8\u00ee\u0097\u0028V\u0001\u000an\u00db\u009a\u00e4\u0022\u00adGB\u00a1\u00f4\u00a5\u00e5\u00ea\u000d\u00cc\u008f\u0002\u00ee\u00d9\u0087\u000c\u00f1\u00c54\u00b6\u00f2\u00bc\u0028\u00f1F\u00b4\u0004j\u0006\u00bd\u009b\u0090XU\u0002o\u007d\u0026C\u00d5JA\u00f40\u00e4\u00ed\u0024\u005e\u00e7\u0004\u0010\u008e\u00e0\u009d\u00ff\u00e8r\u00c1\u005e\u0091\u0011\u00d6i\u00f5\u00fe\u0009\u00c8\u00f2\u00f7J\u009a\u001d\u00bc\u00c2\u0016\u0003\u000cY\u008e\u0040\u003deU\u0017\u00ee\u00bc\u001c\u0087v\u0016c\u007b\u009bP\u003c\u007e\u005d\u0085\u00eb\u00ae\u00b6\u001c\u00be\u000d58Edg\u0060\u00e2\u00ee\u000d\u0005HR\u009f\u00b5l\u00ca\u0040\u003aS\u0083W\u00e3 \u0028\u00e1\u00e6\u0009\u001d\u007fs\u00c1\u000a\u00a26\u008d\u00d9\u0028a2r\u0002\u00fdL\u007f\u00bb\u00cdMU\u0080O\u0024\u005d\u00ba\u00c5\u0013\u000b\u0022\u00d4\u002dv\u008c\u002b\u00a5\u00d1\u008aT\u0015", 8, 20), Triple("\u00a6\u0003\u0023\u00e8\u000cH\u008ds\u00de\u001b\u005d\u00c22\u00d0\u00f6JK\u00e2\u009a\u00a7\u0017\u0013\u0080J\u00dc\u00f6\u00c5\u003a\u0027\u0089\u008a\u009bu\u0083\u00da\u009fE61\u00a6c\u0001m\u00be\u00ff\u0028cT\u00e1\u00fb\u00dd\u0000\u00fc\u0014\u002e\u00917\u00ed\u005br\u0093p\u0019\u00bc\u00bd\u002cC\u00b2\u0012O\u0012U\u003fp\u00d3\u0099\u0001\u005f\u00bd3yE\u003c\u003e\u00b3\u0008\u00a7\u00ae\u00ca\u00f2\u0026\u0098\u0016 k\u009d\u00b1\u0014\u00fc\u00e5\u00b5\u00a8\u008a\u0018\u0095\u0009\u00d3\u00e4\u00e6\u00caM\u008e\u00db\u00c1\u00fa\u0019\u009e\u00bdJ\u003f\u00f9\u00b7\u00aa\u005d\u00a6P\u0090\u00edp\u0095\u00c2\u000d\u0006E\u005ff\u0085f\u0094\u003c\u00b5\u0003\u007c\u005dq\u0002\u0010\u003e\u0001\u0028\u0022\u0025\u00b1\u00ee\u00a7F\u009b\u0002\u0005\u0025\u005b\u00e0\u009ai\u00a0\u001dI\u00c8\u0007\u007b\u00886\u0094y\u0092\u00c1\u0017\u00bf3\u000bGB\u0025\u001f\u005d\u0008\u0018I\u00c0\u00b8\u00cfe\u00e9\u002d\u0015D\u00dd\u00d5\u002c\u00d4\u002c\u0000\u00f9\u003e\u0086\u00e4\u0006g\u00d1\u00d8\u00e1\u00e0x\u00ea\u007c\u0008\u0010\u00d7\u00cb\u002f\u00ff\u00e9q\u00cf\u00c9\u00afb\u00df\u0006\u0013\u00a9\u002b\u00a0\u0011\u0092\u0001\u00db\u00af\u00da\u0019\u00bb\u00eeZ\u00ec\u0002\u00d7\u00a8\u0093\u005c\u00fd\u00ba", 9, 31))) {
        var position = 0
        // The first segment's length comes from the triple; after each segment a single char gives
        // the next segment's length, and the loop stops when the data is used up.
        var chunkLength = firstLength
        while (true) {
          val chars = data.substring(position, position + chunkLength).toCharArray()
          var i = 0
          do {
            // Each char is XORed with the triple's seed combined with the mask key for its
            // position within the segment.
            chars[i] = (chars[i].code xor (seed xor MASK_KEYS[i % 7])).toChar()
            i++
          }
          while (i < chars.size)
          // count runs across both triples, so their segments take consecutive slots.
          table[count++] = String(chars).intern()
          position += chunkLength
          if (position >= data.length) break
          chunkLength = data[position].code
          position++
        }
      }
      encodedStrings = table
    }

    /**
     * Cache of finished results, filled on first use of each index.
     */
    private val decodedStrings = arrayOfNulls<String>(51)

    // Lazily decodes and caches the string constant selected by the given keys
    private fun decode(id: Int, salt: Int, seed: Int): String {
      // The index depends only on id and seed, so the same pair always selects the same slot.
      val index = (id xor seed xor 0x79e) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = salt xor seed
      // The low byte of salt xor seed, minus shift, is wrapped into 0..255: a byte of 10 with
      // shift 30 gives 10 - 30 + 256 = 236. oddKey does the same with the second byte.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        // Even and odd positions use separate keys, and after each char its key is rotated right
        // by 3 within eight bits and XORed with the new char, so 11 (00001011) rotates to 97
        // (01100001) before that XOR.
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls with the same keys return the same instance without
      // repeating the work.
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }
}
