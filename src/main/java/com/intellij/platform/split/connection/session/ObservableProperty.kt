/*
 * Holds one connection-state value behind a reentrant lock and publishes each stored change
 * through an rd Signal, which is also exposed as a Flow. Every write goes through assign, which
 * applies a transition table. From ConnectionStatus or PendingValue, any different value other
 * than ConnectionStatus is stored. LockedValue, ChangingValue and ErrorValue either drop later
 * values or throw. The setter and tryUpdate hold the lock only to check and store, and fire the
 * signal after releasing it; reset is the only path back to ConnectionStatus and notifies no one.
 */
package com.intellij.platform.split.connection.session

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ObservableProperty : IProperty<ConnectionCounter>, IPropertyViewWithFlow<ConnectionCounter> {
  private val lock = ReentrantLock()
  /**
   * Changed only by assign and reset, both under lock; the getter reads it without locking.
   */
  private var current: ConnectionCounter = ConnectionStatus
  private val changeSignal = Signal<ConnectionCounter>()

  override var value: ConnectionCounter
    get() = current
    set(newValue) {
      // assign returns false for an equal or ignored value, so nothing fires; it throws for a
      // forbidden transition.
      if (assign(newValue)) {
        // Runs after assign has released the lock, so listeners run unlocked unless the caller
        // itself holds getLock().
        changeSignal.fire(newValue)
      }
    }

  override fun set(value: ConnectionCounter) {
    this.value = value
  }

  /**
   * Stores newValue only while the state is ConnectionStatus or PendingValue, the same test as
   * isActive. The check and assign share one lock hold, which assign reenters, so no other writer
   * can get in between. For example, with ErrorValue stored, tryUpdate(LockedValue) returns false
   * where the setter would throw.
   */
  fun tryUpdate(newValue: ConnectionCounter): Boolean {
    val result = lock.withLock {
      if (value == ConnectionStatus || value == PendingValue) {
        assign(newValue)
      }
      else {
        false
      }
    }
    if (result) {
      changeSignal.fire(newValue)
    }
    return result
  }

  /**
   * block runs only if the value was stored, after listeners were already notified, and without
   * the lock held.
   */
  fun setAndRun(newValue: ConnectionCounter, block: () -> Unit) {
    if (tryUpdate(newValue)) {
      block()
    }
  }

  override fun asFlow(): Flow<ConnectionCounter> = ValueFlow(this)

  /**
   * Returns true only when current was replaced. The equality test comes first, so setting the
   * current value again never throws. A new ConnectionStatus throws in every other case.
   */
  private fun assign(newValue: ConnectionCounter): Boolean {
    // The long literal is truncated to its low 32 bits and shared by every lookup call here.
    val key = 113777942983023L.toInt()
    lock.withLock {
      if (current == newValue) {
        return false
      }
      else if (newValue == ConnectionStatus) {
        // error throws IllegalStateException; the message is built from two table strings around
        // the current value.
        error(lookup(-35651040 - 26718, 35651040 + 8529, key) + current + lookup(-35651040 - 26715, -35651040 - 5805, key))
      }
      else {
        val value = current
        // From LockedValue, another LockedValue or an ErrorValue is dropped, while ChangingValue
        // and PendingValue throw.
        if (value is LockedValue) {
          when (newValue) {
            is ConnectionStatus -> error(lookup(-35651040 - 26716, -35651040 - 23951, key))
            is LockedValue, is ErrorValue -> return false
            is ChangingValue -> error(lookup(-35651040 - 26713, 35651040 + 31141, key) + value + lookup(-35651040 - 26714, -35651040 - 5960, key) + newValue)
            is PendingValue -> error(lookup(-35651040 - 26711, 35651040 + 18275, key) + value + lookup(-35651040 - 26712, -35651040 - 5553, key) + newValue)
          }
        }
        else if (value is ChangingValue) {
          // From ChangingValue, another ChangingValue or an ErrorValue is dropped, while
          // LockedValue and PendingValue throw.
          when (newValue) {
            is ConnectionStatus -> error(lookup(-35651040 - 26709, 35651040 + 30861, key))
            is LockedValue, is PendingValue -> error(lookup(-35651040 - 26711, 35651040 + 18275, key) + value + lookup(-35651040 - 26712, -35651040 - 5553, key) + newValue)
            is ErrorValue, is ChangingValue -> return false
          }
        }
        else if (value is ErrorValue) {
          // ErrorValue is final: another ErrorValue is dropped and anything else throws.
          when (newValue) {
            is ConnectionStatus -> error(lookup(-35651040 - 26709, 35651040 + 30861, key))
            is LockedValue, is PendingValue, is ChangingValue -> error(lookup(-35651040 - 26711, 35651040 + 18275, key) + value + lookup(-35651040 - 26712, -35651040 - 5553, key) + newValue)
            is ErrorValue -> return false
          }
        }
        // Reached when current is none of the three kinds above, e.g. ConnectionStatus to
        // PendingValue, or PendingValue to LockedValue.
        current = newValue
        return true
      }
    }
  }

  override fun advise(lifetime: Lifetime, handler: (ConnectionCounter) -> Unit) {
    // A terminated lifetime gets neither the initial value nor a subscription.
    if (!lifetime.isAlive) return

    // Holding the lock across the first call and the subscription keeps assign from storing a
    // value between them; the first handler call therefore runs locked.
    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  override val change: ISource<ConnectionCounter> = changeSignal

  /**
   * Lets callers group several operations under one lock hold; it is reentrant, so calling the
   * setter while holding it works, but the signal then fires locked.
   */
  fun getLock(): ReentrantLock {
    return this.lock
  }

  /**
   * Bypasses assign, which forbids returning to ConnectionStatus, and fires nothing, so
   * subscribers still see the last value.
   */
  fun reset() {
    lock.withLock {
      current = ConnectionStatus
    }
  }

  companion object {
    /** Whether the connection has not finished yet: it is initial or connected. */
    fun isActive(property: ObservableProperty): Boolean = property.value.let { it == ConnectionStatus || it == PendingValue }

    /**
     * PendingValue only; ConnectionStatus is active but not connected.
     */
    fun isConnected(property: ObservableProperty): Boolean = property.value == PendingValue

    // Encoded message table and its lazily decoded counterpart
    private val encoded: Array<String?>
    /**
     * decoded[i] caches the text for encoded[i] and is filled on that slot's first lookup.
     */
    private val decoded: Array<String?>

    init {
      // The two blobs must yield at most 13 chunks in total, or unpack overruns the array.
      val table = arrayOfNulls<String>(13)
      // unpack returns the next free slot, so the second blob's chunks follow the first's, each
      // blob with its own key.
      val count = unpack("EYX\u0027\u002daoE", 92, table, 0)
      unpack("\u001f\u0003\u0002\u007dw\u003b5\u001f\u0001\u001f\u0029\u009b5\u005f\u0010\u0098\u00c9\u00e2T\u003aH2\u00f3\u0017\u000b\u003d\u003e\u0085\u0088\u00f9A\u00f3\u009d\u00f3\u0090\u00c6z\u00e9\u0087\u00e5\u00b0G\u00d3\u002b\u00e8\u001e7A\u00d9x\u00d5\u00b1\u001eUU\u00casy7\u00c6F\u0089\u002f\u008c\u0080\u002b\u0009\u007b\u00d6\u00c7t\u000c\u00245\u00bfb\u00e5\u0092\u00db\u00bbul\u00aa5\u0097r\u00de\u00f8\u00a8\u00d4\u00e4\u00e2\u00f0z\u0027\u0099\u0011\u00fb\u00d6y\u00f6y\u0040\u0012\u00de\u005b\u007dI\u005bz\u00b1\u00dc\u007b\u00d0\u0093\u00a5o\u007f\u00f5\u00c5x\u0081\u00adU\u00dd\u00b3f\u008c\u0088\u009f\u0086\u0082\u0011\u00f0s\u00f9\u00d3 \u00e5x\u00d9\u001e\u0002w\u00f4s1K\u00dd\u00dd\u008d\u002e\u00ea\u0040v\u00a4\u00be\u0000m\u00ad\u0084\u00f7\u0040\u008252\u00c5\u00d5\u00d7\u00c6\u0004\u00ca\u003f\u002a\u00da\u001a\u00912M\u0011\u00c2\u001a\u008e\u00d7g\u00c3\u0005I\u0094\u00a0\u00c8u\u001e0V\u00dc2\u00c4\u003d4c\u009b\u00041\u001a\u0004\u000c\u0022\u00d9b\u0017\u00fa\u0091\u0094\u00c3\u00ea\u0014\u007c\u00ab\u00b8\u00dcX\u00bcm\u0024\u00cewZ\u00f8\u001bx\u0027Mv\u002e\u00b5X\u00092\u00c8w\u002d", 6, table, count)
      encoded = table
      decoded = arrayOfNulls(13)
    }

    // Splits a blob into length-prefixed chunks (the first one is 8 chars long) and decodes each of them
    private fun unpack(blob: String, key: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var length = 8
      // The first chunk is 8 chars with no prefix; each later chunk is preceded by one char whose
      // code is its length. position starts at -1 because it is incremented before every read,
      // which steps over the length char. E.g. an 8-char head, then a char of code 3 and three
      // more chars, stores two chunks.
      var position = -1
      while (true) {
        position++
        into[count++] = decodeChunk(blob.substring(position, position + length), key)
        position += length
        // A length char pointing past the end makes the next substring throw.
        if (position >= blob.length) return count
        length = blob[position].code
      }
    }

    private fun decodeChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      // The do-while reads chars[0] before any size check, so the chunk must be non-empty.
      do {
        val mask = when (index % 7) {
          0 -> 52
          1 -> 40
          2 -> 41
          3 -> 86
          4 -> 92
          5 -> 16
          else -> 30
        }
        // The mask repeats every 7 positions; XOR undoes itself, so decoding twice with one key
        // restores the input.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    private fun lookup(slot: Int, shift: Int, key: Int): String {
      // Only the low 16 bits are kept; the result must fall in 0..12.
      val index = (slot xor key xor 0x68ae) and 0xffff
      if (decoded[index] == null) {
        val chars = encoded[index]!!.toCharArray()
        // The first char's low byte selects, from a fixed 256-entry table, an offset that seeds
        // both streams below.
        val offset = when (chars[0].code and 0xff) {
          0 -> 163; 1 -> 97; 2 -> 242; 3 -> 221; 4 -> 166; 5 -> 153; 6 -> 176; 7 -> 175
          8 -> 195; 9 -> 106; 10 -> 82; 11 -> 62; 12 -> 125; 13 -> 37; 14 -> 79; 15 -> 109
          16 -> 100; 17 -> 167; 18 -> 234; 19 -> 131; 20 -> 53; 21 -> 65; 22 -> 180; 23 -> 144
          24 -> 45; 25 -> 215; 26 -> 147; 27 -> 233; 28 -> 69; 29 -> 88; 30 -> 201; 31 -> 101
          32 -> 85; 33 -> 208; 34 -> 146; 35 -> 112; 36 -> 17; 37 -> 81; 38 -> 49; 39 -> 9
          40 -> 222; 41 -> 219; 42 -> 209; 43 -> 171; 44 -> 156; 45 -> 74; 46 -> 151; 47 -> 137
          48 -> 228; 49 -> 67; 50 -> 138; 51 -> 95; 52 -> 140; 53 -> 245; 54 -> 149; 55 -> 161
          56 -> 19; 57 -> 143; 58 -> 54; 59 -> 104; 60 -> 253; 61 -> 183; 62 -> 25; 63 -> 15
          64 -> 165; 65 -> 38; 66 -> 92; 67 -> 218; 68 -> 174; 69 -> 231; 70 -> 39; 71 -> 41
          72 -> 107; 73 -> 194; 74 -> 210; 75 -> 126; 76 -> 123; 77 -> 239; 78 -> 83; 79 -> 173
          80 -> 31; 81 -> 132; 82 -> 235; 83 -> 164; 84 -> 172; 85 -> 75; 86 -> 111; 87 -> 94
          88 -> 158; 89 -> 189; 90 -> 4; 91 -> 227; 92 -> 115; 93 -> 42; 94 -> 136; 95 -> 6
          96 -> 232; 97 -> 202; 98 -> 22; 99 -> 44; 100 -> 216; 101 -> 160; 102 -> 142; 103 -> 191
          104 -> 56; 105 -> 186; 106 -> 179; 107 -> 8; 108 -> 73; 109 -> 139; 110 -> 157; 111 -> 21
          112 -> 11; 113 -> 29; 114 -> 203; 115 -> 1; 116 -> 5; 117 -> 119; 118 -> 55; 119 -> 187
          120 -> 198; 121 -> 3; 122 -> 35; 123 -> 190; 124 -> 103; 125 -> 199; 126 -> 207; 127 -> 0
          128 -> 16; 129 -> 159; 130 -> 169; 131 -> 197; 132 -> 150; 133 -> 26; 134 -> 212; 135 -> 178
          136 -> 237; 137 -> 60; 138 -> 86; 139 -> 251; 140 -> 254; 141 -> 7; 142 -> 50; 143 -> 185
          144 -> 130; 145 -> 220; 146 -> 36; 147 -> 205; 148 -> 99; 149 -> 46; 150 -> 12; 151 -> 145
          152 -> 30; 153 -> 47; 154 -> 247; 155 -> 84; 156 -> 229; 157 -> 114; 158 -> 192; 159 -> 117
          160 -> 135; 161 -> 98; 162 -> 18; 163 -> 66; 164 -> 59; 165 -> 24; 166 -> 246; 167 -> 40
          168 -> 120; 169 -> 116; 170 -> 196; 171 -> 188; 172 -> 91; 173 -> 240; 174 -> 184; 175 -> 181
          176 -> 211; 177 -> 43; 178 -> 129; 179 -> 13; 180 -> 118; 181 -> 110; 182 -> 127; 183 -> 141
          184 -> 200; 185 -> 63; 186 -> 168; 187 -> 177; 188 -> 68; 189 -> 226; 190 -> 96; 191 -> 134
          192 -> 182; 193 -> 113; 194 -> 224; 195 -> 162; 196 -> 78; 197 -> 57; 198 -> 248; 199 -> 148
          200 -> 249; 201 -> 32; 202 -> 23; 203 -> 206; 204 -> 61; 205 -> 193; 206 -> 14; 207 -> 244
          208 -> 72; 209 -> 64; 210 -> 170; 211 -> 48; 212 -> 236; 213 -> 28; 214 -> 58; 215 -> 76
          216 -> 122; 217 -> 155; 218 -> 252; 219 -> 71; 220 -> 128; 221 -> 230; 222 -> 225; 223 -> 77
          224 -> 93; 225 -> 70; 226 -> 124; 227 -> 121; 228 -> 10; 229 -> 214; 230 -> 87; 231 -> 217
          232 -> 250; 233 -> 241; 234 -> 2; 235 -> 90; 236 -> 255; 237 -> 33; 238 -> 152; 239 -> 102
          240 -> 51; 241 -> 52; 242 -> 89; 243 -> 27; 244 -> 204; 245 -> 80; 246 -> 108; 247 -> 34
          248 -> 223; 249 -> 105; 250 -> 238; 251 -> 133; 252 -> 154; 253 -> 213; 254 -> 20
          else -> 243
        }
        val mixed = shift xor key
        // Low byte minus offset, wrapped into 0..255: low byte 10 with offset 20 gives -10 + 256 =
        // 246.
        var even = (mixed and 0xff) - offset
        if (even < 0) {
          even += 256
        }
        // Bits 8 to 15 seed the odd-position stream the same way.
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) {
          odd += 256
        }
        // Each position parity has its own byte stream. After each char, that stream is rotated
        // right by 3 within 8 bits and XORed with the char just produced. Every char therefore
        // depends on all earlier output at its parity.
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
        // Later lookups of this slot return the cached string without decoding.
        decoded[index] = String(chars).intern()
      }
      return decoded[index]!!
    }
  }

}
