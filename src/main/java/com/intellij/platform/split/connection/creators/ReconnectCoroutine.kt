/*
 * Runs one connection attempt for a transport creator. It builds a transport under a nested
 * lifetime, attaches and binds it in the registry, verifies it, and then tries to complete the
 * shared future with it. Each failure exit reports through
 * TransportCreatorRegistry.notifyCreatorTerminated, passing the shared attempt counter and the
 * nested lifetime: a null transport, a failed check, a future that is already done, or a thrown
 * error. Log texts are stored encoded in the companion. Its init block unpacks them when the class
 * loads, and decodeString finishes decoding each one on first use and caches it.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.session.ConnectionCounter
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * The lifetime, future, attempt counter and registry are supplied by the caller and may be shared
 * with other attempts; this class only reads or completes them and keeps no state of its own
 * besides the companion caches.
 */
internal class ReconnectCoroutine(
  private val lifetimeDefinition: LifetimeDefinition,
  private val creator: TransportCreator,
  private val logPrefix: String,
  private val retryCount: Int,
  private val registry: TransportCreatorRegistry,
  private val future: CompletableFuture<TransportInfo>,
  private val attemptCounter: AtomicInteger,
  private val tag: String,
) {
  /**
   * Suspends while the creator builds its transport. Exits that return early skip the closing log
   * and the idle check at the end; only the caught-throwable path falls through to them.
   */
  suspend fun run() {
    TransportLogs.logger().debug {
      logPrefix + decodeString(2053342620 + (-17080).toChar().code, 2053342620 + (-29675).toChar().code, STRING_KEY.toInt())
    }
    // The transport lives on a child lifetime, so terminating this attempt can end it without
    // ending the parent lifetimeDefinition.
    val nestedLifetimeDefinition = lifetimeDefinition.createNested()
    try {
      try {
        TransportLogs.logger().debug {
          logPrefix + decodeString(2053342620 + (-17079).toChar().code, -2053342620 - (-8215).toChar().code, STRING_KEY.toInt()) +
          creator.name
        }
        // A null result means the creator produced nothing; it is handled as a termination rather
        // than an error.
        val transport = creator.createTransport(nestedLifetimeDefinition)
        TransportLogs.logger().info(
          logPrefix + decodeString(2053342620 + (-17078).toChar().code, -2053342620 - (-30709).toChar().code, STRING_KEY.toInt()) +
          transport?.name)
        if (transport == null) {
          TransportLogs.logger().debug {
            logPrefix + decodeString(2053342620 + (-17077).toChar().code, 2053342620 + (-7969).toChar().code, STRING_KEY.toInt())
          }
          // The nested lifetime is handed over so the registry can end it together with this
          // attempt.
          TransportCreatorRegistry.notifyCreatorTerminated(attemptCounter, registry, future, tag, retryCount, logPrefix, creator, nestedLifetimeDefinition)
          // this exit logs its own closing message instead of the common one
          TransportLogs.logger().debug {
            logPrefix + decodeString(2053342620 + (-17084).toChar().code, -2053342620 - (-14164).toChar().code, STRING_KEY.toInt())
          }
          return
        }

        // The retry count is passed to the transport before the registry sees it, so binding and
        // verification below work on an attached transport.
        transport.attach(retryCount)
        // Binding must happen before verifyTransportOf, which checks the transport the registry
        // now holds.
        TransportCreatorRegistry.bindTransportOf(registry, logPrefix, transport)

        // A transport that fails verification is not offered to the future; the attempt is
        // terminated instead.
        if (!TransportCreatorRegistry.verifyTransportOf(registry, logPrefix, transport)) {
          TransportLogs.logger().info(
            logPrefix + decodeString(2053342620 + (-17083).toChar().code, -2053342620 - (-21046).toChar().code, STRING_KEY.toInt()) +
            transport.name +
            decodeString(2053342620 + (-17082).toChar().code, 2053342620 + 32375, STRING_KEY.toInt()))
          TransportCreatorRegistry.notifyCreatorTerminated(attemptCounter, registry, future, tag, retryCount, logPrefix, creator, nestedLifetimeDefinition)
          TransportLogs.logger().debug {
            logPrefix + decodeString(2053342620 + (-17081).toChar().code, 2053342620 + (-31436).toChar().code, STRING_KEY.toInt())
          }
          return
        }

        TransportLogs.logger().info(
          logPrefix + decodeString(2053342620 + (-17072).toChar().code, 2053342620 + (-28793).toChar().code, STRING_KEY.toInt()) +
          transport.name +
          decodeString(2053342620 + (-17071).toChar().code, 2053342620 + (-16127).toChar().code, STRING_KEY.toInt()))
        // CompletableFuture.complete returns false when the future was already completed or
        // cancelled, so only the first successful attempt is delivered.
        val isCompleted = future.complete(transport)
        TransportLogs.logger().debug {
          logPrefix + decodeString(2053342620 + (-17070).toChar().code, 2053342620 + (-12444).toChar().code, STRING_KEY.toInt()) +
          transport.name +
          decodeString(2053342620 + (-17069).toChar().code, -2053342620 - (-9883).toChar().code, STRING_KEY.toInt()) +
          isCompleted
        }
        // This transport is not handed out, so its channel is closed here before termination to
        // avoid leaving it open.
        if (!isCompleted) {
          TransportLogs.logger().warn(
            logPrefix + decodeString(2053342620 + (-17076).toChar().code, 2053342620 + (-26620).toChar().code, STRING_KEY.toInt()) +
            transport.name +
            decodeString(2053342620 + (-17075).toChar().code, 2053342620 + 31926, STRING_KEY.toInt()))
          transport.channel().close()
          TransportCreatorRegistry.notifyCreatorTerminated(attemptCounter, registry, future, tag, retryCount, logPrefix, creator, nestedLifetimeDefinition)
          TransportLogs.logger().debug {
            logPrefix + decodeString(2053342620 + (-17081).toChar().code, 2053342620 + (-31436).toChar().code, STRING_KEY.toInt())
          }
          return
        }
        TransportLogs.logger().info(
          logPrefix + decodeString(2053342620 + (-17074).toChar().code, 2053342620 + (-14493).toChar().code, STRING_KEY.toInt()) +
          transport.name)
      }
      catch (t: Throwable) {
        // Any throwable from the steps above is caught here, logged with the creator name and
        // message, and turned into a normal termination, so run returns normally afterwards.
        TransportLogs.logger().debug(
          logPrefix + decodeString(2053342620 + (-17073).toChar().code, -2053342620 - (-16931).toChar().code, STRING_KEY.toInt()) +
          creator.name +
          decodeString(2053342620 + (-17064).toChar().code, -2053342620 - (-18534).toChar().code, STRING_KEY.toInt()) +
          t.message, t)
        TransportCreatorRegistry.notifyCreatorTerminated(attemptCounter, registry, future, tag, retryCount, logPrefix, creator, nestedLifetimeDefinition)
      }
    }
    catch (e: Throwable) {
      // Reached only when something inside the inner catch handler throws, such as
      // notifyCreatorTerminated; the closing log is written and the throwable is passed on
      // unchanged.
      TransportLogs.logger().debug {
        logPrefix + decodeString(2053342620 + (-17081).toChar().code, 2053342620 + (-31436).toChar().code, STRING_KEY.toInt())
      }
      throw e
    }
    // Shared closing log for the path where the inner catch handled a throwable.
    TransportLogs.logger().debug {
      logPrefix + decodeString(2053342620 + (-17081).toChar().code, 2053342620 + (-31436).toChar().code, STRING_KEY.toInt())
    }
    // When ConnectionCounter reports zero, TransportInfo is marked idle; this check runs only on
    // the caught-throwable path.
    if (ConnectionCounter.current() == 0) {
      TransportInfo.setMarker("idle")
    }
  }

  companion object {
    /**
     * Only its low 32 bits are used, through toInt, as the key given to decodeString.
     */
    private const val STRING_KEY = 8265758658575L

    /**
     * Filled once by the init block with partly decoded texts; decodeString indexes it, so every
     * index it computes must fall in 0..17.
     */
    private val encodedStrings = arrayOfNulls<String>(18)
    /**
     * Lazily filled cache that decodeString reads first and writes after decoding, so each text is
     * decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(18)

    // the scrambled texts are stored packed in two segments, each unscrambled with its own key
    init {
      // Shared across both packed strings, so their parts go into consecutive slots of
      // encodedStrings.
      var count = 0
      for ((packed, firstLength, key) in listOf(Triple(" \u000f\u00e2\u0005\u00c5\u001e\u00edh\u00ddr\u0096\u003a\u00d0\u007e\u00c2\u0015\u005dY\u00b2t\u00c7\u001atx\u007e\u003e\u00d2\u0008\u000f\u00aa\u0081\u0025X\u003d\u00b6\u00fd\u000cb\u00c8R\u00b5Wk\u00ef\u00c3\u008a8\u002b\u0013\u00f4\u008en\u00e0\u00d0\u00dfE\u009a\u00d7\u009f\u000d\u0001t2t\u00a9\u00e2\u005f\u0026\u0018L\u00a4\u0090\u000e\u00e4\u00b1\u000f\u0080\u00d1\u00f8ZI\u00bceZ\u00a5\u00bc\u00a6aU\u00b0\u009f\u00dd\u00f7\u0021\u0027\u00fbG\u008c\u00df\u00c3\u008e\u00ae\u00ad\u0005t\u00c6\u00e9\u00f0\u002a\u00b02Vs1YUS4\u003fp\u0097\u009dD\u0083\u0060\u0010Z\u000aw\u00dd\u00ef\u0085c\u0088\u00df\u0095\u00ee4\u0014\u001f6\u003ci\u0006\u00e7\u0084\u009d\u00edh\u001b\u000d\u00d2M\u001bo\u0082\u00a5eu\u00100\u0019\u00a5\u00d0\u0083H\u0005\u00df\u00df\u002cS\u0008Q\u00ec\u00da\u007f\u000ap\u00ca\u000fg\u007f\u00d4\u005c\u001e\u009eE\u0014Z\u0011\u0094C\u000c\u00fb9\u001eZ\u0018\u00ed\u0003\u000c\u008c\u00c0W\u00f9\u00a2\u000a\u0095\u000a\u000e\u00a5\u00c0\u008a\u0086ic\u00a9y\u00b3\u0017\u00eb\u000f\u00ac\u00ef\u00c7\u00ba\u0022J\u000bM\u00e4\u0095\u003b\u00ec\u00aa\u00d1\u009e\u0088\u00ddr\u00c4\u00c0\u0092\u000a\u0025\u0002\u0081\u007e\u00ae\u00f7fz\u00d9\u00c9\u001aW\u00a9\u003b\u00cb1\u00afi1Q\u00f9\u00fd\u00da\u000b\u00b2\u00ca\u005c\u0009\u00af\u00e1\u008c\u0016j\u0002T\u00cez\u0016K6h\u00f8\u0093\u0027\u00c1\u0060\u002d\u008a\u005b\u00b4\u008b\u007e\u003f\u00a0\u0094\u00ffc\u00e2L\u000e\u0008\u00fc\u008eK\u00e0t\u00d5\u00c7\u0090\u0009\u00c2\u00f0\u0087\u00b1q\u00fcj\u00e4f", 21, 79), Triple("\u001e9M\u005f\u001d\u0014v\u001e9M\u005f\u001d\u0014v\u001e9M\u005f\u001d\u0014v\u001e9M\u005f", 25, 25))) {
        var partLength = firstLength
        // Starts at -1 so the increment lands on 0 for the first part, which has no length char
        // before it; later increments skip the length char.
        var position = -1
        do {
          position++
          val chars = packed.substring(position, position + partLength).toCharArray()
          var index = 0
          do {
            // The mask repeats every 7 chars; for example, index 9 uses 9 % 7 = 2, giving 121,
            // which is combined with the segment key.
            val mask = when (index % 7) {
              0 -> 42
              1 -> 13
              2 -> 121
              3 -> 107
              4 -> 41
              5 -> 32
              else -> 66
            }
            // Each part must be at least one char long, because this do-while touches index 0
            // before it checks the size.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            index++
          }
          while (index < chars.size)
          encodedStrings[count++] = String(chars).intern()
          // Moves past the part to the char that holds the next part's length; if this reaches the
          // end, the loop stops.
          position += partLength
          if (position < packed.length) {
            partLength = packed[position].code
          }
        }
        while (position < packed.length)
      }
    }

    @JvmStatic
    private fun decodeString(first: Int, second: Int, key: Int): String {
      // Kotlin applies xor and and from left to right, so this is ((key xor first) xor constant)
      // and 65535; only the low 16 bits choose the slot.
      val index = key xor first xor 0xffff92eb.toInt() and 65535
      val cached = decodedStrings[index]
      if (cached != null) return cached
      val chars = encodedStrings[index]!!.toCharArray()
      // The first encoded char, read before any decoding, picks the starting shift; only its low
      // byte is used, so the table needs 256 entries.
      val shift = shiftTable[chars[0].code and 0xff]
      // (key xor second) and 0xff, minus the shift, wrapped into 0..255; for example, 10 minus a
      // shift of 50 gives -40, and adding 256 gives 216.
      var evenMask = ((key xor second and 0xff) - shift)
      if (evenMask < 0) evenMask = evenMask + 256
      // Takes bits 8 to 15 of key xor second and applies the same subtraction and wrap as the even
      // mask.
      var oddMask = (((key xor second) and 65535) ushr 8) - shift
      if (oddMask < 0) oddMask = oddMask + 256
      repeat(chars.size) { position ->
        val parity = position % 2
        val ch = chars[position]
        if (parity == 0) {
          chars[position] = (ch.code xor evenMask).toChar()
          // The next even mask comes from this decoded char's low byte xor the old mask rotated
          // left by 5 within 8 bits, so chars must be decoded in order.
          evenMask = chars[position].code and 255 xor (evenMask shl 5 or (evenMask ushr 3)) and 255
        }
        else {
          chars[position] = (ch.code xor oddMask).toChar()
          oddMask = chars[position].code and 255 xor (oddMask shl 5 or (oddMask ushr 3)) and 255
        }
      }
      // Interned, so repeated log texts share one instance, and then cached under the same index.
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }

    /**
     * Sixteen rows of sixteen values, one for each possible low byte of a text's first char.
     */
    @JvmStatic
    internal val shiftTable: IntArray = intArrayOf(
      0x4D, 0xF5, 0xE7, 0x7A, 0xD2, 0xD4, 0x27, 0x5F, 0x24, 0x80, 0xD6, 0x01, 0x53, 0xD5, 0x30, 0x0C,
      0xF8, 0x02, 0x2F, 0xED, 0x4E, 0xCB, 0x86, 0x1A, 0x87, 0xC5, 0xA6, 0xB8, 0x40, 0xB9, 0xFF, 0x55,
      0x72, 0x39, 0x0A, 0x43, 0x35, 0xC4, 0x7B, 0x26, 0x1B, 0x2D, 0xAD, 0xFA, 0xA8, 0x18, 0x96, 0xDF,
      0xD0, 0x49, 0x4B, 0x7D, 0x07, 0xA9, 0xEF, 0xDA, 0x4A, 0x10, 0x17, 0xB7, 0xC1, 0x52, 0x3C, 0x73,
      0x9B, 0x2C, 0x94, 0xD9, 0x6B, 0x88, 0xDB, 0x9F, 0x3A, 0x09, 0x75, 0xC3, 0x5E, 0x29, 0x23, 0x85,
      0x77, 0x60, 0x1E, 0x12, 0x0D, 0xAB, 0x57, 0xC6, 0x6C, 0xDC, 0x2B, 0x90, 0x54, 0x32, 0x93, 0x6A,
      0x34, 0x11, 0xBC, 0xE5, 0x99, 0x6E, 0x00, 0x47, 0x82, 0x38, 0xA4, 0xF0, 0x03, 0x9C, 0xEE, 0xBD,
      0xE6, 0xB5, 0x2A, 0xE1, 0x41, 0xEA, 0x6D, 0xB0, 0x7F, 0x45, 0xC2, 0xE9, 0xEC, 0x0F, 0x5B, 0x69,
      0x36, 0x25, 0x56, 0x5C, 0x51, 0x19, 0x97, 0xA5, 0xFD, 0xF2, 0x06, 0xF1, 0x71, 0xFB, 0x42, 0xC0,
      0x74, 0x64, 0x5D, 0x81, 0xA1, 0x04, 0x14, 0xB3, 0xF9, 0xAE, 0x1F, 0x08, 0x61, 0x2E, 0xE8, 0x7C,
      0x44, 0xAC, 0x16, 0x4C, 0x13, 0x62, 0xAA, 0x3E, 0x31, 0x1C, 0x3D, 0x89, 0x0B, 0xDE, 0xB1, 0xE0,
      0x78, 0xF7, 0x46, 0x9A, 0x8C, 0x21, 0xAF, 0x15, 0xEB, 0xF3, 0xC9, 0xDD, 0x59, 0x67, 0x91, 0x7E,
      0x76, 0xD7, 0xC7, 0xD1, 0x0E, 0xBA, 0xCA, 0x28, 0xA0, 0x66, 0xB2, 0xD3, 0x8F, 0x63, 0x8E, 0xB6,
      0x8B, 0x70, 0x37, 0x50, 0xB4, 0x5A, 0x6F, 0x65, 0x05, 0x98, 0xBE, 0x4F, 0xE2, 0xA3, 0x3B, 0xF4,
      0x92, 0x33, 0xFE, 0xC8, 0x83, 0x58, 0x9D, 0xE3, 0x84, 0xCC, 0xD8, 0xFC, 0x48, 0x8A, 0x8D, 0xF6,
      0x22, 0xBB, 0xE4, 0x95, 0xCF, 0x20, 0x9E, 0xCE, 0x1D, 0x3F, 0xA2, 0x68, 0xA7, 0x79, 0xBF, 0xCD
    )
  }
}
