/*
 * Builds the model behind an internal connection-settings widget. It exposes reactive properties
 * for ping readouts, injected ping delays, transport timeouts, wire connection state and
 * throughput text, and keeps them in sync with a persisted widget state and the widget service's
 * enabled flag. During construction, saved values are copied from componentState into the duration
 * properties, change listeners are attached to write later edits back, and the UI delay processor
 * is started. A direct ping delay edit passes through a private Duration property into the frame
 * transport of the current client's remote endpoint, only while the service reports enabled.
 * Several messages and keys come from a masked string table that the companion decodes on demand.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.mapIntoUiProperty
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.session.ConnectionStatus
import com.intellij.platform.split.connection.registry.ClientWireRegistry
import com.intellij.platform.split.connection.transport.timeouts.TransportTimeouts
import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

/**
 * The lifetime bounds every subscription and coroutine started here. Subclasses supply
 * componentState, wireStorage and both ping sources, and this base class reads them while it is
 * being constructed.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {

  companion object {
    // Encoded string table; entries are decoded lazily by decryptString
    private val encryptedStrings: Array<String?> = readEncryptedStrings()
    /**
     * Cache with the same 27 slots as the masked table; a null slot means that entry has not been
     * decoded yet.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(27)

    private val logger = logger<Companion>()
    /**
     * Units offered for duration fields: the seven DurationUnit entries minus nanoseconds and
     * microseconds, leaving five.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filterNot { it == DurationUnit.NANOSECONDS || it == DurationUnit.MICROSECONDS }

    // The table is stored as two parts of length-prefixed chunks, each part with its own mask seed
    private fun readEncryptedStrings(): Array<String?> {
      // Fixed capacity of 27; the two parts together must yield no more chunks than that.
      val strings = arrayOfNulls<String>(27)
      var count = 0
      // Only the first chunk of each part has its length given in code; every later chunk is
      // preceded by one char whose code is its length.
      var data = "G\u0022\u0000\u000cA\u0002UG"
      var chunkLength = 8
      var seed = 29
      var secondPart = false
      // Starts at -1 so that the increment at the top of the loop lands on index 0 for the first
      // chunk and skips the length char for every later chunk.
      var position = -1
      while (true) {
        position++
        strings[count++] = unmaskChunk(data.substring(position, position + chunkLength), seed)
        // After this step, position points at the next length char, or past the end once the part
        // is used up.
        position += chunkLength
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        // Ends after the second part is exhausted; otherwise the loop switches to the second part,
        // resets position and uses that part's own first-chunk length and seed.
        if (secondPart) break
        data = "\u0010uW\u005b\u0016U\u0002\u0010uW\u005b\u0016U\u0001\u0010\u0001\u0010\u0001\u0010\u000f\u003d \u00fe\u00d13\u0091\u00114\u00bc\u00bc\u0008\u005d\u0096\u00bc\u005d\u000b\u00a12m\u0093A\u00d9\u005f\u003du\u008c1D\u00dd\u00ea\u00c1\u00d5\u0001\u00e7I\u00d24\u00d0\u009f\u0001\u00043\u0012\u0023\u00afa\u000961\u001d\u00155\u0007p\u001e\u000an\u00b9\u00ba\u001b\u005e\u007c\u00da\u00ef\u005b\u00a3\u008fH\u0021\u00c5\u003c\u00b8\u00d5\u00b0\u000e\u00f0\u00be\u00f6\u0004S\u0081\u0090\u00ae\u0080G\u00faQQ\u0015KH\u00d2\u00f8\u00f5p\u0026\u0001\u0010\u0001\u0010\u0003\u00bd\u0093\u003d\u0004\u003c\u0024\u00e9t\u0001\u0010\u0002\u00175\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010i\u0009\u00c2\u005b\u00d5\u005e\u005d\u0025\u002d\u00fe\u00a2\u000ej\u00da\u00d6\u00eep\u00ecCjMR\u00ff\u0098c5\u00b8\u00e8oW\u00d8\u009b\u003e\u00ee\u00ff\u00de\u0015\u00c47\u00a9\u000d\u00c6C\u00bb\u00a8\u00031F\u002d\u0003\u000e\u0095zK\u0011b\u00e5\u00a4\u00dc\u0005y\u009147\u002ezG\u008f\u00b3\u00cds\u009b\u00f0\u002d\u008c\u0090\u00a3\u00f2\u00de\u008e\u0027\u00e9\u0060\u00b2s\u00be\u00a8A\u00b0\u00fe\u00fd\u0093\u00a3\u0084\u00c8\u0001\u00abV\u0080\u00923f\u0084\u00f5\u00cd\u00d7"
        chunkLength = 13
        seed = 74
        secondPart = true
        position = -1
      }
      return strings
    }

    private fun unmaskChunk(chunk: String, seed: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        // The mask repeats every 7 chars, so char 7 uses the same mask as char 0.
        val mask = when (index % 7) {
          0 -> 119
          1 -> 18
          2 -> 48
          3 -> 60
          4 -> 113
          5 -> 50
          else -> 101
        }
        // Each char is XORed with the seed combined with the positional mask; XOR is its own
        // inverse, so this reverses the masking.
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Decodes and caches a table entry; the slot and the rolling keys are derived from the arguments
    private fun decryptString(id: Int, keySeed: Int, salt: Int): String {
      // Only the low 16 bits of the mixed value pick the slot, and that slot must fall inside the
      // 27-entry table.
      val slot = (id xor salt xor 0xffffdfa7.toInt()) and 0xffff
      // A cached result is returned as is, so later calls that map to the same slot skip the key
      // arguments entirely.
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the entry's first char selects a start key from a fixed 256-entry
      // permutation, with 255 falling to the else branch.
      val tableKey = when (chars[0].code and 0xff) {
        0 -> 236; 1 -> 108; 2 -> 235; 3 -> 238; 4 -> 172; 5 -> 99; 6 -> 173; 7 -> 57
        8 -> 177; 9 -> 9; 10 -> 7; 11 -> 164; 12 -> 185; 13 -> 217; 14 -> 42; 15 -> 130
        16 -> 3; 17 -> 188; 18 -> 216; 19 -> 209; 20 -> 107; 21 -> 109; 22 -> 49; 23 -> 50
        24 -> 245; 25 -> 160; 26 -> 67; 27 -> 138; 28 -> 144; 29 -> 34; 30 -> 186; 31 -> 253
        32 -> 1; 33 -> 219; 34 -> 92; 35 -> 70; 36 -> 146; 37 -> 147; 38 -> 73; 39 -> 203
        40 -> 104; 41 -> 175; 42 -> 111; 43 -> 19; 44 -> 53; 45 -> 220; 46 -> 39; 47 -> 40
        48 -> 190; 49 -> 206; 50 -> 242; 51 -> 207; 52 -> 23; 53 -> 129; 54 -> 10; 55 -> 137
        56 -> 125; 57 -> 248; 58 -> 215; 59 -> 63; 60 -> 196; 61 -> 51; 62 -> 36; 63 -> 114
        64 -> 60; 65 -> 192; 66 -> 71; 67 -> 202; 68 -> 66; 69 -> 159; 70 -> 171; 71 -> 33
        72 -> 205; 73 -> 94; 74 -> 150; 75 -> 233; 76 -> 180; 77 -> 182; 78 -> 86; 79 -> 87
        80 -> 239; 81 -> 24; 82 -> 59; 83 -> 35; 84 -> 249; 85 -> 213; 86 -> 16; 87 -> 240
        88 -> 167; 89 -> 122; 90 -> 25; 91 -> 26; 92 -> 136; 93 -> 79; 94 -> 28; 95 -> 237
        96 -> 148; 97 -> 29; 98 -> 156; 99 -> 166; 100 -> 116; 101 -> 187; 102 -> 234; 103 -> 157
        104 -> 165; 105 -> 170; 106 -> 128; 107 -> 181; 108 -> 83; 109 -> 127; 110 -> 22; 111 -> 124
        112 -> 88; 113 -> 119; 114 -> 155; 115 -> 11; 116 -> 2; 117 -> 218; 118 -> 93; 119 -> 41
        120 -> 158; 121 -> 78; 122 -> 183; 123 -> 117; 124 -> 72; 125 -> 226; 126 -> 112; 127 -> 169
        128 -> 222; 129 -> 31; 130 -> 140; 131 -> 250; 132 -> 76; 133 -> 105; 134 -> 44; 135 -> 121
        136 -> 131; 137 -> 174; 138 -> 151; 139 -> 106; 140 -> 12; 141 -> 214; 142 -> 55; 143 -> 143
        144 -> 115; 145 -> 197; 146 -> 184; 147 -> 211; 148 -> 14; 149 -> 154; 150 -> 255; 151 -> 68
        152 -> 133; 153 -> 225; 154 -> 178; 155 -> 58; 156 -> 135; 157 -> 0; 158 -> 54; 159 -> 5
        160 -> 37; 161 -> 27; 162 -> 18; 163 -> 48; 164 -> 208; 165 -> 8; 166 -> 195; 167 -> 161
        168 -> 199; 169 -> 6; 170 -> 139; 171 -> 251; 172 -> 102; 173 -> 96; 174 -> 101; 175 -> 47
        176 -> 132; 177 -> 201; 178 -> 179; 179 -> 191; 180 -> 20; 181 -> 149; 182 -> 103; 183 -> 4
        184 -> 98; 185 -> 224; 186 -> 231; 187 -> 162; 188 -> 200; 189 -> 246; 190 -> 204; 191 -> 43
        192 -> 198; 193 -> 244; 194 -> 82; 195 -> 84; 196 -> 15; 197 -> 97; 198 -> 252; 199 -> 241
        200 -> 123; 201 -> 243; 202 -> 163; 203 -> 100; 204 -> 52; 205 -> 194; 206 -> 113; 207 -> 134
        208 -> 120; 209 -> 85; 210 -> 91; 211 -> 152; 212 -> 221; 213 -> 38; 214 -> 254; 215 -> 227
        216 -> 228; 217 -> 247; 218 -> 32; 219 -> 176; 220 -> 77; 221 -> 64; 222 -> 126; 223 -> 45
        224 -> 90; 225 -> 61; 226 -> 65; 227 -> 69; 228 -> 74; 229 -> 168; 230 -> 212; 231 -> 229
        232 -> 75; 233 -> 223; 234 -> 56; 235 -> 80; 236 -> 62; 237 -> 153; 238 -> 17; 239 -> 142
        240 -> 118; 241 -> 232; 242 -> 95; 243 -> 81; 244 -> 30; 245 -> 110; 246 -> 189; 247 -> 210
        248 -> 46; 249 -> 13; 250 -> 89; 251 -> 145; 252 -> 193; 253 -> 21; 254 -> 230
        else -> 141
      }
      val mixed = keySeed xor salt
      // Both start keys are wrapped into 0..255. For example, a low byte of 10 with a tableKey of
      // 20 gives -10, which becomes 246.
      var evenKey = (mixed and 0xff) - tableKey
      if (evenKey < 0) evenKey += 256
      // The odd-position key uses the second byte of the mixed value, that is, bits 8 to 15.
      var oddKey = ((mixed and 0xffff) ushr 8) - tableKey
      if (oddKey < 0) oddKey += 256
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // The key rolls: its 8 bits are rotated right by 3 and XORed with the char just decoded,
          // so each char's key depends on every earlier char at the same parity.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      val decrypted = String(chars).intern()
      // Stores the decoded text so each slot is decoded at most once.
      decryptedStrings[slot] = decrypted
      return decrypted
    }
  }

  /**
   * Starts from the service's current flag; the listener in init writes later changes back to the
   * service.
   */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)
  abstract val componentState: ConnectionConfigurationWidgetState

  /**
   * The raw ping value in milliseconds is shown as text through delayPresentation, on the UI side.
   */
  val pingsDirectProperty: IPropertyView<String> = getDirectPings(project).mapIntoUiProperty(lifetime) { it.delayPresentation() }

  val pingUiProperty: IPropertyView<String> = getUiPings(project).mapIntoUiProperty(lifetime) { it.delayPresentation() }

  /**
   * Holds the delay actually pushed to frame transports. It is set from delayPingDirectProperty
   * through toTransportDelay and read again when a wire connects.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property<Duration>(Duration.ZERO)
  /**
   * The edit callback converts the entered value to a Duration; values that fail to convert are
   * ignored.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime = lifetime,
    key = decryptString(-1236060173, 1236066561, 87395230607441L.toInt()),
    defaultUnit = DurationUnit.MILLISECONDS
  ) { value -> value.toKotlinDurationOrNull()?.let(::onDirectPingDelayChanged) }
  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime = lifetime,
    key = decryptString(-1236060176, -1236042194, 87395230607441L.toInt()),
    defaultUnit = DurationUnit.MILLISECONDS
  ) { value -> value.toKotlinDurationOrNull()?.let(::onUiPingDelayChanged) }

  /**
   * Kept apart from connectionConfigProperties, which subclasses may override, so the ping delays
   * are always included in resets.
   */
  private val pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(delayPingDirectProperty, delayPingUiProperty)

  val transportSpeedStateProperty: IProperty<String> = Property("")
  /**
   * Resolves the current client's wire entry. If there is none, it logs an error, returns a fixed
   * DISCONNECTED text and attaches no connect listeners.
   */
  val wireConnectionStateProperty: IPropertyView<String> = run {
    val storage = wireStorage
    val entry = storage.findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (entry == null) {
      logger.error(decryptString(-1236060175, 1236066137, 87395230607441L.toInt()))
      return@run Property(ConnectionStatus.DISCONNECTED.toString())
    }
    // re-apply the direct ping delay whenever a wire gets connected
    for (wireEntry in storage.entries) {
      // A wire that connects after the delay was set would otherwise run without it; the current
      // delay is pushed again on each connect, only while the service is enabled.
      wireEntry.link.connection.connected.advise(lifetime) { connected ->
        if (!connected) return@advise
        if (!service<ConnectionConfigurationWidgetService>().isEnabled) return@advise
        wireEntry.link.connection.remoteEndpoint?.getFrameTransport()?.setDelay(delayPingDirectOneSideProperty.value)
      }
    }
    // Mirrors the current client's connection state as text on the UI side.
    entry.link.connection.state.mapIntoUiProperty(lifetime) { it.toString() }
  }

  /**
   * Each timeout field is keyed by the name TransportTimeouts exposes, and valid edits go straight
   * to the matching TransportTimeouts setter.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      TransportTimeouts.connectionIdleTimeoutName,
    ) {
      it.toKotlinDurationOrNull()?.let(TransportTimeouts::setConnectionIdleTimeout)
    }
  }
  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      TransportTimeouts.pingsIntervalName,
    ) {
      it.toKotlinDurationOrNull()?.let(TransportTimeouts::setPingsInterval)
    }
  }
  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty  by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      TransportTimeouts.transportLifetimeTerminationDelayName,
    ) {
      it.toKotlinDurationOrNull()?.let(TransportTimeouts::setTransportLifetimeTerminationDelay)
    }
  }

  /**
   * Building this array forces the three lazy properties during construction.
   */
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty
  )
  /**
   * Recomputed on every access, so an overridden connectionConfigProperties is included too.
   */
  private val allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = pingDelayProperties + connectionConfigProperties

  abstract fun getUiPings(project: Project): IPropertyView<Int>
  abstract fun getDirectPings(project: Project): IPropertyView<Int>
  abstract val wireStorage: ClientWireRegistry

  /**
   * Declared before init, so the processor exists before saved ping values are applied and may
   * reach onUiPingDelayChanged.
   */
  private val uiThreadDelayProcessor: ConnectionWidgetDelayableUiProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  init {
    // Saved values are applied before the state writers are subscribed, then the UI delay
    // processor is launched.
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()

    enabledProperty.adviseNotNull(lifetime) { value ->
      service<ConnectionConfigurationWidgetService>().isEnabled = value
    }

    // Pushes each new direct delay to the current client's remote endpoint. When no endpoint is
    // found, it logs at info level and drops the update.
    delayPingDirectOneSideProperty.advise(lifetime) { delay: Duration ->
      val remoteEndpoint = wireStorage.findRemoteEndpoint(ClientSessionsUtil.getCurrentSession(application).clientId)
      if (remoteEndpoint == null) {
        logger.info(decryptString(-1229036033, 1229043409, 109578729667136L.toInt()))
        return@advise
      }
      if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        remoteEndpoint.getFrameTransport().setDelay(delay)
      }
    }
  }

  /**
   * Events on the application bus update enabledProperty, and the listener in init then writes
   * that value to the service.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      // The trace prefix is unmasked once per listener, with its own 7-step mask cycle and seed
      // 71.
      private val tracePrefix: String = "\u002bUKS\u001fh\u007c\u0001UK\u001d\u000dbl\u000f\u005fQ\u001d\u0009\u007fi\u001c\u005f\u0005\u005e\u0012jf\u000f\u005fA\u001dRnf\u0009XIX\u001e1\u0028".toCharArray().let { chars ->
        var index = 0
        do {
          val mask = when (index % 7) { 0 -> 47; 1 -> 125; 2 -> 98; 3 -> 122; 4 -> 61; 5 -> 76; else -> 79 }
          chars[index] = (chars[index].code xor (71 xor mask)).toChar()
          index++
        } while (index < chars.size)
        String(chars).intern()
      }
      override fun onStateChanged(state: Boolean) {
        if (logger.isTraceEnabled) {
          logger.trace(tracePrefix + state + ")")
        }
        enabledProperty.set(state)
      }
    })
  }

  /**
   * Refreshes the throughput text about every 500 ms. Each refresh is posted to the UI as a child
   * job, and the loop stops when the lifetime ends.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi { transportSpeedStateProperty.set(WireStatsPresentationUtil.getWireStatsPresentableText(WireStatsRegistryService.getInstance().getRegisteredWires())) }
        delay(500)
      }
    }
  }

  /**
   * Resets only properties that differ from their defaults, covering both ping delays and every
   * connection property.
   */
  open fun resetConfiguration() {
    for (prop in allConfigProperties) {
      if (prop.isDefault()) continue
      prop.reset()
    }
  }

  /**
   * The UI-facing delay is converted by toTransportDelay before it reaches the transport.
   */
  private fun onDirectPingDelayChanged(delay: Duration) = delayPingDirectOneSideProperty.set(delay.toTransportDelay())

  private fun onUiPingDelayChanged(delay: Duration) = uiThreadDelayProcessor.setDelay(delay)

  /**
   * Values of 1000 or more are shown in seconds: for example, 1500 gives 1.5 in the decoded
   * format, padded to 5 chars, plus a suffix. Smaller values stay in milliseconds: 42 becomes "
   * 42" (padded to 4) plus a suffix.
   */
  private fun Int.delayPresentation(): String = if (this >= 1000) {
    String.format(decryptString(-1592381596, -1592373672, 120286446481608L.toInt()), this / 1000.0).padStart(5) +
    decryptString(-1592381598, -1592361551, 120286446481608L.toInt())
  } else {
    this.toString().padStart(4) + decryptString(-1592381595, -1592363850, 120286446481608L.toInt())
  }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(
    property: ConnectionConfigDurationStateProperty
  ) {
    // Copies a saved value and its unit into the editable property, with the number as text.
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty
  ) {
    // Text that is not a valid Long is saved as 0, together with the current unit.
    subscribeOnChange(lifetime) {
      stateProperty.value = it.value.toLongOrNull() ?: 0
      stateProperty.unit = it.unit
    }
  }

  /**
   * Each of the five duration properties writes into its own matching field of componentState.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Covers the same five properties as subscribeStateOnPropertiesChange; a new persisted field
   * needs an entry in both.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }
}
