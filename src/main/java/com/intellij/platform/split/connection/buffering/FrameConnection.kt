/*
 * Frames binary messages over a ByteChannel. Each frame goes out as a 4-byte big-endian length
 * followed by its encoded bytes, and a background coroutine launched by start reads frames back,
 * parses them with FrameCodec and queues them on an unlimited channel, while read failures go to a
 * separate unlimited error channel. Before close, read takes control frames straight from the
 * frame channel. close launches forwarders that drain both channels into shared flows, which
 * subscribe and onError handlers collect. So start must come before read, and read is refused once
 * close has run. Log texts come from a string table in the companion that decrypt decodes lazily
 * and caches.
 */
package com.intellij.platform.split.connection.buffering

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.session.protocol.buffering.ControlFrame
import com.intellij.platform.split.connection.session.protocol.buffering.Frame
import com.intellij.platform.split.connection.session.protocol.buffering.FrameCodec
import com.intellij.platform.split.connection.session.protocol.buffering.FrameException
import com.intellij.platform.split.connection.session.protocol.buffering.PingFrame
import com.intellij.platform.split.connection.socket.Connection
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.atomic.AtomicBoolean

class FrameConnection(
  private val lifetime: Lifetime,
  name: String,
  private val channel: ByteChannel,
) : FrameTransport, Connection {

  /**
   * Prefixed to every log and check message of this connection.
   */
  override val name: String = decrypt(-324136110 - 16727, 324136110 + 31869, 44452587343020L.toInt()) + name

  /**
   * Collected by subscribe handlers; values arrive here only after close starts forwarding from
   * frameChannel, and a MutableSharedFlow with no replay drops values emitted while nobody
   * collects.
   */
  private val frames = NamedFlow(
    decrypt(-324136110 - 16726, -324136110 - 9556, 44452587343020L.toInt()),
    MutableSharedFlow<Frame>(),
  )

  /**
   * Unlimited capacity, so the reader coroutine's send never suspends while the channel is open.
   * Before close, read consumes it; after close, the forwarder does.
   */
  private val frameChannel = NamedChannel(
    decrypt(-324136110 - 16725, 324136110 + 22424, 44452587343020L.toInt()),
    Channel<Frame>(capacity = Channel.UNLIMITED),
  )

  /**
   * Collected by onError handlers, fed from errorChannel only after close.
   */
  private val errors = NamedFlow(
    decrypt(-324136110 - 16724, 324136110 + 16267, 44452587343020L.toInt()),
    MutableSharedFlow<Throwable>(),
  )

  /**
   * Receives every exception thrown while reading a frame; nothing in this class closes it.
   */
  private val errorChannel = NamedChannel(
    decrypt(-324136110 - 16723, -324136110 - 25392, 44452587343020L.toInt()),
    Channel<Throwable>(capacity = Channel.UNLIMITED),
  )

  /**
   * Both flags are flipped once, by compareAndSet, so a repeated close or start is detected and
   * ignored.
   */
  private val closed = AtomicBoolean(false)
  private val started = AtomicBoolean(false)

  private val isClosed
    get() = closed.get()
  private val isStarted
    get() = started.get()

  /**
   * Both handlers only log, at debug level, when the matching channel is closed.
   */
  init {
    frameChannel.channel().invokeOnClose(::handleFrameChannelClose)
    errorChannel.channel().invokeOnClose(::handleErrorChannelClose)
  }

  override fun write(frame: Frame) {
    val key = 27375818119553L.toInt()
    val buffer = frame.buffer()
    // Rewinding makes size the whole frame from index 0 to its limit, whatever position the caller
    // left.
    val size = buffer.let {
      it.rewind()
      it.remaining()
    }
    // The 4-byte length prefix is added, so a 100-byte frame takes 104 bytes on the wire.
    val totalSize = Int.SIZE_BYTES + size

    if (logger.isTraceEnabled) {
      logger.trace("$name${decrypt(-303427050 - -12998, 303427050 - 23547, key)}$size${decrypt(-303427050 - -13001, 303427050 - 5376, key)}")
    }

    // Frames whose prefixed size fits in 65536 bytes reuse this thread's buffer through a slice
    // capped at totalSize, leaving the shared buffer's own position untouched. A 65532-byte frame
    // fits exactly; a 65533-byte one gets a fresh allocation.
    val writeBuffer = when (totalSize <= DEFAULT_BUFFER_SIZE) {
      true -> writeBuffers.get().slice().apply { limit(totalSize) }
      false -> ByteBuffer.allocate(totalSize)
    }.apply {
      putInt(size)
      put(buffer)
      // After the puts the position equals totalSize, so rewinding is needed for writeAll to start
      // at the length prefix.
      rewind()
    }

    // On a closed channel the frame is dropped with only a trace log, not an exception.
    if (!channel.isOpen) {
      if (logger.isTraceEnabled) {
        logger.trace("$name${decrypt(-303427050 - -13000, 303427050 - 24921, key)}")
      }
      return
    }

    // A false result from writeAll becomes an IllegalStateException in the caller.
    check(channel.writeAll(writeBuffer)) { "$name${decrypt(-303427050 - -12995, 303427050 - 13452, key)}" }
  }

  /**
   * Each call launches its own collector under the given lifetime.
   */
  override fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit) =
    subscribeFlow(lifetime, frames, filter, handler)

  override fun onError(lifetime: Lifetime, handler: (Throwable) -> Unit) =
    subscribeFlow(lifetime, errors, ::acceptAll, handler)

  /**
   * Leaves the byte channel and the reader coroutine running and closes no channel. It only starts
   * forwarding whatever is queued now or later into the flows.
   */
  override fun close() {
    if (!closed.compareAndSet(false, true)) {
      logger.warn("$name${decrypt(1717279140 - 29260, -1717279140 - -24847, 78552374147613L.toInt())}")
      return
    }
    forwardToFlow(frameChannel, frames)
    forwardToFlow(errorChannel, errors)
  }

  /**
   * Throws IllegalStateException before start or after close. Ping frames are consumed and the
   * wait starts over, frames of any other non-control type raise FrameException, and once the
   * reader has closed frameChannel and the queue is empty, receive throws
   * ClosedReceiveChannelException.
   */
  @Throws(FrameException::class)
  override suspend fun read(): ControlFrame {
    val key = 95002273203789L.toInt()
    check(isStarted) { decrypt(1891602240 - 29749, -1891602240 - -(-29997).toChar().code, key) }
    check(!isClosed) { decrypt(1891602240 - 29750, 1891602240 - (-32024).toChar().code, key) }
    return when (val frame = frameChannel.channel().receive()) {
      is ControlFrame -> {
        if (logger.isTraceEnabled) {
          logger.trace("$name${decrypt(1891602240 - 29747, 1891602240 - 30613, key)}$frame")
        }
        frame
      }
      // ping frames are skipped, the next frame is awaited instead
      is PingFrame -> read()
      else -> throw FrameException(ControlFrame::class.java, frame)
    }
  }

  /**
   * The open-channel check runs before the started flag, so a second start on a closed channel
   * throws instead of logging. Reading runs on the IO dispatcher and is bound to the connection's
   * lifetime.
   */
  override fun start() {
    val key = 124136516904763L.toInt()
    if (logger.isDebugEnabled) {
      logger.debug("$name${decrypt(-922863870 - -887, 922863870 - 4637, key)}", null)
    }
    check(channel.isOpen) { "$name${decrypt(-922863870 - -886, -922863870 - -17610, key)}$channel" }
    if (!started.compareAndSet(false, true)) {
      logger.info("$name${decrypt(-922863870 - -885, -922863870 - -16534, key)}")
      return
    }
    lifetime.launch(Dispatchers.IO) {
      while (true) {
        // A null result or an exception ends the loop; an exception is first queued on the error
        // channel.
        val frame = try { readFrame() } catch (t: Throwable) { handleError(t); null } ?: break
        sendFrame(frame)
      }
      // Closing lets read and the forwarder finish the frames already queued and then stop.
      frameChannel.channel().close()
    }
  }

  /**
   * Returns null when the channel is closed or the length prefix cannot be read. A bad length or a
   * short payload throws.
   */
  private fun readFrame(): Frame? {
    val key = 62994726642874L.toInt()
    // The buffer belongs to the current thread, so each call may get a different one when the IO
    // dispatcher switches threads between iterations.
    val buffer = readBuffers.get()
    buffer.rewind()

    // The slice shares content with buffer and is limited to 4 bytes, so readAll fills exactly the
    // length prefix.
    val sizeSlice = buffer.slice().apply { limit(Int.SIZE_BYTES) }
    if (!channel.isOpen) {
      logger.warn("$name${decrypt(441312690 - 11195, -441312690 - 1720, key)}")
      return null
    }
    if (!channel.readAll(sizeSlice)) {
      logger.warn("$name${decrypt(441312690 - 11198, -441312690 - -10537, key)}")
      return null
    }

    // The prefix went in through the slice, so the parent buffer is rewound and read with getInt.
    buffer.rewind()
    val size = buffer.int
    // A negative length or one above 300,000,000 bytes throws here, and start's loop routes that
    // to errorChannel and stops reading.
    check(size >= 0) { "$name${decrypt(441312690 - 11197, 441312690 - 8784, key)}$size" }
    check(size <= MAX_HEAP_BUFFER_SIZE) {
      "$name${decrypt(441312690 - 11200, 441312690 - 850, key)}$size${decrypt(441312690 - 11199, 441312690 - 5633, key)}"
    }

    // Payloads up to 65536 bytes reuse the thread's buffer from index 0, overwriting the prefix. A
    // 10-byte payload lands in bytes 0 to 9.
    val messageBuffer = when (size <= DEFAULT_BUFFER_SIZE) {
      true -> buffer.rewind()
      false -> ByteBuffer.allocate(size)
    }
    // Unlike a failed prefix read, which ends reading quietly with null, a short payload is an
    // error.
    if (!channel.readAll(messageBuffer.slice().apply { limit(size) })) {
      error("$name${decrypt(441312690 - 11201, -441312690 - 3897, key)}$size")
    }
    messageBuffer.rewind()
    // The slice limits parsing to exactly size bytes, even when the reused buffer holds data past
    // them.
    val frame = FrameCodec.parseFrom(messageBuffer.slice().apply { limit(size) })
    if (logger.isTraceEnabled) {
      logger.trace("$name${decrypt(441312690 - 11236, 441312690 + 1181, key)}$frame")
    }

    return frame
  }

  private suspend fun sendFrame(frame: Frame) = sendToChannel(frameChannel, frame)
  private suspend fun handleError(t: Throwable) = sendToChannel(errorChannel, t)

  /**
   * On a closed channel send throws ClosedSendChannelException; for these unlimited open channels
   * it does not suspend.
   */
  private suspend fun <T> sendToChannel(channel: NamedChannel<T>, entry: T) {
    val key = 18410578381771L.toInt()
    if (logger.isTraceEnabled) {
      logger.trace("$name${decrypt(-1946389500 - 7494, -1946389500 - 1688, key)}${channel.name}${decrypt(-1946389500 - 7495, 1946389500 + 11480, key)}$entry")
    }
    channel.channel().send(entry)
  }

  /**
   * Subscribing after close only logs a warning and still launches the collector. filter and
   * handler both run inside that collector on the IO dispatcher, one value at a time.
   */
  private fun <T> subscribeFlow(
    lifetime: Lifetime,
    flow: NamedFlow<T>,
    filter: (T) -> Boolean,
    handler: (T) -> Unit,
  ) {
    val key = 136027404414582L.toInt()
    if (logger.isDebugEnabled) {
      logger.debug("${decrypt(1495246560 - (-19489).toChar().code, -1495246560 - -(-20164).toChar().code, key)}${flow.name}", null)
    }
    if (isClosed) {
      logger.warn("$name${decrypt(1495246560 - (-19494).toChar().code, -1495246560 - -(-8705).toChar().code, key)}")
    }
    lifetime.launch(Dispatchers.IO) {
      flow.flow().collect { if (filter(it)) handler(it) }
    }
  }

  /**
   * The loop ends when the channel is closed. emit suspends until every current collector has
   * taken the value, so a slow handler also slows the forwarding.
   */
  private fun <T> forwardToFlow(channel: NamedChannel<T>, flow: NamedFlow<T>) {
    lifetime.launch(Dispatchers.IO) {
      for (entry in channel.channel()) {
        flow.flow().emit(entry)
      }
    }
  }

  /**
   * Called by the channel; cause is null on a normal close.
   */
  private fun handleFrameChannelClose(cause: Throwable?) {
    if (logger.isDebugEnabled) {
      logger.debug("$name${decrypt(-365947440 - -23339, -365947440 - -11376, 111127617875338L.toInt())}$cause", null)
    }
  }

  private fun handleErrorChannelClose(e: Throwable?) {
    if (logger.isDebugEnabled) {
      logger.debug("$name${decrypt(-1844285970 - 2428, -1844285970 - 9446, 58083293411584L.toInt())}$e", null)
    }
  }

  /**
   * Used as the filter for error subscriptions, so every error reaches the handler.
   */
  private fun acceptAll(@Suppress("UNUSED_PARAMETER") entry: Any): Boolean = true

  companion object {
    /**
     * Size of each thread-local buffer and the cut-off between reusing it and allocating.
     */
    private const val DEFAULT_BUFFER_SIZE = 65536
    /**
     * Upper bound in bytes on an incoming payload length, checked before any allocation.
     */
    private const val MAX_HEAP_BUFFER_SIZE = 300000000

    // String table, filled from length-prefixed chunks of the encoded data blocks
    private val encodedStrings: Array<String?> = run {
      // Each chunk is XORed with mask combined with a value that cycles every 7 characters, and
      // the character after a chunk gives the next chunk's length. When a block runs out, the
      // second block is read once, after which the loop ends.
      val strings = arrayOfNulls<String>(40)
      var count = 0
      var data = "l\u0001B\u0021I8\u002bl"
      var chunkLength = 8
      var mask = 120
      var lastBlock = false
      // Starts at -1 because each pass increments first to step over the length character. The
      // first block is 8 characters long with chunkLength 8, so it yields one string and position
      // reaches 8, the block's end.
      var position = -1
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          val shift = when (i % 7) {
            0 -> 57
            1 -> 84
            2 -> 23
            3 -> 116
            4 -> 28
            5 -> 109
            else -> 126
          }
          chars[i] = (chars[i].code xor (mask xor shift)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        if (lastBlock) break
        data = "R\u003f\u007c\u001fw\u0006\u0015R\u003f\u007c\u001fw\u0006\u0015R\u003f\u007c\u001fw\u0006\u0015R\u003f\u007c\u001fw\u0006\u0015R\u003f\u007c\u001fw\u0006\u0015R\u003f\u007c\u001fw\u0006\u0015\u0001R\u0010\u00e2Y\u000d\u000a\u00f9\u00af\u00ea\u00aa\u00a4\u002d\u0024h\u008f\u00eb\u00c1\u00c7\u0006\u007b\u0011\u001a\u0003\u001b\u00be\u000c\u005b\u0040\u001e\u0029\u009b\u00cb\u00a1\u0029\u002a\u00b8\u00f3\u00a8\u00089XZZ\u000a\u00b5\u008c\u00e3\u000ezb2\u001d\u0007\u005d\u002d\u00ce\u0011\u002dY\u00f6\u0080b\u0001R\u0012\u00f4\u00a0v\u0094\u00f6\u00d29c\u00b1\u003f\u0010\u005c\u003e\u00d0\u003d\u00a9\u005b\u00e7\u0006\u007e\u0007\u002c\u00ca\u00c6\u00bd\u0021G\u00ec\u001a\u00838\u003e\u00b2\u0012\u00aatr\u009a\u005dh\u00d1\u008acX\u00f9\u00ae\u0083\u0099\u00ae\u00dc\u008d\u000bqD\u00b3\u00d1\u003aQ\u002d\u0016\u00ac\u00c0n\u00ab\u009c9e\u00d4\u0025o\u000eh\u00fa\u008e\u000d\u00e5\u00c5c\u009e\u00ca\u00f1k\u0001R\u0001R\u0001R\u0001R\u000fp\u0005\u00f8\u00ef\u00eb\u00cd\u00a3\u0097\u00a9y\u000d\u003f\u005es\u00a8\u001c\u00de\u00c58e\u0012\u0000\u003cu\u00d7s\u00ab\u009a\u009d\u00c9\u0023m\u0092\u007b\u00fa\u00e50\u001cCA\u0090ak\u008c\u001b\u002f \u0006\u00d9\u00d5\u0097\u00c4\u0087\u00c8\u002dHQ\u00e1\u00b0\u00afAr\u0097\u00b6v\u00fa\u009c\u002a\u00bf\u00d2\u00b2\u00d7\u0014H\u00e2\u00f6q\u0003\u002e\u0098\u0094g\u00daM\u00be\u0094\u0006\u000f\u0083\u0094Q\u00ca\u00a7\u0001R\u0009\u005f\u0096\u0005\u00deX\u008f\u002d\u007f\u0093\u0022r\u0023\u00b5u\u00e5\u000f\u0018Y\u009f\u00c5\u00ff\u0040\u00abk\u00b5\u00b2DH\u00f3G\u00cb\u003d\u0085\u0091\u0097\u0026\u00e1\u00ffFx\u0091\u0006\u00b1e\u0010\u0013\u00ca\u0094\u0016f\u00f2\u0012p\u009f\u0095\u00d3\u00be\u009f\u009d\u00b08\u0023W\u00a2\u0018Jx\u0007\u00ba5\u00ab\u0090R\u0006Y\u00fbQ\u00f8s\u0016\u00fbg\u00d7\u00b7\u00b2\u00e5\u0002J\u000e\u00b9\u0023r\u00a8\u00b4\u0097\u00e0\u009b\u001f\u0028\u0026\u00f1\u0019\u00cd\u00c9\u0088\u0081\u00dd\u00de\u00a44\u00a4Q\u00ef\u00df\u0098\u00ca\u003e\u0099\u0090\u00af\u0024\u00c8\u000c9\u009e\u00de\u003b\u00d5\u00c3\u0016\u0027\u00bb\u001b\u00c3\u00bb\u00ea \u00cb0\u005f\u00d9\u00cd\u009d\u009b\u0081\u00864\u00ed\u0091\u00f1N\u00cd\u000c\u005fX\u0003\u00b0AS\u00bb\u00ca\u002f\u0080\u00b4u\u0012e\u002dN\u007f\u00ab\u00e8\u00ab\u00bd\u00a8\u0060\u0029\u00e3\u000d\u00aa\u00f6\u00ccM\u005d\u0001R\u0026\u00a2\u0015\u00e4\u0082\u0083\u00a2\u005e\u00ea\u00b3FL\u0015\u0022\u005d\u00b7\u003f\u0002\u00a0\u00fa\u0000\u000d\u00d2\u001c\u00e0\u00d8\u003a\u00bde\u0085Y\u00a8\u0019\u00c7\u0097\u00c6\u008f\u00ecZ\u0007Z\u000a\u00fapr\u00ceP\u000c\u00f3\u000a\u0081B\u00ed\u00efH\u00c4\u009f\u00d9\u00c8\u0091\u0002\u00292\u000f\u00f54\u005b\u005eV\u00c9\u00df\u007d\u00c3Q\u002b\u00d9\u00f7\u0003\u003e\u0018\u0015\u001bMlq\u00ad2\u00c9\u000d\u00aa\u0091\u0006\u00dcY\u00c3\u0007\u0009\u0018\u00b81\u002c\u005c\u0002\u00d2\u0017\u007f\u00b1\u0007\u008d\u00c1\u00f4\u00ab\u002e\u002c\u0015\u00fe\u00f1t\u0082\u007d\u00c7Y\u00e8\u00c9\u00973\u001b\u00bb\u0018\u00b4\u007d\u00e4\u0089W\u000f\u00d7Y\u00b0\u00d9\u0008\u0040O\u00bd\u003cK\u00bbQg\u00d5x\u00d9\u00e9M"
        // The first chunk of the second block has a fixed length of 42, and position is reset so
        // it starts at index 0.
        chunkLength = 42
        mask = 70
        lastBlock = true
        position = -1
      }
      strings
    }
    /**
     * Parallel to encodedStrings, filled by decrypt so that each entry is decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    private val logger = Logger.getInstance(FrameConnection::class.java)

    /**
     * Held in the companion, so all connections on a thread share one 64 KiB read buffer and one
     * write buffer.
     */
    private val readBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(DEFAULT_BUFFER_SIZE) }
    private val writeBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(DEFAULT_BUFFER_SIZE) }

    // Decodes an entry of the string table once and caches the result
    private fun decrypt(id: Int, salt: Int, key: Int): String {
      // id, key and a constant are XORed, and the low 16 bits select the table slot.
      val index = (id xor key xor 0x5d54) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the entry's first character picks an offset from a fixed 256-entry
      // mapping; 255 and above fall to 99.
      val offset = when (chars[0].code and 0xff) {
        0 -> 170; 1 -> 74; 2 -> 153; 3 -> 134; 4 -> 240; 5 -> 43; 6 -> 55; 7 -> 242; 8 -> 152; 9 -> 192
        10 -> 3; 11 -> 131; 12 -> 166; 13 -> 202; 14 -> 162; 15 -> 71; 16 -> 85; 17 -> 27; 18 -> 121; 19 -> 132
        20 -> 233; 21 -> 183; 22 -> 227; 23 -> 80; 24 -> 119; 25 -> 75; 26 -> 209; 27 -> 5; 28 -> 47; 29 -> 110
        30 -> 213; 31 -> 114; 32 -> 218; 33 -> 28; 34 -> 24; 35 -> 70; 36 -> 168; 37 -> 214; 38 -> 188; 39 -> 204
        40 -> 36; 41 -> 165; 42 -> 235; 43 -> 45; 44 -> 182; 45 -> 230; 46 -> 178; 47 -> 198; 48 -> 237; 49 -> 125
        50 -> 6; 51 -> 150; 52 -> 208; 53 -> 37; 54 -> 164; 55 -> 207; 56 -> 248; 57 -> 167; 58 -> 95; 59 -> 68
        60 -> 190; 61 -> 103; 62 -> 83; 63 -> 53; 64 -> 113; 65 -> 12; 66 -> 249; 67 -> 67; 68 -> 77; 69 -> 177
        70 -> 117; 71 -> 39; 72 -> 156; 73 -> 159; 74 -> 60; 75 -> 32; 76 -> 35; 77 -> 63; 78 -> 189; 79 -> 20
        80 -> 243; 81 -> 142; 82 -> 82; 83 -> 217; 84 -> 157; 85 -> 238; 86 -> 179; 87 -> 86; 88 -> 96; 89 -> 18
        90 -> 184; 91 -> 13; 92 -> 146; 93 -> 40; 94 -> 88; 95 -> 253; 96 -> 176; 97 -> 26; 98 -> 66; 99 -> 210
        100 -> 29; 101 -> 206; 102 -> 143; 103 -> 58; 104 -> 169; 105 -> 120; 106 -> 31; 107 -> 175; 108 -> 87; 109 -> 4
        110 -> 160; 111 -> 137; 112 -> 41; 113 -> 250; 114 -> 57; 115 -> 52; 116 -> 106; 117 -> 19; 118 -> 21; 119 -> 201
        120 -> 247; 121 -> 173; 122 -> 191; 123 -> 212; 124 -> 228; 125 -> 84; 126 -> 224; 127 -> 111; 128 -> 223; 129 -> 197
        130 -> 122; 131 -> 69; 132 -> 14; 133 -> 174; 134 -> 98; 135 -> 62; 136 -> 0; 137 -> 2; 138 -> 81; 139 -> 195
        140 -> 251; 141 -> 216; 142 -> 144; 143 -> 148; 144 -> 56; 145 -> 89; 146 -> 104; 147 -> 234; 148 -> 108; 149 -> 16
        150 -> 226; 151 -> 129; 152 -> 185; 153 -> 34; 154 -> 196; 155 -> 163; 156 -> 246; 157 -> 172; 158 -> 141; 159 -> 193
        160 -> 100; 161 -> 11; 162 -> 232; 163 -> 116; 164 -> 78; 165 -> 140; 166 -> 25; 167 -> 23; 168 -> 154; 169 -> 38
        170 -> 51; 171 -> 149; 172 -> 42; 173 -> 72; 174 -> 215; 175 -> 158; 176 -> 91; 177 -> 229; 178 -> 231; 179 -> 199
        180 -> 90; 181 -> 59; 182 -> 8; 183 -> 17; 184 -> 61; 185 -> 245; 186 -> 205; 187 -> 222; 188 -> 244; 189 -> 48
        190 -> 94; 191 -> 46; 192 -> 115; 193 -> 107; 194 -> 194; 195 -> 151; 196 -> 138; 197 -> 133; 198 -> 92; 199 -> 49
        200 -> 171; 201 -> 44; 202 -> 186; 203 -> 33; 204 -> 10; 205 -> 211; 206 -> 181; 207 -> 180; 208 -> 135; 209 -> 239
        210 -> 50; 211 -> 236; 212 -> 254; 213 -> 65; 214 -> 54; 215 -> 105; 216 -> 255; 217 -> 128; 218 -> 64; 219 -> 97
        220 -> 123; 221 -> 200; 222 -> 22; 223 -> 203; 224 -> 112; 225 -> 124; 226 -> 127; 227 -> 161; 228 -> 30; 229 -> 101
        230 -> 155; 231 -> 241; 232 -> 93; 233 -> 73; 234 -> 102; 235 -> 79; 236 -> 126; 237 -> 220; 238 -> 221; 239 -> 219
        240 -> 145; 241 -> 9; 242 -> 76; 243 -> 136; 244 -> 15; 245 -> 130; 246 -> 7; 247 -> 139; 248 -> 147; 249 -> 187
        250 -> 118; 251 -> 252; 252 -> 1; 253 -> 109; 254 -> 225
        else -> 99
      }
      // Two running keys come from salt xor key, one from its low byte and one from its second
      // byte, each minus offset and wrapped into 0 to 255. A low byte of 10 with offset 74 gives
      // -64, which becomes 192.
      val mixed = salt xor key
      var even = (mixed and 0xff) - offset
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - offset
      if (odd < 0) {
        odd += 256
      }
      // Even positions use the even key and odd positions the odd key. After each character its
      // key is rotated right by 3 within 8 bits and XORed with the decoded character, so each
      // result depends on the earlier characters of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached so that later calls for the same slot return at once.
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }
}
