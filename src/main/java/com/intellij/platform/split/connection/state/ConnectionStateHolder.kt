package com.intellij.platform.split.connection.state

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Base class for state holders.
 * Manages the current connection state and emits state change events.
 *
 * The state is kept in a replaying [MutableSharedFlow] ([stateFlow]).
 * When the flow is created, the [Idle] state is emitted into it.
 * Requested states go through [updateState] and are checked against the allowed transitions.
 */
abstract class ConnectionStateHolder(protected val scope: CoroutineScope) {
  companion object {
    // Per-position masks for unpacking the string table
    private val STRING_MASKS = intArrayOf(10, 47, 84, 97, 19, 36, 67)

    // Seed lookup indexed by the first character of an encrypted entry
    private val STRING_SEEDS = intArrayOf(
      200, 2, 45, 124, 62, 37, 75, 60, 227, 87,
      57, 1, 138, 179, 46, 238, 106, 89, 93, 101,
      102, 104, 122, 68, 65, 162, 255, 228, 52, 161,
      237, 155, 51, 194, 186, 147, 118, 12, 217, 116,
      188, 253, 121, 149, 123, 164, 154, 134, 234, 10,
      214, 207, 172, 92, 26, 231, 8, 140, 246, 112,
      119, 127, 252, 224, 55, 109, 248, 166, 199, 117,
      159, 225, 42, 189, 245, 242, 47, 110, 178, 216,
      126, 177, 84, 114, 76, 107, 190, 19, 17, 78,
      22, 14, 236, 82, 132, 209, 184, 39, 157, 69,
      32, 187, 220, 251, 97, 158, 176, 0, 105, 193,
      229, 169, 240, 175, 204, 108, 160, 171, 249, 71,
      254, 66, 23, 129, 141, 202, 205, 18, 4, 100,
      168, 83, 163, 185, 96, 148, 38, 232, 173, 21,
      181, 95, 9, 67, 16, 29, 201, 33, 27, 36,
      146, 211, 144, 111, 195, 74, 30, 48, 53, 61,
      212, 113, 139, 135, 197, 230, 239, 58, 165, 174,
      41, 192, 222, 198, 196, 80, 170, 136, 128, 150,
      219, 182, 77, 49, 31, 210, 91, 81, 90, 203,
      191, 244, 142, 243, 24, 28, 131, 88, 213, 73,
      79, 215, 5, 183, 221, 43, 223, 7, 20, 35,
      130, 103, 235, 56, 250, 15, 247, 152, 133, 40,
      145, 151, 94, 6, 64, 241, 153, 167, 115, 11,
      99, 98, 233, 208, 125, 13, 44, 3, 226, 180,
      120, 85, 72, 143, 137, 86, 70, 206, 50, 218,
      54, 156, 59, 34, 25, 63,
    )

    private val encryptedStrings: Array<String> = unpackStrings()
    private val decryptedStrings = arrayOfNulls<String>(9)

    val log = thisLogger()

    private val Idle: ConnectionStateKind = ConnectionStateKind.NotConnected
    private const val replay = 1
    private const val bufferCapacity = 10

    private fun unpackStrings(): Array<String> {
      val result = ArrayList<String>(9)
      unpackSegment("nK0\u0005w\u0040\u0027nK0\u0005w\u0040\u0027\u00132\u001c\u003d7\u0022\u0000\u002d49\u00b2\u008e\u0013\u0083\u008b\u0023\u002e\u008f\u00d2\u00c0\u0018l\u0018\u00b4\u008di\u007b\u0010\u00a7L\u00d7\u00f6Q\u0088\u00a1\u0096\u003e2\u0009\u001d\u008c\u00b4\u00ba\u00e0\u0080\u0004\u00e5\u008f\u0082\u00cf\u0014K\u002fY\u0022\u001e\u00fb \u000ch\u005f\u0009W\u0004\u008dA\u00f6\u000b\u00ff\u00c95\u0004\u0091l\u000c\u00b3\u001e\u0086\u0015\u00b3\u0084\u005b\u00dc\u00af\u0011I\u0007\u00b1\u0097vi\u009d\u005c\u005d\u003dl\u0005\u00a5c\u00063\u0086Z\u00ee\u00cfb\u007c\u0013\u0040\u00a8\u00da\u0007\u00f4\u0013\u008d\u00b2\u005cJB\u0025\u000aGj\u0099\u00fd\u0086\u00e4", 14, 73, result)
      unpackSegment("\u00150K\u007e\u000c\u003b\u005c\u00150K\u007e\u000c\u003b\u005c\u00150K\u007e\u000c\u003b\u005c\u00150K\u007e\u000c\u003b\u005c\u00150K\u007e\u000c\u003b", 34, 50, result)
      return result.toTypedArray()
    }

    /**
     * Splits [data] into length-prefixed chunks (the first length is given) and unmasks each one.
     */
    private fun unpackSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var position = 0
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor STRING_MASKS[i % 7])).toChar()
        }
        out.add(String(chars).intern())
        position += length
        if (position >= data.length) {
          break
        }
        length = data[position].code
        position++
      }
    }

    private fun decryptString(slotKey: Int, charKey: Int, salt: Int): String {
      val slot = (slotKey xor salt xor 0xfffffcfd.toInt()) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot].toCharArray()
      val seed = STRING_SEEDS[chars[0].code and 0xff]
      val mixed = charKey xor salt
      var evenKey = (mixed and 0xff) - seed
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - seed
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
      val decrypted = String(chars).intern()
      decryptedStrings[slot] = decrypted
      return decrypted
    }
  }

  /**
   * Current state of the connection.
   * This state can be observed by other parts of this session
   * that are supposed to produce side effects depending on the state.
   */
  protected val stateFlow = MutableSharedFlow<ConnectionStateKind>(replay, bufferCapacity).also { it.tryEmit(Idle) }

  /**
   * Read-only view of [stateFlow] for the external context.
   */
  val states: SharedFlow<ConnectionStateKind>
    get() = stateFlow.asSharedFlow()

  /**
   * Receives the states requested through [updateState] before they are checked and passed to [stateFlow].
   */
  private val eventFlow = MutableSharedFlow<ConnectionStateKind>(replay, bufferCapacity)

  init {
    scope.launch {
      eventFlow.collect { newState ->
        val currentState = stateFlow.first()
        if (isTransitionAllowed(currentState, newState)) {
          stateFlow.emit(newState)
        }
      }
    }
    scope.launch {
      stateFlow.collect { state ->
        emitState(state)
      }
    }
  }

  abstract val tag: String

  suspend fun updateState(state: ConnectionStateKind) {
    log.debug { "$tag${decryptString(343016872, -343019346, 123312463018324L.toInt())}$state" }

    eventFlow.emit(state)
  }

  /**
   * Returns the current state of the connection.
   */
  suspend fun getCurrentState() = stateFlow.first()

  /**
   * Frees all the resources used under this session.
   */
  abstract suspend fun close(exitCode: Int, message: String?)

  /**
   * Handles a connection state.
   */
  abstract suspend fun emitState(state: ConnectionStateKind)

  private fun isTransitionAllowed(currentValue: ConnectionStateKind, newValue: ConnectionStateKind): Boolean {
    log.debug {
      "$tag${decryptString(1194712679, 1194688781, 96511015395992L.toInt())}$currentValue" +
      "${decryptString(1194712678, 1194700525, 96511015395992L.toInt())}$newValue"
    }

    // See docs for ConnectionStateKind for details about states
    return when (currentValue) {
      is ConnectionStateKind.NotConnected -> {
        when (newValue) {
          is ConnectionStateKind.NotConnected -> failTransition(currentValue, newValue) // no state transition to the same state
          is ConnectionStateKind.Connecting -> true // successfully start connection
          is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue) // can't get connected from not connected state
          is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue) // can't fail if not connected
          is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue) // can't close before connecting
          is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Terminated -> logInvalidTransition(currentValue, newValue)
        }
      }

      is ConnectionStateKind.Connecting -> {
        when (newValue) {
          is ConnectionStateKind.NotConnected -> failTransition(currentValue, newValue) // can't go to the initial state while connecting
          is ConnectionStateKind.Connecting -> false // no state transition to the same state (not worth complaining, though)
          is ConnectionStateKind.Connected -> true // successfully established a connection
          is ConnectionStateKind.Faulted -> true // connection error (handshake errors etc.)
          is ConnectionStateKind.Closed -> true // close connection before it is established
          is ConnectionStateKind.Declined -> true // refuse a connection
          is ConnectionStateKind.Terminated -> true // the network condition can be fatal
        }
      }

      is ConnectionStateKind.Connected -> {
        when (newValue) {
          is ConnectionStateKind.NotConnected -> failTransition(currentValue, newValue) // can't disconnect while connection is established
          is ConnectionStateKind.Connecting -> logInvalidTransition(currentValue, newValue) // can't re-establish an already established connection
          is ConnectionStateKind.Connected -> false // no state transition to the same state
          is ConnectionStateKind.Faulted -> true // internal or stream-related error
          is ConnectionStateKind.Closed -> true // this is the default way to stop a connection
          is ConnectionStateKind.Declined -> true // already connected, but for some reason has to be stopped
          is ConnectionStateKind.Terminated -> true // underlying problems with the network happened and must be processed as fatal
        }
      }

      is ConnectionStateKind.Faulted -> {
        when (newValue) {
          is ConnectionStateKind.NotConnected -> failTransition(currentValue, newValue) // can't disconnect while connection failed
          is ConnectionStateKind.Connecting -> true // possible reconnect
          is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue) // can't get connected if connection failed
          is ConnectionStateKind.Faulted -> false // no state transition to the same state
          is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Terminated -> true // underlying problems with the network happened and must be processed as fatal
        }
      }

      is ConnectionStateKind.Closed -> {
        when (newValue) {
          is ConnectionStateKind.NotConnected -> failTransition(currentValue, newValue) // only connecting can happen
          is ConnectionStateKind.Connecting -> true // possible reconnect
          is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue) // can't get connected while connection is closed
          is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue) // can't fail while in the end state
          is ConnectionStateKind.Closed -> false // no state transition to the same state
          is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue) // same as the above
          is ConnectionStateKind.Terminated -> true // underlying problems with the network happened and must be processed as fatal
        }
      }

      is ConnectionStateKind.Declined -> {
        when (newValue) {
          is ConnectionStateKind.NotConnected -> failTransition(currentValue, newValue) // only connecting can happen
          is ConnectionStateKind.Connecting -> true // possible reconnect
          is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue) // can't get connected while connection is Declined
          is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue) // can't fail while in the end state
          is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue) // only connection request decline can occur
          is ConnectionStateKind.Declined -> false // no state transition to the same state
          is ConnectionStateKind.Terminated -> true // underlying problems with the network happened and must be processed as fatal
        }
      }

      is ConnectionStateKind.Terminated -> {
        when (newValue) {
          is ConnectionStateKind.Terminated -> false // no state transition to the same state
          else -> failFromTerminated(currentValue, newValue)
        }
      }
    }
  }

  private fun failTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind.NotConnected): Nothing {
    error("${decryptString(1270500912, -1270498841, 121035202867913L.toInt())}$currentState" +
          "${decryptString(1270500913, -1270500675, 121035202867913L.toInt())}$newState")
  }

  private fun logInvalidTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
    log.error("${decryptString(613058931, -613089172, 90661851592072L.toInt())}$currentState" +
              "${decryptString(613058928, -613059076, 90661851592072L.toInt())}$newState")
    return false
  }

  private fun failFromTerminated(currentState: ConnectionStateKind.Terminated, newState: ConnectionStateKind): Nothing {
    error("${decryptString(12374855, -12373388, 24897913040829L.toInt())}$currentState" +
          "${decryptString(12374853, -12374071, 24897913040829L.toInt())}$newState")
  }
}
