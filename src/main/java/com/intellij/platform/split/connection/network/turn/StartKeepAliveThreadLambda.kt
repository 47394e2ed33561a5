/*
 * Keeps a TURN client's relay allocation and channel bindings fresh by running a suspendable loop
 * tied to a Lifetime. Each round waits refreshDelay, reads the client's current allocation,
 * refreshes it when required, then rebinds every peer channel in the client socket's channel map
 * that reports it needs a refresh. Failures inside one round are logged and the loop goes on;
 * cancellation, interruption or any other escaping error ends it with a log line. Every log text
 * comes from decrypt, which reads strings that the companion's init unpacks once into
 * encryptedStrings and caches each decoded result.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress

internal class StartKeepAliveThreadLambda(
    private val client: TurnClient,
    private val lifetime: Lifetime,
    private val refreshDelay: Duration
) {

    /**
     * Resolved on every access, so this class writes to the same logger as TurnClient.
     */
    private val logger: Logger
        get() = TurnClient.logger

    suspend fun run() {
        // Raised before the first wait, so the client can see the loop as running while it sits in
        // the initial delay.
        client.isKeepAliveThreadRunning.set(true)
        logger.info(decrypt(1028175285, -1028178939, 1028191721))
        try {
            while (lifetime.isAlive) {
                // Waiting comes first, so the first refresh happens one full refreshDelay after
                // start; cancellation during this wait escapes to the outer CancellationException
                // handler.
                delay(refreshDelay)
                logger.debug { decrypt(1028175284, 1028171027, 1028191721) }
                val allocation = client.activeAllocationOrNull
                logger.debug { decrypt(1028175287, 1028171102, 1028191721) + allocation?.relayedAddress }
                // With no allocation yet, the round is skipped and the loop keeps polling rather
                // than exiting.
                if (allocation == null) {
                    logger.info(decrypt(1028175286, 1028183702, 1028191721))
                    continue
                }
                // An allocation whose own lifetime has ended is skipped the same way, while the
                // outer loop still follows only this class's lifetime.
                if (allocation.lifetime.isNotAlive) {
                    logger.info(decrypt(1028175281, 1028190804, 1028191721))
                    continue
                }
                // Errors caught here end just this round, so one failed refresh or bind does not
                // stop later rounds.
                try {
                    // The allocation is refreshed before the channel pass, so channel binds in the
                    // same round go out against the renewed allocation.
                    if (allocation.isRefreshRequired) {
                        client.refreshAllocation()
                    }
                    logger.debug { decrypt(1028175280, 1028175572, 1028191721) }
                    client.socket.peersByChannel.values.forEach { channel ->
                        if (channel.isRefreshRequired) {
                            // Only channels that report isRefreshRequired are rebound, reusing
                            // their existing channel number with the peer address wrapped as a UDP
                            // transport address.
                            client.channelBind(
                                channel.channelNumber,
                                TransportAddress(channel.peerAddress, Transport.UDP)
                            )
                        }
                    }
                } catch (e: TurnError) {
                    logger.error(decrypt(1028175282, -1028165672, 1028191721) + e.message, e)
                } catch (t: Throwable) {
                    logger.error(decrypt(1028175293, 1028163405, 1028191721) + t.message, t)
                }
            }
            // Reached when lifetime.isAlive turns false at the top of the loop, the normal way
            // out.
            logger.info(decrypt(1028175292, 1028177246, 1028191721))
        } catch (e: InterruptedException) {
            logger.info(decrypt(1028175295, 1028190270, 1028191721))
        } catch (e: CancellationException) {
            logger.info(decrypt(1028175294, -1028170713, 1028191721))
        } catch (t: Throwable) {
            logger.error(decrypt(1028175289, 1028173244, 1028191721) + t.message, t)
        }
    }

    companion object {
        /**
         * Seven per-position masks, cycled by character index modulo 7 in unpackStrings.
         */
        private val SEGMENT_KEYS = intArrayOf(92, 47, 127, 22, 106, 3, 127)

        /**
         * Indexed by the low byte of a stored string's first character to pick the offset that
         * decrypt subtracts from both rolling keys.
         */
        private val TABLE = intArrayOf(
            83, 110, 229, 230, 223, 80, 231, 21, 137, 151, 124, 145, 221, 158, 241, 5, 157, 175, 173, 243, 142,
            122, 195, 15, 197, 25, 91, 26, 9, 89, 69, 38, 120, 44, 18, 178, 154, 35, 198, 208, 225, 207, 6, 187,
            73, 226, 106, 60, 10, 148, 235, 170, 87, 92, 29, 152, 0, 24, 105, 249, 166, 101, 211, 244, 253, 138,
            202, 250, 196, 147, 77, 212, 70, 66, 115, 224, 174, 97, 144, 236, 176, 102, 203, 252, 133, 219, 23,
            227, 179, 98, 149, 189, 111, 162, 34, 78, 76, 7, 32, 57, 86, 140, 163, 255, 58, 118, 99, 169, 125,
            119, 4, 188, 217, 167, 237, 16, 56, 33, 11, 218, 12, 75, 107, 139, 95, 233, 47, 36, 183, 128, 186,
            232, 72, 41, 130, 68, 153, 143, 159, 90, 200, 177, 214, 117, 181, 22, 204, 100, 14, 27, 2, 103, 52,
            93, 135, 30, 45, 191, 134, 165, 132, 201, 216, 113, 215, 49, 210, 62, 150, 213, 39, 85, 136, 164,
            43, 82, 126, 146, 46, 31, 172, 54, 160, 109, 84, 254, 209, 171, 63, 245, 50, 180, 112, 74, 185, 182,
            234, 19, 104, 61, 71, 238, 55, 222, 206, 88, 37, 194, 242, 1, 59, 48, 239, 51, 108, 28, 114, 192,
            96, 193, 116, 184, 199, 168, 79, 3, 220, 123, 94, 251, 205, 156, 129, 131, 13, 247, 127, 64, 67,
            161, 20, 40, 240, 228, 155, 248, 81, 121, 141, 8, 246, 17, 42, 190, 53, 65
        )

        /**
         * Filled once by init; decrypt reads a slot by index and expects it to be non-null.
         */
        private val encryptedStrings = arrayOfNulls<String>(14)
        /**
         * Parallel to encryptedStrings and filled lazily, one slot per decoded string.
         */
        private val decryptedStringCache = arrayOfNulls<String>(14)

        init {
            // The first blob fills slots from 0 and returns the next free slot, which the second
            // call must receive so its strings land after these; the order of the two calls
            // matters.
            val count = unpackStrings("7\u0060\u00bcl\u0008\u0082P\u002dQ\u0097\u00e4\u00b1\u005b\u00b1TL\u00e6\u0008\u0007j\u00c9\u000aEd\u00b1\u0024\u0094\u00ce7\u00f4\u007f\u00ee\u003c5\u00b4\u003b\u009e\u00f9\u0023\u0016\u00051\u00c5\u00e0\u00fb\u00e7v\u009c\u0014\u00c1\u000e\u00e53\u00ddJ\u0011\u0014\u0092\u0016\u0008\u00a2\u009e\u005b\u0082\u0016\u000b\u00f0\u00af\u005d2\u002cy\u00ffDc\u00b6\u00a0\u002f8\u0025\u005d\u00c44\u0097\u00d7\u008f\u00a1\u00c3\u00fa\u003b\u0098\u00e0\u002cf\u00e9\u005c\u00e2\u00d2\u00a5\u002d\u001a\u00ec\u00d7\u0092Qc\u00ba\u000cb\u002b\u00cf\u0013\u00c3\u00deKL\u00e8\u0086f\u00e8\u00e0\u0016CC\u00a29\u00217\u007e\u0086P\u00df\u005b\u00860\u00e2\u00c8\u001f\u00ded\u00e4\u00ec\u00a3\u005f\u0098\u008b\u00e0\u0028\u00c7\u00b5\u00a50\u00cf\u00be\u00af\u0014\u00ad\u00d1\u00f1\u00a2\u000a\u00df\u0089\u0083c\u0010\u00c4\u00c5l\u00c9P\u00cb\u002ee\u009eh\u00c1\u009a\u00b3OZ\u00b6\u00f4\u002f\u00be\u003a\u0004\u0018\u00a5\u0003\u00dfZ\u008c\u00b7\u00e2\u009e\u00f2Da\u00b4Z\u00d0\u00cd\u0019\u0009j\u00a7\u00e9w\u007d\u00c7Z\u00fan\u00c2\u00cb\u0015\u0009\u00b9\u001cV\u00aaP\u0028\u0019Tg\u00d3\u00f5\u00e4\u00b8\u002c\u00fb\u00c5\u00d7\u00d2\u0092\u00f6\u00e3\u00b4\u0095c\u00e04\u00b3\u0009\u002di\u003f\u0092K\u0092\u00bf\u0083\u00fc\u0025\u0003C\u00a3\u00b2\u00ec\u0097\u009b\u0088\u00bd\u00be\u003c\u00d8\u0008V\u0086E\u002f\u0015\u00aa\u00cd", 56, 75, 0)
            unpackStrings("h\u001bK\u0022\u005e7Kh\u001bK\u0022\u005e7Kh\u001bK\u0022\u005e7Kh\u001bK\u0022\u005e7Kh\u001bK\u0022\u005e7Kh\u001bK\u0022\u005e7Kh\u001bK\u0022\u005e7Kh\u001bK\u0022\u005e7Kh\u001bK\u0022\u005e\u001f\u00e2\u003f\u001e\u009fD\u00fc\u00c1\u00f6\u007dI\u00ac\u007f \u00a6X\u0092\u001c\u0025E\u00b6\u0029\u00d4\u00e0\u0015\u008f\u00a6\u00c5\u0093\u001f\u00afh \u0000\u00bcB\u00ef\u00cf\u00ea\u00b08U\u002d\u007c\u00feP\u0040\u002dj\u00d0\u00c5\u00ff\u00f88V\u005c9A\u00dd\u0010\u0092\u0025\u002d\u0099\u00a4\u002cjo\u000f\u0095f\u00a5\u0085\u00d1\u00f3\u0010\u00a8Y\u00ca\u00b4\u007e\u00f4\u00bb\u0007\u00ba\u0091\u00ad\u002fU\u00d8\u00ab\u00b5\u00c39\u005f\u0003\u0085\u003e\u002e\u00dcp\u00dc\u007c\u00f1\u0013\u002f\u00bc\u003a\u00b9\u0023\u001b\u007f\u00ff\u00ad\u00872\u00e7\u000f\u0099\u00a2\u0019\u0082x\u008f\u0090\u00d6p\u00b4\u008d\u0019\u008c\u00a3\u002c\u00c7\u0007\u009eD\u00b6\u0019Qxhw\u008a\u00f9\u0018Z\u0040a\u00dew\u0004q\u00a7L\u0090\u0005\u00ccuW\u00cb\u00b53\u00fa\u0018\u00c4\u00bb\u00da\u000f\u00dc\u00f6\u00d2\u00bb\u0019\u005d\u00f5\u00f0a\u0081\u000bR\u0000\u00c6\u007c\u0002\u00a6\u00c3\u00dd\u007e", 61, 25, count)
        }

        // Splits a length-prefixed blob into segments and unmasks each one into encryptedStrings.
        private fun unpackStrings(blob: String, firstLength: Int, key: Int, start: Int): Int {
            var count = start
            var length = firstLength
            // Starting at -1 lets the increment at the top of each pass step past the length
            // character, which for the first segment is supplied as firstLength instead.
            var pos = -1
            while (true) {
                pos++
                val chars = blob.substring(pos, pos + length).toCharArray()
                var i = 0
                do {
                    // Each character is unmasked with the blob key combined with the position
                    // mask, e.g. index 8 uses SEGMENT_KEYS[1].
                    chars[i] = (chars[i].code xor (key xor SEGMENT_KEYS[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                encryptedStrings[count++] = String(chars).intern()
                pos += length
                // After the segment, pos points at the next segment's length character; running
                // past the blob's end means all segments are stored and the next free slot is
                // returned.
                if (pos >= blob.length) return count
                length = blob[pos].code
            }
        }

        // Decodes the string selected by id and caches the result.
        private fun decrypt(id: Int, key: Int, seed: Int): String {
            // Only the low 16 bits are kept, so the id and seed must combine to an index inside
            // the 14 slots or the array access throws.
            val index = (id xor seed xor 0x405c) and 0xffff
            var value = decryptedStringCache[index]
            if (value == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val offset = TABLE[chars[0].code and 0xff]
                val mixed = key xor seed
                // Key and seed are mixed first; the low byte seeds even positions and the next
                // byte seeds odd ones, both shifted down by the table offset.
                var evenKey = (mixed and 0xff) - offset
                // The subtraction wraps into 0..255: a low byte of 50 with offset 200 gives -150,
                // then 106.
                if (evenKey < 0) evenKey += 256
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) oddKey += 256
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Each key is rotated right by 3 within 8 bits and mixed with the
                        // just-decoded character, so each output depends on earlier same-parity
                        // characters; key 106 rotates to 77 before the xor.
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                value = String(chars).intern()
                // Cached so later calls with the same id return at once without rerunning the
                // loop.
                decryptedStringCache[index] = value
            }
            return value
        }
    }
}
