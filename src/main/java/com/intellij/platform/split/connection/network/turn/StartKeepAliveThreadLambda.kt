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

    private val logger: Logger
        get() = TurnClient.logger

    suspend fun invokeSuspend() {
        client.isKeepAliveThreadRunning.set(true)
        logger.info(dc(1028175285, -1028178939, 1028191721))
        try {
            while (lifetime.isAlive) {
                delay(refreshDelay)
                logger.debug { dc(1028175284, 1028171027, 1028191721) }
                val allocation = client.activeAllocationOrNull
                logger.debug { dc(1028175287, 1028171102, 1028191721) + allocation?.relayedAddress }
                if (allocation == null) {
                    logger.info(dc(1028175286, 1028183702, 1028191721))
                    continue
                }
                if (allocation.lifetime.isNotAlive) {
                    logger.info(dc(1028175281, 1028190804, 1028191721))
                    continue
                }
                try {
                    if (allocation.isRefreshRequired) {
                        client.refreshAllocation()
                    }
                    logger.debug { dc(1028175280, 1028175572, 1028191721) }
                    client.socket.peersByChannel.values.forEach { channel ->
                        if (channel.isRefreshRequired) {
                            client.channelBind(
                                channel.channelNumber,
                                TransportAddress(channel.peerAddress, Transport.UDP)
                            )
                        }
                    }
                } catch (e: TurnError) {
                    logger.error(dc(1028175282, -1028165672, 1028191721) + e.message, e)
                } catch (t: Throwable) {
                    logger.error(dc(1028175293, 1028163405, 1028191721) + t.message, t)
                }
            }
            logger.info(dc(1028175292, 1028177246, 1028191721))
        } catch (e: InterruptedException) {
            logger.info(dc(1028175295, 1028190270, 1028191721))
        } catch (e: CancellationException) {
            logger.info(dc(1028175294, -1028170713, 1028191721))
        } catch (t: Throwable) {
            logger.error(dc(1028175289, 1028173244, 1028191721) + t.message, t)
        }
    }

    companion object {
        private val SEGMENT_KEYS = intArrayOf(92, 47, 127, 22, 106, 3, 127)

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

        private val encryptedStrings = arrayOfNulls<String>(14)
        private val decryptedStringCache = arrayOfNulls<String>(14)

        init {
            val count = unpackStrings("", 56, 75, 0)
            unpackStrings("", 61, 25, count)
        }

        // Splits a length-prefixed blob into segments and unmasks each one into encryptedStrings.
        private fun unpackStrings(blob: String, firstLength: Int, key: Int, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                val chars = blob.substring(pos, pos + length).toCharArray()
                var i = 0
                do {
                    chars[i] = (chars[i].code xor (key xor SEGMENT_KEYS[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                encryptedStrings[count++] = String(chars).intern()
                pos += length
                if (pos >= blob.length) return count
                length = blob[pos].code
            }
        }

        // Decodes the string selected by id and caches the result.
        private fun dc(id: Int, key: Int, seed: Int): String {
            val index = (id xor seed xor 0x405c) and 0xffff
            var value = decryptedStringCache[index]
            if (value == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val offset = TABLE[chars[0].code and 0xff]
                val mixed = key xor seed
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) evenKey += 256
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) oddKey += 256
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                value = String(chars).intern()
                decryptedStringCache[index] = value
            }
            return value
        }
    }
}
