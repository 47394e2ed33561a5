/*
 * Wraps an already-open SocketChannel as a Connection and publishes its state through the
 * observable connected property. Construction checks that the channel is open, logs every state
 * change, and starts runConnection on the IO dispatcher, tied to the lifetime. When the lifetime
 * ends, closeOnCancel receives the job, cancels it and closes the channel. runConnection finishes
 * the connect and polls until the channel is connected, then sets PendingValue. It keeps polling
 * until the connection ends, then sets ErrorValue, and any failure locks the property with the
 * exception. The name and log texts are taken from a string table in the companion, which is
 * unpacked once and decrypted entry by entry on first use.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.config.timeouts.TimeoutSettings
import com.intellij.platform.split.connection.session.ConnectionCounter
import com.intellij.platform.split.connection.session.ErrorValue
import com.intellij.platform.split.connection.session.LockedValue
import com.intellij.platform.split.connection.session.ObservableProperty
import com.intellij.platform.split.connection.session.PendingValue
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/**
 * Maintains a connection via a [java.nio.channels.SocketChannel].
 */
class SocketConnection(lifetime: Lifetime, suffix: String, private val channel: SocketChannel) : Connection {
  companion object {
    private val constructorSeed = 111787516866203L.toInt()
    private val runSeed = 116188601109944L.toInt()

    // Per-position masks applied to the packed string blobs
    private val blobMasks = intArrayOf(21, 42, 39, 120, 85, 87, 62)

    // Key offsets selected by the first character of an encrypted entry
    private val keyOffsets = intArrayOf(
      107, 227, 153, 217, 26, 188, 3, 40, 30, 0,
      55, 74, 128, 249, 39, 251, 168, 122, 33, 139,
      189, 114, 41, 245, 184, 92, 172, 119, 247, 175,
      156, 91, 81, 113, 192, 124, 66, 213, 8, 62,
      18, 35, 68, 89, 86, 152, 162, 61, 178, 253,
      105, 154, 44, 182, 193, 144, 75, 212, 90, 210,
      54, 21, 9, 17, 99, 96, 130, 138, 115, 70,
      126, 238, 123, 157, 134, 67, 104, 173, 240, 133,
      31, 5, 83, 228, 149, 220, 201, 125, 106, 121,
      232, 46, 171, 148, 76, 166, 118, 207, 143, 36,
      69, 38, 42, 160, 7, 229, 48, 88, 95, 204,
      73, 242, 13, 187, 53, 165, 2, 150, 49, 198,
      129, 241, 163, 59, 98, 181, 243, 235, 208, 205,
      142, 47, 224, 167, 102, 110, 200, 1, 236, 4,
      233, 93, 64, 140, 131, 15, 161, 176, 195, 51,
      52, 174, 72, 84, 197, 252, 206, 194, 12, 32,
      71, 34, 170, 85, 246, 255, 203, 219, 226, 109,
      22, 190, 214, 94, 141, 180, 101, 63, 234, 196,
      100, 231, 239, 151, 14, 216, 120, 58, 37, 223,
      146, 164, 80, 215, 60, 211, 137, 135, 117, 29,
      169, 112, 82, 147, 218, 230, 116, 79, 10, 222,
      87, 43, 56, 177, 179, 209, 221, 103, 6, 244,
      158, 65, 254, 50, 23, 97, 145, 132, 20, 185,
      45, 199, 127, 28, 111, 78, 202, 108, 57, 27,
      155, 250, 136, 191, 25, 237, 16, 77, 19, 24,
      159, 11, 186, 248, 183, 225
    )

    /**
     * Companion properties initialize in declaration order, so this must stay below blobMasks,
     * which decodeStringTable reads through unpackBlob.
     */
    private val encryptedStrings: Array<String?> = decodeStringTable()
    /**
     * This cache must match the table's 24 slots, because decrypt indexes both arrays with the
     * same index.
     */
    private val decryptedStrings = arrayOfNulls<String>(24)

    /** Builds the encrypted string table from its two packed blobs. */
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(24)
      // The count returned here becomes the start index for the second blob, so its entries follow
      // the first blob's entries; together they must fit in 24 slots.
      val count = unpackBlob("\u001f \u002dr\u005f\u005d4\u001f\u0001\u001f\u0001\u001f", 8, 39, table, 0)
      unpackBlob("\u0009\u00994\u0009\u00b3\u00e5\u00e8\u0010b\u00119\u00b4\u0019\u0003\u0095\u00a6\u0013\u0026\u00e7\u00f1\u0017\u00f9\u00db\u00e6\u0016\u00fd\u00d2\u0086nE\u0092\u008fG\u00dc\u00cb\u0028\u00b4T\u0095r\u003ai\u00fay\u00ca\u0093\u0087\u0010\u00cf\u00a1\u00c8\u000e\u002c\u0005u\u0024\u00e8\u0003\u0008\u00ff\u000a\u00e3\u00c5U\u000b\u0025B\u0084\u00fa\u0023\u002f\u00deI\u00be\u00d6\u0027\u0012\u0005\u00fa\u0086H\u00a2o\u0002\u0088HYY\u009c\u00d6\u0088\u0027\u00d4O\u00f4\u0019T\u0026\u00a4\u00d4\u00ea\u000d\u00a2Y\u00cb\u000bp\u00da\u00f5\u00e5\u0082o\u0017\u0003\u00bb\u009dlNHbg\u002a\u00a2pt\u00bc\u003d\u00e7\u001dP\u008f\u00fdo\u0024v\u002e\u00f3\u00be\u0014\u00e1\u0015T\u009dk\u0089\u002bv\u0019\u00fb\u00a7\u0024X\u0025N\u009f\u00fd\u00c2\u00cf\u00b7T\u00e5h\u0060\u00e9\u0028H\u00d0\u002e\u00a7\u0091a\u008e\u00f2\u003b\u00b7\u00fc\u00c9\u00bb\u00a4\u001f\u007e\u0002\u005dW\u00bbH\u0081\u0016\u00f1Z\u0000\u0011\u00bc\u00f3\u0029\u003aoS9\u00e2\u009aD\u00ad\u00f7t\u0027\u00faq\u007e\u00f6\u00b3\u00ae\u00c3\u002d\u00f9\u0086\u008c\u001d\u00c0\u00a0\u00e0\u009d6\u0028\u003fkz\u0060\u00e6\u002cn6\u00bd\u007c\u001b\u00a3\u0091\u00ec\u000f\u00d971p\u00e1C\u000a\u001e\u0026\u00e3v\u00cf\u00beC\u007b\u0001\u009a\u0018\u00d8\u008b5R\u00c0\u00d1\u00f6\u0008\u005e\u0096T\u007d5\u00f4v7\u00eeTn\u00faw\u00f3\u0087\u008b\u000d\u0019\u003a\u0005\u000f\u00d8\u0025\u0000Y\u00c5\u0080\u00d6\u0025\u00f2\u001c\u007f\u00c7\u00ce\u001b\u0040\u005d\u00c9\u00f3v\u00ba\u0006\u0096\u009f7\u00ae\u0015\u00b7Ph\u0016\u003c\u00b2h\u00fb\u001e\u009d\u001fW\u0014h\u00dd\u002d\u0009\u0016Qx\u0086j\u002e\u00b48\u00e50i\u0028\u0096\u00fa\u00f5\u00e8\u000a9y\u0009\u009dP\u00c3\u0013\u00cc\u00e5w\u0014\u00de\u00f2\u00fb\u00ec\u00cc\u00ed\u0023\u0011\u0001\u00dc\u00d9fH\u00f3\u00db\u005c1\u00dd\u008a\u00c5", 7, 15, table, count)
      return table
    }

    /**
     * Splits [blob] into chunks, each preceded by its length (the first length is [firstLength]),
     * unmasks every chunk and stores it into [table] starting at [start]. Returns the next free index.
     */
    private fun unpackBlob(blob: String, firstLength: Int, mask: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      // Position starts at -1 so that the first increment lands on 0. The first chunk has no
      // length prefix, and each later increment steps past the length character just read. For
      // example, with firstLength 3, chunk 0 is characters 0 to 2, character 3 holds the next
      // length L, and chunk 1 spans characters 4 to 3+L.
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        var i = 0
        do {
          // The key for each character is mask xor blobMasks[i % 7], so the pattern repeats every
          // 7 characters and restarts with each chunk because i resets. A chunk of length zero
          // would fail at chars[0].
          chars[i] = (chars[i].code xor (mask xor blobMasks[i % 7])).toChar()
          i++
        } while (i < chars.size)
        table[count++] = String(chars).intern()
        position += length
        // Unpacking ends when the chunk just read reaches the end of the blob; the next free table
        // index is returned.
        if (position >= blob.length) return count
        length = blob[position].code
      }
    }

    /** Returns the table entry selected by [id] and [seed], decrypting it with [key] on first use. */
    private fun decrypt(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must fall within 0..23, or the array access
      // throws.
      val index = (id xor seed xor 0xffffba6d.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first stored character picks one of the 256 offsets, and that offset
        // is subtracted from both starting keys.
        val offset = keyOffsets[chars[0].code and 0xff]
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - offset
        // This wraps the key back into 0..255. For example, a low byte of 5 with offset 20 gives
        // -15, which becomes 241.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The 8-bit key is rotated right by 3 and xored with the character just decrypted, so
            // each character depends on the earlier plaintext of the same parity and entries must
            // be decoded from their start. For example, 1 rotates to 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  /**
   * Every log line in this class starts with this name.
   */
  override val name: String = decrypt(1891898613, -1891897232, constructorSeed) + suffix

  /**
   * runConnection writes this property and logConnectionState observes it.
   */
  internal val connected = ObservableProperty()

  /**
   * This exposes the same channel to callers as a plain ByteChannel for reading and writing.
   */
  val byteChannel: ByteChannel = channel

  init {
    // The message is built only when the check fails, and the failure throws
    // IllegalArgumentException.
    require(channel.isOpen) {
      name + decrypt(1891898610, 1891908440, constructorSeed) + this.javaClass.simpleName +
      decrypt(1891898611, -1891897067, constructorSeed)
    }
    // adviseWithPrev passes the previous value as a Maybe, which is empty on the first
    // notification.
    connected.adviseWithPrev(lifetime, ::logConnectionState)
    // The termination timeout comes from TimeoutSettings, and closeOnCancel is handed the job that
    // runs runConnection.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decrypt(1891898608, 1891906220, constructorSeed),
      TimeoutSettings.instance.terminationTimeout().value(),
      ::closeOnCancel,
      Dispatchers.IO
    ) {
      runConnection()
    }
  }

  /**
   * Starts "connection" (finishes connect) and waits as long as the connection is alive.
   * Sets [connected] value accordingly.
   */
  private suspend fun runConnection() {
    // The channel is polled every 10 ms while connecting and every 50 ms while connected.
    val connectCheckInterval = 10.milliseconds
    val connectedCheckInterval = 50.milliseconds
    try {
      SocketLog.logger().debug { name + decrypt(-1145800750, 1145821320, runSeed) }
      try {
        SocketLog.logger().trace { name + decrypt(-1145800739, 1145821474, runSeed) }
        // runInterruptible lets coroutine cancellation interrupt the blocking finishConnect call.
        // Any throwable, cancellation included, is caught below, locks the property and ends the
        // run.
        runInterruptible {
          channel.finishConnect()
        }
      }
      catch (e: Throwable) {
        SocketLog.logger().warn(name + decrypt(-1145800740, 1145805030, runSeed), e)
        connected.tryUpdate(LockedValue(e))
        return
      }
      SocketLog.logger().trace { name + decrypt(-1145800737, 1145800990, runSeed) }

      // finishConnect may return before the connection completes, so this loop waits until the
      // channel is connected or closed. A connect finishing after 35 ms takes about four wakeups.
      while (!channel.isConnected && channel.isOpen) {
        delay(connectCheckInterval)
      }

      // If the channel closed before connecting, the property is locked with an IOException and
      // the run ends.
      if (!channel.isOpen) {
        SocketLog.logger().trace { name + decrypt(-1145800738, -1145822083, runSeed) }
        connected.tryUpdate(LockedValue(IOException(decrypt(-1145800743, 1145806338, runSeed))))
        return
      }

      SocketLog.logger().debug { name + decrypt(-1145800744, 1145812870, runSeed) }
      connected.set(PendingValue)
      SocketLog.logger().debug { name + decrypt(-1145800741, 1145821350, runSeed) }

      try {
        // This loop ends once the channel stops reporting itself connected.
        while (channel.isConnected) {
          delay(connectedCheckInterval)
        }
      }
      catch (e: Throwable) {
        SocketLog.logger().debug { name + decrypt(-1145800763, -1145799469, runSeed) }
        // ErrorValue is set before rethrowing, so observers see the disconnect even when
        // cancellation interrupts the delay. The rethrown exception then reaches the outer
        // handlers below.
        connected.set(ErrorValue)
        throw e
      }

      SocketLog.logger().debug { name + decrypt(-1145800742, 1145805124, runSeed) }
      connected.set(ErrorValue)
      SocketLog.logger().debug { name + decrypt(-1145800764, -1145823937, runSeed) }
    }
    catch (e: CancellationException) {
      SocketLog.logger().debug { name + decrypt(-1145800761, -1145801017, runSeed) }
      throw e
    }
    catch (e: Throwable) {
      // Any other failure is logged with its message and locks the property with the exception.
      SocketLog.logger().warn(name + decrypt(-1145800762, 1145827541, runSeed) + e.message, e)
      connected.tryUpdate(LockedValue(e))
    }
  }

  private fun logConnectionState(maybeOldValue: Maybe<ConnectionCounter>, newValue: ConnectionCounter) {
    // old is null on the first notification, and describeState receives that null.
    val old = maybeOldValue.asNullable
    SocketLog.logger().info(describeState(old, newValue))
  }

  private fun closeOnCancel(job: Job) {
    // The job is cancelled first, then the channel is closed if it is still open, which ends the
    // connect polling loop because it checks isOpen.
    job.cancel()

    if (channel.isOpen) {
      val logger = SocketLog.logger()
      try {
        channel.close()
      }
      catch (t: Throwable) {
        // Cancellation exceptions from close are rethrown, and any other failure is only logged.
        if (t is CancellationException || t is ProcessCanceledException) throw t
        logger.warn(null, t)
      }
    }
  }
}
