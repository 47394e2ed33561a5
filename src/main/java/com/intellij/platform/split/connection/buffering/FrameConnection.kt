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

  override val name: String = decrypt(-324136110 - 16727, 324136110 + 31869, 44452587343020L.toInt()) + name

  private val frames = NamedFlow(
    decrypt(-324136110 - 16726, -324136110 - 9556, 44452587343020L.toInt()),
    MutableSharedFlow<Frame>(),
  )

  private val frameChannel = NamedChannel(
    decrypt(-324136110 - 16725, 324136110 + 22424, 44452587343020L.toInt()),
    Channel<Frame>(capacity = Channel.UNLIMITED),
  )

  private val errors = NamedFlow(
    decrypt(-324136110 - 16724, 324136110 + 16267, 44452587343020L.toInt()),
    MutableSharedFlow<Throwable>(),
  )

  private val errorChannel = NamedChannel(
    decrypt(-324136110 - 16723, -324136110 - 25392, 44452587343020L.toInt()),
    Channel<Throwable>(capacity = Channel.UNLIMITED),
  )

  private val closed = AtomicBoolean(false)
  private val disposed = AtomicBoolean(false)

  private val isClosed
    get() = closed.get()
  private val isDisposed
    get() = disposed.get()

  init {
    frameChannel.channel().invokeOnClose(::handleFrameChannelClose)
    errorChannel.channel().invokeOnClose(::handleWriteError)
  }

  override fun write(frame: Frame) {
    val key = 27375818119553L.toInt()
    val buffer = frame.buffer()
    val size = buffer.let {
      it.rewind()
      it.remaining()
    }
    val totalSize = Int.SIZE_BYTES + size

    if (logger.isTraceEnabled) {
      logger.trace("$name${decrypt(-303427050 - -12998, 303427050 - 23547, key)}$size${decrypt(-303427050 - -13001, 303427050 - 5376, key)}")
    }

    val writeBuffer = when (totalSize <= DEFAULT_BUFFER_SIZE) {
      true -> writeBuffers.get().slice().apply { limit(totalSize) }
      false -> ByteBuffer.allocate(totalSize)
    }.apply {
      putInt(size)
      put(buffer)
      rewind()
    }

    if (!channel.isOpen) {
      if (logger.isTraceEnabled) {
        logger.trace("$name${decrypt(-303427050 - -13000, 303427050 - 24921, key)}")
      }
      return
    }

    check(channel.writeAll(writeBuffer)) { "$name${decrypt(-303427050 - -12995, 303427050 - 13452, key)}" }
  }

  override fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit) =
    subscribeFlow(lifetime, frames, filter, handler)

  override fun onError(lifetime: Lifetime, handler: (Throwable) -> Unit) =
    subscribeFlow(lifetime, errors, ::acceptAll, handler)

  override fun close() {
    if (!closed.compareAndSet(false, true)) {
      logger.warn("$name${decrypt(1717279140 - 29260, -1717279140 - -24847, 78552374147613L.toInt())}")
      return
    }
    forwardToFlow(frameChannel, frames)
    forwardToFlow(errorChannel, errors)
  }

  @Throws(FrameException::class)
  override suspend fun read(): ControlFrame {
    val key = 95002273203789L.toInt()
    check(isDisposed) { decrypt(1891602240 - 29749, -1891602240 - -(-29997).toChar().code, key) }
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

  override fun start() {
    val key = 124136516904763L.toInt()
    if (logger.isDebugEnabled) {
      logger.debug("$name${decrypt(-922863870 - -887, 922863870 - 4637, key)}", null)
    }
    check(channel.isOpen) { "$name${decrypt(-922863870 - -886, -922863870 - -17610, key)}$channel" }
    if (!disposed.compareAndSet(false, true)) {
      logger.info("$name${decrypt(-922863870 - -885, -922863870 - -16534, key)}")
      return
    }
    lifetime.launch(Dispatchers.IO) {
      while (true) {
        val frame = readFrame() ?: break
        sendFrame(frame)
      }
    }
  }

  private fun readFrame(): Frame? {
    val key = 62994726642874L.toInt()
    val buffer = readBuffers.get()
    buffer.rewind()

    val sizeSlice = buffer.slice().apply { limit(Int.SIZE_BYTES) }
    if (!channel.isOpen) {
      logger.warn("$name${decrypt(441312690 - 11195, -441312690 - 1720, key)}")
      return null
    }
    if (!channel.readAll(sizeSlice)) {
      logger.warn("$name${decrypt(441312690 - 11198, -441312690 - -10537, key)}")
      return null
    }

    buffer.rewind()
    val size = buffer.int
    check(size >= 0) { "$name${decrypt(441312690 - 11197, 441312690 - 8784, key)}$size" }
    check(size <= MAX_HEAP_BUFFER_SIZE) {
      "$name${decrypt(441312690 - 11200, 441312690 - 850, key)}$size${decrypt(441312690 - 11199, 441312690 - 5633, key)}"
    }

    val messageBuffer = when (size <= DEFAULT_BUFFER_SIZE) {
      true -> buffer.rewind()
      false -> ByteBuffer.allocate(size)
    }
    if (!channel.readAll(messageBuffer.slice().apply { limit(size) })) {
      error("$name${decrypt(441312690 - 11201, -441312690 - 3897, key)}$size")
    }
    messageBuffer.rewind()
    val frame = FrameCodec.parseFrom(messageBuffer.slice().apply { limit(size) })
    if (logger.isTraceEnabled) {
      logger.trace("$name${decrypt(441312690 - 11236, 441312690 + 1181, key)}$frame")
    }

    return frame
  }

  private suspend fun sendFrame(frame: Frame) = sendToChannel(frameChannel, frame)
  private suspend fun handleError(t: Throwable) = sendToChannel(errorChannel, t)

  private suspend fun <T> sendToChannel(channel: NamedChannel<T>, entry: T) {
    val key = 18410578381771L.toInt()
    if (logger.isTraceEnabled) {
      logger.trace("$name${decrypt(-1946389500 - 7494, -1946389500 - 1688, key)}${channel.name}${decrypt(-1946389500 - 7495, 1946389500 + 11480, key)}$entry")
    }
    channel.channel().send(entry)
  }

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

  private fun <T> forwardToFlow(channel: NamedChannel<T>, flow: NamedFlow<T>) {
    lifetime.launch(Dispatchers.IO) {
      for (entry in channel.channel()) {
        flow.flow().emit(entry)
      }
    }
  }

  private fun handleFrameChannelClose(cause: Throwable?) {
    if (logger.isDebugEnabled) {
      logger.debug("$name${decrypt(-365947440 - -23339, -365947440 - -11376, 111127617875338L.toInt())}$cause", null)
    }
  }

  private fun handleWriteError(e: Throwable?) {
    if (logger.isDebugEnabled) {
      logger.debug("$name${decrypt(-1844285970 - 2428, -1844285970 - 9446, 58083293411584L.toInt())}$e", null)
    }
  }

  private fun acceptAll(@Suppress("UNUSED_PARAMETER") pong: Any): Boolean = true

  companion object {
    private const val DEFAULT_BUFFER_SIZE = 65536
    private const val MAX_HEAP_BUFFER_SIZE = 300000000

    // String table, filled from length-prefixed chunks of the encoded data blocks
    private val encodedStrings: Array<String?> = run {
      val strings = arrayOfNulls<String>(40)
      var count = 0
      var data = ""
      var chunkLength = 8
      var mask = 120
      var lastBlock = false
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
        data = ""
        chunkLength = 42
        mask = 70
        lastBlock = true
        position = -1
      }
      strings
    }
    private val decodedStrings = arrayOfNulls<String>(40)

    private val logger = Logger.getInstance(FrameConnection::class.java)

    private val readBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(DEFAULT_BUFFER_SIZE) }
    private val writeBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(DEFAULT_BUFFER_SIZE) }

    // Decodes an entry of the string table once and caches the result
    private fun decrypt(id: Int, salt: Int, key: Int): String {
      val index = (id xor key xor 0x5d54) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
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
      val mixed = salt xor key
      var even = (mixed and 0xff) - offset
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - offset
      if (odd < 0) {
        odd += 256
      }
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
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }
}
