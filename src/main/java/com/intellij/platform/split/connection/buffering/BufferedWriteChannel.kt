/*
 * Accepts writes into an in-memory queue and lets one daemon thread push the queued bytes to the
 * wrapped channel in batches, while reads go straight to that channel. Callers of write and the
 * writer thread share two pieces of state: the pendingBuffers queue, which callers fill and the
 * thread drains, and firstError, which the thread sets and callers check. When the lifetime
 * terminates, a pool task waits for the thread, interrupts it and waits again. Write errors close
 * the wrapped channel, and any bytes not yet written are dropped. Log text comes from a cached
 * string table kept in the companion object.
 */
package com.intellij.platform.split.connection.buffering

import com.intellij.platform.split.connection.socket.Connection
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import tlschannel.NeedsWriteException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * T must be both a ByteChannel and a GatheringByteChannel so that one write(Array) call can send a
 * whole batch. The writer thread starts as soon as the object is constructed, and write returns
 * once bytes are queued, not once they are sent.
 */
class BufferedWriteChannel<T>(
  private val lifetime: Lifetime,
  private val channelId: String,
  private val channel: T,
  private val flushTimeout: Duration,
) : Connection, ByteChannel where T : ByteChannel, T : GatheringByteChannel {

  /**
   * Unbounded, so put in write never waits for capacity; it is the only hand-off between caller
   * threads and the writer thread.
   */
  private val pendingBuffers: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Holds a write failure recorded by handleError; once non-null, write rethrows it and both
   * writer loops stop; nothing resets it.
   */
  private val firstError = AtomicReference<Throwable?>()

  /**
   * Prefixes every log line; declared above init because the writer thread reads it as soon as it
   * starts.
   */
  override val name: String = decodeString(-1072676880 - 17444, 1072676880 + 37289, 10890964361186L.toInt()) + channelId

  init {
    // Daemon, so a stuck writer does not keep the JVM alive; it runs until firstError is set, it
    // is interrupted, or an unexpected throwable escapes.
    val writerThread = thread(isDaemon = true, name = decodeString(-1072676880 - 17445, 1072676880 + 42159, 10890964361186L.toInt()) + channelId, priority = Thread.MAX_PRIORITY) {
      val seed = 87811697170094L.toInt()
      val logger = BufferingLog.getLogger()
      logger.debug(decodeString(1090764540 + 45976, -1090764540 - 46472, seed) + channelId +
                   decodeString(1090764540 + 45983, -1090764540 - 32284, seed))
      try {
        // An interrupt that arrives while the thread is blocked in poll or sleep does not reach
        // this check; it surfaces as the InterruptedException caught below.
        while (true) {
          val error = firstError.get()
          if (error != null || Thread.currentThread().isInterrupted) {
            break
          }

          if (logger.isTraceEnabled) logger.trace(name + decodeString(1090764540 + 45982, -1090764540 - 31857, seed))

          // Returns null after 1000 ms with nothing queued; writeBuffers accepts null and simply
          // returns if the queue is still empty, so an idle writer wakes about once per second
          // plus flushTimeout.
          val polledBuffer = pendingBuffers.poll(1000L, TimeUnit.MILLISECONDS)
          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(1090764540 + 45981, 1090764540 + 34623, seed) + pendingBuffers.size)
          }

          // wait a while so that more pending buffers can be collected into one write
          Thread.sleep(flushTimeout.toLong(DurationUnit.MILLISECONDS))
          // The polled buffer is passed first because it was dequeued before the rest; for writes
          // A, B and C, A is polled, B and C arrive during the sleep, and drainTo appends them
          // after A, giving one gathering write of A, B, C in order.
          writeBuffers(polledBuffer)

          // Drains buffers that arrived while the last batch was being written, without sleeping
          // again, until the queue is empty or an error has been recorded.
          while (!pendingBuffers.isEmpty()) {
            val error = firstError.get()
            if (error != null) {
              break
            }

            writeBuffers() // no wait, only drain
          }
        }
      }
      catch (e: InterruptedException) {
        // This is the normal stop path started by scheduleThreadStop, so it is logged only at
        // debug level.
        if (logger.isDebugEnabled) logger.debug(name + decodeString(1090764540 + 45980, 1090764540 + 27788, seed), null)
      }
      catch (t: Throwable) {
        // Reached only by throwables that escape writeBuffers' own handlers, for example one
        // thrown while closing the channel; it ends the thread.
        logger.error(name + decodeString(1090764540 + 45987, -1090764540 - 43762, seed) + t.message, t)
      }

      // Both catch blocks fall through, so this exit message is logged on every way the thread
      // ends.
      if (logger.isDebugEnabled) logger.debug(name + decodeString(1090764540 + 45986, 1090764540 + 47585, seed), null)
    }

    // Registers the stop only if the lifetime is still alive; the joins run on a pool thread, so
    // termination itself does not wait on them.
    lifetime.onTerminationIfAlive {
      scheduleThreadStop(writerThread)
    }
  }

  /**
   * Reports only the wrapped channel's state, not whether the writer thread is still running.
   */
  override fun isOpen(): Boolean {
    return channel.isOpen
  }

  /**
   * Closes only the wrapped channel; queued buffers are neither flushed nor cleared, and the
   * writer thread keeps running until it is stopped.
   */
  override fun close() {
    val logger = BufferingLog.getLogger()
    if (logger.isTraceEnabled) logger.trace(name + decodeString(-22544040 + 1084, -22544040 + 6561, 18202048864703L.toInt()))
    channel.close()
  }

  /**
   * Reads bypass the queue entirely.
   */
  override fun read(dst: ByteBuffer): Int {
    return channel.read(dst)
  }

  /**
   * The checks run in a fixed order: closed channel or dead lifetime throws
   * ClosedChannelException; then a recorded writer error is rethrown; then an empty src returns 0
   * without queuing anything. Otherwise the remaining byte count is returned at once. For example,
   * position 10 and limit 50 returns 40 even if the later channel write fails.
   */
  override fun write(src: ByteBuffer): Int {
    val seed = 30625446022411L.toInt()
    val logger = BufferingLog.getLogger()

    if (!isOpen() || lifetime.isNotAlive) {
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(-1965787860 + 29699, -1965787860 + 17817, seed) + isOpen() +
                     decodeString(-1965787860 + 29696, 1965787860 - 27153, seed) + lifetime.isAlive)
      }
      throw ClosedChannelException()
    }

    // This failure comes from an earlier batch on the writer thread, so callers learn of it only
    // on a later write; the same instance is thrown on every call.
    val error = firstError.get()
    if (error != null) {
      if (logger.isTraceEnabled) logger.trace(name + decodeString(-1965787860 + 29697, -1965787860 + 15528, seed))
      throw error
    }

    val size = src.remaining()
    if (size <= 0) return 0

    // Queues a new heap buffer wrapping the array returned by copyRemaining, not src itself.
    pendingBuffers.put(ByteBuffer.wrap(src.copyRemaining()))

    if (logger.isTraceEnabled) {
      logger.trace(name + decodeString(-1965787860 + 29694, -1965787860 + 16700, seed) + size +
                   decodeString(-1965787860 + 29695, 1965787860 - 8527, seed))
    }
    return size
  }

  /**
   * Sends the optional first buffer plus everything queued at the moment of drainTo, repeating
   * gathering writes until no buffer has bytes left. Any failure is passed to the handlers, and
   * the batch is dropped.
   */
  private fun writeBuffers(firstElement: ByteBuffer? = null) {
    val seed = 21669794174434L.toInt()
    val readyBuffers = mutableListOf<ByteBuffer>()
    if (firstElement != null) {
      readyBuffers.add(firstElement)
    }

    pendingBuffers.drainTo(readyBuffers)
    // Happens when poll timed out and nothing was queued meanwhile.
    if (readyBuffers.isEmpty()) return

    try {
      // The array holds the same buffer objects as the list, so the positions that channel.write
      // advances are what the any() check below sees.
      val buffers: Array<ByteBuffer?> = readyBuffers.toTypedArray()

      val logger = BufferingLog.getLogger()
      if (logger.isTraceEnabled) {
        val totalRemaining = readyBuffers.sumOf { it.remaining() }
        logger.trace(name + decodeString(1684118430 + 54819, 1684118430 + 37845, seed) + totalRemaining +
                     decodeString(1684118430 + 54818, -1684118430 - 30744, seed))
      }
      // One gathering write may take only part of the batch; buffers already drained contribute
      // nothing on the next pass.
      while (readyBuffers.any { it.hasRemaining() }) {
        channel.write(buffers)
      }
    }
    catch (e: ClosedByInterruptException) {
      // These four exception types skip handleError, so they never set firstError; but
      // handleWriteError still closes the channel, so later write calls fail with
      // ClosedChannelException.
      handleWriteError(e, readyBuffers)
    }
    catch (e: InterruptedException) {
      handleWriteError(e, readyBuffers)
    }
    catch (e: ClosedChannelException) {
      handleWriteError(e, readyBuffers)
    }
    catch (e: NeedsWriteException) {
      handleWriteError(e, readyBuffers)
    }
    catch (t: Throwable) {
      // Only exceptions outside the listed types may be recorded as firstError, which stops the
      // writer loops.
      handleError(t)
      handleWriteError(t, readyBuffers)
    }
  }

  /**
   * Up to about one second in total: 500 ms for the thread to finish what it is doing, then an
   * interrupt to break its poll or sleep, then another 500 ms. A warning follows if the thread is
   * still alive.
   */
  private fun scheduleThreadStop(flushThread: Thread) {
    val logger = BufferingLog.getLogger()
    if (logger.isTraceEnabled) logger.trace(name + decodeString(-1939573860 - 60241, -1939573860 - 31278, 85639708257398L.toInt()))
    AppExecutorUtil.getAppExecutorService().execute {
      val seed = 9862489828337L.toInt()
      val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        flushThread.join(500)
        flushThread.interrupt()
        flushThread.join(500)
        if (flushThread.isAlive) {
          BufferingLog.getLogger().warn(name + decodeString(1244902860 + 6646, -1244902860 - 7119, seed))
        }
      }
      catch (e: Throwable) {
        // The class name is included because the message may be null.
        val errorSource: String = e::class.java.name + " " + e.message
        errorLogger.error(decodeString(1244902860 + 6647, -1244902860 - 14651, seed) + errorSource, e)
      }
    }
  }

  /**
   * @param[t] An exception thrown during writing
   * @param[buffers] is a list of buffers which were being written right before the error happened,
   * which supposedly failed to write completely.
   */
  private fun handleWriteError(t: Throwable, buffers: List<ByteBuffer>) {
    // The buffers list is local to writeBuffers, so any bytes it still holds are lost: they are
    // logged here and never requeued.
    val seed = 32203648570235L.toInt()
    val logger = BufferingLog.getLogger()
    logger.warn(name + decodeString(-16252680 + 46671, -16252680 + 48823, seed), t)

    val hasRemaining = buffers.any { it.hasRemaining() }
    if (hasRemaining) {
      logger.warn(name + decodeString(-16252680 + 46668, 16252680 - 65014, seed))
    }

    // Skips close when the channel is already closed, as after a ClosedChannelException.
    if (!isOpen()) {
      return
    }

    logger.info(name + decodeString(-16252680 + 46669, 16252680 - 39897, seed))
    close()
  }

  /**
   * @param[t] An exception thrown during writing
   */
  private fun handleError(t: Throwable) {
    // Decides whether a failure stops the writer: the message is checked case-insensitively for
    // one table entry, and a null message counts as no match.
    val seed = 134410981350744L.toInt()
    val logger = BufferingLog.getLogger()
    val matchesMessage = t.message?.contains(decodeString(-20184780 + 14381, 20184780 - 8069, seed), ignoreCase = true) == true

    if (!matchesMessage) {
      logger.warn(name + decodeString(-20184780 + 14383, 20184780 - 27406, seed), t)
      // A non-matching failure is recorded, which makes write rethrow it and the writer loops
      // exit.
      firstError.set(t)
    }
    else {
      // A matching failure is only logged with the open state and is not recorded, so the writer
      // keeps running.
      logger.warn(name + decodeString(-20184780 + 14380, -20184780 + 8841, seed) + isOpen())
    }
  }

  /**
   * Two 32-slot arrays: encodedStrings is filled once when the class is initialized,
   * decodedStrings lazily on first use of each slot.
   */
  private companion object {
    private val encodedStrings = arrayOfNulls<String>(32)
    private val decodedStrings = arrayOfNulls<String>(32)

    // unpacks the string table from its length-prefixed chunks
    init {
      // Reads two data strings split into chunks. The first string is one 8-character chunk; in
      // the second, the first chunk is 55 characters ('7'.code) and every later chunk is preceded
      // by one character holding its length. Each chunk goes into the next slot, so the data must
      // yield at most 32 chunks.
      var count = 0
      var data = "dO\u0023E\u001c\u002a\u007fd"
      var length = data.length
      var chunkLength = 8
      var mask = 127
      var position = -1
      var secondBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // The per-character value cycles with period 7 and restarts at index 0 for each chunk.
          val shift = when (index % 7) {
            0 -> 54
            1 -> 29
            2 -> 113
            3 -> 23
            4 -> 78
            5 -> 120
            else -> 45
          }
          // Each character is XORed with the block's mask combined with that cycling value; the
          // mask changes from 127 to 88 for the second string.
          chars[index] = (chars[index].code xor (mask xor shift)).toChar()
          index++
        } while (index < chars.size)
        encodedStrings[count++] = String(chars).intern()
        // Moves to the length character; the position++ at the top of the loop then skips past it.
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // Stops once the second string is consumed.
        if (secondBlock) break
        data = "Ch\u0004b\u003b\u000dXCh\u0004b\u003b\u000dXCh\u0004b\u003b\u000dXCh\u0004b\u003b\u000dXCh\u0004b\u003b\u000dXCh\u0004b\u003b\u000dXCh\u0004b\u003b\u000dXCh\u0004b\u003b\u000d\u0001C\u0015v\u00bdF\u00ed4\u00ac\u009d\u00a7\u00c6\u008a\u00eb\u002a\u0095Ky\u00c8\u00c0\u00dd\u00ed\u00bd\u00ee\u001cf\u0098DIt8\u00955\u00c7\u00d8\u00cb\u0060\u0091\u0002\u00f9\u00e1\u00d0\u00f8\u00ef\u0019\u00ae\u00df\u00c4\u00ef7\u00ef\u00a7\u00ae\u0001C\u0010\u008a\u009f\u00fdt\u001e\u00ac\u0007\u00dc\u0088\u0097\u00ba\u00af\u0095a\u001e\u0008\u0001C\u0001C\u0015J\u008b\u00e8\u00f7\u000d\u00fb\u00c1\u00b7\u005eD\u00dc\u00f3s\u001f\u00ed\u00ce\u000d\u00d9\u0082\u0001d\u0012NT\u00e8 \u00a9\u00ec\u005cW\u00f7\u002f\u00f9\u007e\u00be\u005c\u002aA\u0023\u0026\u0022\u00eag\u00fcj\u008fH\u0091\u00c1T\u008a\u009d\u002a\u005b\u0028\u00a9\u00ac\u00e8\u00bd\u00a6\u0097\u003e\u009c\u00072\u00c4Tp\u00b8\u008dc\u0003\u007b\u001b\u0087\u0009\u008b\u0092\u0099\u00e4\u003a\u00fb\u005c\u00aa\u0089\u0006m\u001e\u0014\u007e\u0082\u008f\u0009z\u002f\u00fd\u00f2\u00c4\u00ba\u00bb\u001e\u001f\u0006\u005e\u0006r\u007dN\u00ef\u0017\u002d\u0096\u0011G\u009b\u00d3\u00d3\u0000\u00b2gM\u0089\u0090\u00ceY\u00ba\u0026\u00f8\u00bb\u005e\u00c0\u00fc\u005e\u000d\u002f\u008bWf\u0091\u0024\u005fAE\u000fn\u00f3\u0081\u0029\u0028\u00b9\u00aa\u00a0\u0081\u003d\u002c\u009c\u0026\u00ca\u00ec\u00b2\u00ee\u00fd\u00dd\u0015\u00b4\u00e9\u00b9S\u00cb\u00d70\u0093\u00b7\u00b1w\u00b1\u001bIn\u000e\u00b5j\u00f3\u008b\u008e\u0000\u009a\u00a5\u002a\u0022\u0004\u00c0\u002c\u009f\u0024\u00d1\u0040s\u0060b\u00a7\u00116\u00b6j\u00f2\u00409y\u00d7W\u0018\u00e8\u00ac\u00acV\u0014\u005c2\u00cc\u00f4\u00c5\u00fe\u003f\u000b\u00cb\u005d\u00dc\u001bO\u00c2\u00b7\u00e1P\u00d6\u00cc\u002d\u005f\u005fN\u0017A\u00c2\u00d4s\u00867\u00b4N\u000cR\u000b\u00cc\u00fb8\u0013\u008f\u0082\u007c\u00d3\u0082N\u002e\u000eS\u00fcdW\u00a1\u0095\u0093\u000e\u003b\u00ecL\u00934\u00ef\u00d6\u0087\u00c2\u0097\u000c\u00b5\u0091\u0004\u0025\u00fbL\u0012O\u00ff\u00b6K\u00ab\u0012\u00ef\u00d6\u00cdu\u00ab\u00ef\u002b\u00df\u00c2\u0097\u00bf\u009c\u0093I\u0096\u0089\u00eet\u0008\u008a\u0024\u00e5\u001f\u0007\u0013\u000e\u0096\u001c\u000a\u00ab\u00e0b\u0016\u00a8\u00e1\u005cT\u0082\u0026\u00bb\u00af\u008c\u00dej\u0092\u0060\u00e7\u00e6\u00c8\u005f\u00a3G\u002e\u0014\u00d4\u008f\u001fg\u0091C\u00c7\u00b5\u00b5\u00849\u00b3\u001a\u00d0\u0060\u007eq\u0023\u00e6\u0003\u00d2\u0002\u00dbJ\u00dez\u0085\u00b4\u00f2\u001en\u0014\u00b6\u00bc\u001a\u001a\u0099\u00f1\u0024El\u0097\u000eQiE\u001e\u003c\u00d9\u0080Q\u00be\u00fd\u0022\u00feH\u00fc\u00ae\u00d4\u00297\u0017N6\u007b\u00d1\u0014\u00d2\u00bd\u00d9\u0014\u0093\u00edA\u00292\u0022\u0023\u00e5\u0040\u00ae\u00e0\u00e7\u0085\u00df\u0017\u00d3j\u00c8Zb\u00a3s\u00f7\u00cdV\u00d6\u00f9N\u0025\u00ce\u00c1p\u001b\u0010z\u0099\u005d\u00d9\u0023\u00f8\u00d5\u00ad\u00ad\u00ce\u005d\u00e6\u0028\u007f\u00ad\u0080\u0086\u0084\u00ca\u0097\u003e\u005b\u00ac\u003c\u00da\u007b\u00e6\u0026\u00b1sw\u002d\u00fb\u00d8\u00de\u009b\u00eb\u000d\u00237\u001e\u00dc\u00c3\u0098\u00be\u0001\u009b\u007e\u0085o\u008e\u00fb\u00b2\u00c4kP\u008f\u00b8\u00e6l4\u00b2\u0005\u00f5\u0008\u00d12\u00ae\u005c\u00c8\u00a8"
        length = data.length
        chunkLength = '7'.code
        position = -1
        mask = 88
        secondBlock = true
      }
    }

    // resolves an entry of the string table, caching the result
    fun decodeString(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept, and they must land in 0..31 or the array access fails; the
      // same id gives a different slot under a different seed.
      val slot = (id xor seed xor 0x242d) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // A fixed 256-entry lookup keyed by the low byte of the entry's first character supplies
        // an offset that is subtracted from both key bytes.
        val offset = when (chars[0].code and 0xff) {
          0 -> 177; 1 -> 16; 2 -> 2; 3 -> 107; 4 -> 70; 5 -> 53; 6 -> 194; 7 -> 29
          8 -> 19; 9 -> 108; 10 -> 33; 11 -> 56; 12 -> 240; 13 -> 175; 14 -> 52; 15 -> 78
          16 -> 213; 17 -> 113; 18 -> 51; 19 -> 109; 20 -> 93; 21 -> 76; 22 -> 119; 23 -> 30
          24 -> 1; 25 -> 176; 26 -> 174; 27 -> 218; 28 -> 17; 29 -> 85; 30 -> 237; 31 -> 60
          32 -> 188; 33 -> 71; 34 -> 241; 35 -> 15; 36 -> 202; 37 -> 159; 38 -> 91; 39 -> 47
          40 -> 226; 41 -> 163; 42 -> 157; 43 -> 179; 44 -> 160; 45 -> 186; 46 -> 243; 47 -> 18
          48 -> 152; 49 -> 212; 50 -> 139; 51 -> 22; 52 -> 238; 53 -> 79; 54 -> 140; 55 -> 190
          56 -> 45; 57 -> 215; 58 -> 207; 59 -> 12; 60 -> 164; 61 -> 102; 62 -> 11; 63 -> 206
          64 -> 87; 65 -> 115; 66 -> 103; 67 -> 181; 68 -> 193; 69 -> 69; 70 -> 3; 71 -> 104
          72 -> 125; 73 -> 166; 74 -> 227; 75 -> 37; 76 -> 49; 77 -> 5; 78 -> 187; 79 -> 31
          80 -> 7; 81 -> 155; 82 -> 63; 83 -> 43; 84 -> 42; 85 -> 36; 86 -> 46; 87 -> 26
          88 -> 90; 89 -> 62; 90 -> 57; 91 -> 201; 92 -> 89; 93 -> 185; 94 -> 101; 95 -> 8
          96 -> 81; 97 -> 170; 98 -> 105; 99 -> 147; 100 -> 249; 101 -> 223; 102 -> 44; 103 -> 198
          104 -> 250; 105 -> 35; 106 -> 10; 107 -> 48; 108 -> 203; 109 -> 173; 110 -> 253; 111 -> 148
          112 -> 254; 113 -> 221; 114 -> 205; 115 -> 225; 116 -> 210; 117 -> 165; 118 -> 211; 119 -> 6
          120 -> 75; 121 -> 54; 122 -> 158; 123 -> 129; 124 -> 112; 125 -> 83; 126 -> 153; 127 -> 65
          128 -> 128; 129 -> 252; 130 -> 21; 131 -> 25; 132 -> 59; 133 -> 169; 134 -> 134; 135 -> 94
          136 -> 171; 137 -> 131; 138 -> 98; 139 -> 86; 140 -> 183; 141 -> 23; 142 -> 154; 143 -> 232
          144 -> 234; 145 -> 199; 146 -> 41; 147 -> 191; 148 -> 100; 149 -> 248; 150 -> 222; 151 -> 74
          152 -> 156; 153 -> 244; 154 -> 50; 155 -> 217; 156 -> 121; 157 -> 58; 158 -> 180; 159 -> 195
          160 -> 4; 161 -> 39; 162 -> 245; 163 -> 9; 164 -> 110; 165 -> 88; 166 -> 142; 167 -> 145
          168 -> 106; 169 -> 117; 170 -> 209; 171 -> 233; 172 -> 146; 173 -> 27; 174 -> 242; 175 -> 178
          176 -> 120; 177 -> 196; 178 -> 20; 179 -> 28; 180 -> 144; 181 -> 34; 182 -> 230; 183 -> 55
          184 -> 77; 185 -> 141; 186 -> 133; 187 -> 96; 188 -> 189; 189 -> 214; 190 -> 151; 191 -> 24
          192 -> 67; 193 -> 220; 194 -> 150; 195 -> 231; 196 -> 161; 197 -> 124; 198 -> 182; 199 -> 224
          200 -> 229; 201 -> 167; 202 -> 246; 203 -> 84; 204 -> 0; 205 -> 200; 206 -> 135; 207 -> 251
          208 -> 149; 209 -> 208; 210 -> 137; 211 -> 118; 212 -> 239; 213 -> 73; 214 -> 126; 215 -> 116
          216 -> 114; 217 -> 127; 218 -> 192; 219 -> 235; 220 -> 143; 221 -> 216; 222 -> 97; 223 -> 38
          224 -> 13; 225 -> 61; 226 -> 184; 227 -> 95; 228 -> 130; 229 -> 132; 230 -> 64; 231 -> 197
          232 -> 92; 233 -> 82; 234 -> 66; 235 -> 228; 236 -> 219; 237 -> 236; 238 -> 172; 239 -> 99
          240 -> 32; 241 -> 80; 242 -> 122; 243 -> 136; 244 -> 14; 245 -> 168; 246 -> 111; 247 -> 123
          248 -> 247; 249 -> 204; 250 -> 255; 251 -> 40; 252 -> 162; 253 -> 68; 254 -> 138
          else -> 72
        }
        // The two key bytes come from key xor seed, each minus the offset and wrapped into 0..255.
        // For example, a low byte of 16 with offset 20 gives -4, then 252.
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each character, its key is
        // rotated right by 3 bits within 8 bits and XORed with the character just produced, so
        // every output character depends on all earlier ones of the same parity.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Cached per slot, so only the key and seed of the first call for a slot affect the
        // result; later calls return the cached string.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
