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

  override val name: String = decode(1834980000 + 27811, 1834980000 + 9815, 92309272131807L.toInt()) + name

  private var pendingFrames = LinkedBlockingQueue<DataFrame>()

  private var pendingBytes = AtomicLong(0L)

  private val label: String = if (isServer) "" else ""

  private val frameChannel = Channel<DataFrame>(Int.MAX_VALUE)

  @JvmName("nameOf") fun getName(): String = name

  //region transport & network queue

  // Initially there is no transport
  private val transportRef = AtomicReference<TransportInfo?>(null)

  private fun requireTransport(): TransportInfo {
    return transportRef.get() ?: error(getName() + decode(-116652300 + 63054, 116652300 - 32369, 133955618405080L.toInt()))
  }

  private fun requireFrameTransport(): FrameTransport {
    return requireTransport().frameTransport
  }

  private val sendMutex = Mutex()

  /**
   * The size of all frames on the current sending buffer.
   */
  fun getPendingBytes(): Long = pendingBytes.get()

  fun setTransport(transportInfo: TransportInfo) {
    previousTransportRef.set(transportInfo)
    transportRef.set(transportInfo)
  }

  /**
   * Sends a frame.
   */
  fun send(bytes: ByteArray) {
    val lastReceived = lastReceivedNumber.get()
    sendToTransport(DataFrame(0, lastReceived, bytes))
  }

  /**
   * Sends a frame to the network.
   */
  fun sendToTransport(frame: Frame) {
    val key = 69143597976666L.toInt()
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
    if (!requireTransport().frameTransport.isOpen) return
    dispatchFrame(frame)
  }

  private fun handleControlFrame(frame: ControlFrame) {
    if (!requireTransport().frameTransport.isOpen) {
      return
    }
    val key = 114651646753700L.toInt()
    val logger = Log.get()
    if (logger.isTraceEnabled) {
      logger.trace(getName() + decode(1789760850 - 6428, 1789760850 - 36089, key) + label +
                   decode(1789760850 - 6427, -1789760850 + 27607, key) + frame)
    }
    dispatchFrame(frame)
  }

  suspend fun receiveControlFrame(): ControlFrame {
    val key = 22759449278519L.toInt()
    val logger = Log.get()
    if (logger.isTraceEnabled) {
      logger.trace(getName() + decode(417589020 - 10101, -417589020 + 13414, key) + transportRef.get()?.name)
    }
    val frame = try {
      try {
        requireTransport().frameTransport.receive()
      }
      catch (t: Throwable) {
        if (t !is CancellationException) {
          Log.get().warn(t)
        }
        throw t
      }
    }
    catch (t: Throwable) {
      val failureLogger = Log.get()
      if (failureLogger.isTraceEnabled) {
        failureLogger.trace(getName() + decode(417589020 - 10083, -417589020 - 381, key))
      }
      throw t
    }
    val successLogger = Log.get()
    if (successLogger.isTraceEnabled) {
      successLogger.trace(getName() + decode(417589020 - 10102, 417589020 - 15217, key))
    }
    return frame
  }

  private fun handleDataFrame(frame: DataFrame) {
    trySendFrame(frame)
  }

  private fun trySendFrame(frame: DataFrame) {
    handleFrameResult(frameChannel.trySend(frame))
  }


  /**
   * Returning `true` means the frame should be delivered to the protocol, `false` otherwise.
   */
  fun acceptDataFrame(frame: DataFrame): Boolean {
    val key = 128567551019423L.toInt()
    val logger = Log.get()
    if (logger.isTraceEnabled) {
      logger.trace(getName() + decode(1999997130 - 15032, -1999997130 + 9992, key) + label +
                   decode(1999997130 - 15029, 1999997130 - 12502, key) + frame)
    }
    offerFrame(frame)

    val shouldDeliver = acceptSequence(frame)

    val resultLogger = Log.get()
    if (resultLogger.isTraceEnabled) {
      resultLogger.trace(getName() + decode(1999997130 - 15030, -1999997130 + 29275, key) + shouldDeliver)
    }
    return shouldDeliver
  }

  fun disconnect() {
    Log.get().info(getName() + decode(788648190 - 7249, -788648190 - 11724, 22072625574693L.toInt()))
    clearTransports()
  }

  //endregion

  //region private work

  private fun handleFrameResult(result: ChannelResult<Unit>) {
    if (result.isSuccess) return
    val exception = result.exceptionOrNull()
    if (exception == null) {
      return
    }
    throw exception
  }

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
        Log.get().warn(getName() + decode(-338422740 - 50939, 338422740 + 58631, key) + t.message, t)
        Log.get().warn(getName() + decode(-338422740 - 50938, -338422740 - 59633, key))
      }
      else {
        Log.get().error(getName() + decode(-338422740 - 50937, -338553810 + 62344, key) + t.message)
        throw t
      }
    }
  }

  private var nextSendNumber = AtomicInteger(1)
  private var lastReceivedNumber = AtomicInteger(0)

  private fun pollFrame(): DataFrame {
    val frame = pendingFrames.poll()
    pendingBytes.addAndGet(-frame.size.toLong())
    return frame!!
  }

  private fun peekFrame(): DataFrame {
    return pendingFrames.peek()
  }

  /**
   * Clears current and previous frame transports.
   */
  private fun clearTransports() {
    transportRef.set(null)
    previousTransportRef.set(null)
  }

  private fun offerFrame(frame: DataFrame) {
    val logger = Log.get()
    if (logger.isTraceEnabled) {
      logger.trace(decode(-783405390 - 45909, -783405390 - 65512, 15800401231071L.toInt()) + frame)
    }
    confirmFrames(frame.ack)
  }

  private fun enqueueFrame(frame: DataFrame) {
    val logger = Log.get()
    if (logger.isTraceEnabled) {
      logger.trace(getName() + decode(229372500 + 50366, -229372500 - 57955, 85762136387772L.toInt()) + frame)
    }
    pendingFrames.offer(frame)
    pendingBytes.addAndGet(frame.size.toLong())
  }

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
    val key = 19195591417632L.toInt()
    Log.get().info(getName() + decode(1382526360 + 43779, 1382526360 + 34015, key) + this.pendingFrames.size)

    sendToTransport(FrameCodec.resumeFrame(lastReceivedNumber.get()))
    val response = receiveControlFrame()
    check(response is AckFrame) { decode(1382526360 + 43776, 1382526360 + 49227, key) + response }

    val logger = Log.get()
    if (logger.isDebugEnabled) {
      logger.debug(getName() + decode(1382526360 + 43777, 1382526360 + 38213, key) + response.confirmedNumber, null)
    }
    confirmFrames(response.confirmedNumber)

    sendMutex.withLock {
      pendingFrames.forEachIndexed { index, frame ->
        val frameLogger = Log.get()
        if (frameLogger.isDebugEnabled) {
          frameLogger.debug(getName() + decode(1382526360 + 43774, -1382526360 - 41168, key) + (index + 1) +
                            decode(1382526360 + 43775, 1382526360 + 46978, key) + label +
                            decode(1382526360 + 43772, 1382526360 + 43894, key) + frame, null)
        }
        // Stop resending once the transport has been replaced or the coroutine is cancelled
        if (transportRef.get() != originalTransport || !coroutineContext.isActive) {
          return
        }
        runCatching { dispatchFrame(frame) }.getOrLogException(Log.get())
      }
      previousTransportRef.compareAndExchange(originalTransport, null)
    }
  }

  /**
   * Drops buffered frames that have been acknowledged by the remote peer.
   *
   * Runs without any lock.
   */
  private fun confirmFrames(remoteFrameConfirmedNumber: Int) {
    val key = 100109053331749L.toInt()
    while (pendingFrames.isNotEmpty()) {
      val nextFrame = peekFrame()
      if (nextFrame.number == remoteFrameConfirmedNumber) {
        pollFrame()
        return
      }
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
      pollFrame()
    }
  }

  //endregion







  // Transport whose pending frames still have to be resent
  private val previousTransportRef = AtomicReference<TransportInfo?>(null)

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
          val numberedFrame = frame.copy(number = nextSendNumber.getAndIncrement())
          enqueueFrame(numberedFrame)
          if (transportRef.get() != null && previousTransportRef.get() == null) {
            dispatchFrame(numberedFrame)
          }
        }
      }
    }
  }

  private companion object {
    private val MASK_KEYS = intArrayOf(26, 33, 103, 31, 12, 60, 69)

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

    private val encodedStrings: Array<String?>

    init {
      // Splits the length-prefixed segments into masked string constants
      val table = arrayOfNulls<String>(51)
      var count = 0
      for ((data, firstLength, seed) in listOf(Triple("", 8, 20), Triple("", 9, 31))) {
        var position = 0
        var chunkLength = firstLength
        while (true) {
          val chars = data.substring(position, position + chunkLength).toCharArray()
          var i = 0
          do {
            chars[i] = (chars[i].code xor (seed xor MASK_KEYS[i % 7])).toChar()
            i++
          }
          while (i < chars.size)
          table[count++] = String(chars).intern()
          position += chunkLength
          if (position >= data.length) break
          chunkLength = data[position].code
          position++
        }
      }
      encodedStrings = table
    }

    private val decodedStrings = arrayOfNulls<String>(51)

    // Lazily decodes and caches the string constant selected by the given keys
    private fun decode(id: Int, salt: Int, seed: Int): String {
      val index = (id xor seed xor 0x79e) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = salt xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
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
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }
}
