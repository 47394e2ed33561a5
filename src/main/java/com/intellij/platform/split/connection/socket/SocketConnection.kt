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

    private val encryptedStrings: Array<String?> = decodeStringTable()
    private val decryptedStrings = arrayOfNulls<String>(24)

    /** Builds the encrypted string table from its two packed blobs. */
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(24)
      val count = unpackBlob("", 8, 39, table, 0)
      unpackBlob("", 7, 15, table, count)
      return table
    }

    /**
     * Splits [blob] into chunks, each preceded by its length (the first length is [firstLength]),
     * unmasks every chunk and stores it into [table] starting at [start]. Returns the next free index.
     */
    private fun unpackBlob(blob: String, firstLength: Int, mask: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        var i = 0
        do {
          chars[i] = (chars[i].code xor (mask xor blobMasks[i % 7])).toChar()
          i++
        } while (i < chars.size)
        table[count++] = String(chars).intern()
        position += length
        if (position >= blob.length) return count
        length = blob[position].code
      }
    }

    /** Returns the table entry selected by [id] and [seed], decrypting it with [key] on first use. */
    private fun decrypt(id: Int, key: Int, seed: Int): String {
      val index = (id xor seed xor 0xffffba6d.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val offset = keyOffsets[chars[0].code and 0xff]
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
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
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  override val name: String = decrypt(1891898613, -1891897232, constructorSeed) + suffix

  internal val connected = ObservableProperty()

  val byteChannel: ByteChannel = channel

  init {
    require(channel.isOpen) {
      name + decrypt(1891898610, 1891908440, constructorSeed) + this.javaClass.simpleName +
      decrypt(1891898611, -1891897067, constructorSeed)
    }
    connected.adviseWithPrev(lifetime, ::logConnectionState)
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
    val connectCheckInterval = 10.milliseconds
    val connectedCheckInterval = 50.milliseconds
    try {
      SocketLog.logger().debug { name + decrypt(-1145800750, 1145821320, runSeed) }
      try {
        SocketLog.logger().trace { name + decrypt(-1145800739, 1145821474, runSeed) }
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

      while (!channel.isConnected && channel.isOpen) {
        delay(connectCheckInterval)
      }

      if (!channel.isOpen) {
        SocketLog.logger().trace { name + decrypt(-1145800738, -1145822083, runSeed) }
        connected.tryUpdate(LockedValue(IOException(decrypt(-1145800743, 1145806338, runSeed))))
        return
      }

      SocketLog.logger().debug { name + decrypt(-1145800744, 1145812870, runSeed) }
      connected.set(PendingValue)
      SocketLog.logger().debug { name + decrypt(-1145800741, 1145821350, runSeed) }

      try {
        while (channel.isConnected) {
          delay(connectedCheckInterval)
        }
      }
      catch (e: Throwable) {
        SocketLog.logger().debug { name + decrypt(-1145800763, -1145799469, runSeed) }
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
      SocketLog.logger().warn(name + decrypt(-1145800762, 1145827541, runSeed) + e.message, e)
      connected.tryUpdate(LockedValue(e))
    }
  }

  private fun logConnectionState(maybeOldValue: Maybe<ConnectionCounter>, newValue: ConnectionCounter) {
    val old = maybeOldValue.asNullable
    SocketLog.logger().info(describeState(old, newValue))
  }

  private fun closeOnCancel(job: Job) {
    job.cancel()

    if (channel.isOpen) {
      val logger = SocketLog.logger()
      try {
        channel.close()
      }
      catch (t: Throwable) {
        if (t is CancellationException || t is ProcessCanceledException) throw t
        logger.warn(null, t)
      }
    }
  }
}
