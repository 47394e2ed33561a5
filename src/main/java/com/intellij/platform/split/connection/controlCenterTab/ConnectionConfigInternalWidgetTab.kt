/*
 * Builds a scrollable control-center tab for a connection configuration widget: an enable checkbox
 * with a reset link, a label shown while disabled, and collapsible panels for ping delays,
 * transport and wire state with drop buttons, and editable connection config values. Subclasses
 * supply the model through getModel(lifetime, project) and the drop actions. getControl stores
 * that model in _model for the lifetime, and the panel builders read it back through getModel(),
 * so the model must exist before any panel is built. Visibility of the panels and of the reset
 * link follows the model's reactive properties. Message keys and texts come from a companion
 * string table that is unpacked once when the class loads and then decoded lazily, one slot at a
 * time, with each result cached.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigIntProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

/**
 * Abstract tab with a single-side customization. A subclass supplies the model and the drop
 * actions, and can append panels through addAdditionalPanels.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
    companion object {
        /**
         * Left margin added to the first label of each sub-item row inside a collapsible section,
         * applied through withSubItemMargin.
         */
        private const val SUB_ITEM_MARGIN_LEFT = 20
        /**
         * Left margin of the label shown while the widget is disabled.
         */
        private const val DISABLED_LABEL_MARGIN_LEFT = 27

        // XOR masks applied to each chunk of the packed string sources
        private val CHUNK_MASK = intArrayOf(32, 124, 36, 24, 68, 103, 96)

        // Per-string key offsets selected by the first character of an encoded string
        private val KEY_OFFSETS = intArrayOf(
            56, 3, 164, 253, 74, 212, 149, 86, 18, 232, 36, 76, 158, 85, 228, 62,
            135, 189, 119, 147, 30, 194, 175, 226, 220, 57, 2, 224, 124, 199, 204, 242,
            239, 108, 219, 252, 105, 15, 58, 243, 1, 101, 8, 31, 28, 107, 223, 71,
            96, 32, 136, 179, 191, 249, 72, 150, 214, 49, 73, 104, 159, 206, 120, 64,
            82, 173, 154, 218, 169, 140, 184, 238, 246, 122, 248, 143, 92, 177, 63, 132,
            201, 237, 100, 137, 138, 116, 230, 109, 112, 190, 161, 27, 79, 29, 44, 102,
            93, 111, 0, 25, 162, 254, 75, 231, 87, 172, 59, 187, 89, 6, 21, 26,
            90, 225, 110, 170, 61, 46, 174, 11, 43, 94, 210, 152, 163, 144, 19, 22,
            54, 236, 39, 103, 229, 35, 178, 245, 197, 45, 13, 222, 208, 9, 142, 12,
            10, 77, 183, 202, 67, 134, 118, 14, 131, 114, 234, 38, 65, 251, 247, 51,
            127, 97, 95, 115, 88, 207, 48, 133, 113, 193, 166, 68, 165, 195, 42, 250,
            146, 181, 227, 240, 125, 145, 98, 213, 211, 171, 168, 176, 80, 34, 128, 180,
            203, 37, 53, 209, 151, 200, 160, 244, 123, 233, 139, 241, 235, 4, 69, 81,
            106, 40, 129, 130, 60, 83, 16, 117, 156, 188, 221, 41, 121, 198, 55, 78,
            192, 23, 215, 148, 185, 66, 99, 20, 47, 205, 167, 182, 255, 24, 141, 155,
            196, 70, 52, 33, 50, 157, 17, 217, 91, 186, 5, 126, 84, 153, 216, 7,
        )

        /**
         * Holds one entry per unpacked chunk in unpack order. Each entry is still keyed per string
         * and is turned into text only by decodeString.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache of decoded texts, indexed by the same slot as encodedStrings. A slot stays null
         * until decodeString fills it.
         */
        private val decodedStrings: Array<String?>

        /**
         * Runs once when the class loads. Each source is split into chunks, and every chunk is
         * XOR-unmasked and appended, so slot order follows source order first and chunk order
         * second.
         */
        init {
            // Fixed at 44 slots, so the total chunk count across all sources must not exceed 44.
            // Otherwise strings[count++] throws.
            val strings = arrayOfNulls<String>(44)
            var count = 0
            // Each source holds length-prefixed chunks; the first chunk's length is given separately
            val sources = arrayOf("wg\u0009\u008f\u00c5\u00a8\u00b3\u0026\u001e\u00bf\u001a\u007d\u00e6\u0080\u00eeq\u00a6\u001c\u00ab\u0023\u00e3\u00c8\u00adj70\u00d4\u00db\u000b\u00bb\u008a\u00c6b\u00d5\u0013\u00ce\u005d\u00a5\u001869\u0027w\u00da\u009b\u00e8\u001d\u00aa\u00dc\u00c37\u00a9\u0095\u00b7\u00cf\u00c4\u0024\u0019\u005f\u00d50kl\u008e\u0027\u00f2\u007f\u00aex\u00ebe\u002b\u00ab\u00ff\u008ch\u0013\u0085\u00b5\u00fa\u00f3\u00d3\u00a1i\u001b\u00a2\u005b\u00ae\u00d8\u0003\u00b9m\u0080s\u0096\u00f5", "g\u003bc\u005f\u0003 \u0027g\u003bc\u005f\u0003 \u0027g\u003bc\u005f\u0003 \u0027g\u003bc\u005f\u0003 \u0027g\u003bc\u005f\u0003 \u0027g\u003bc\u005f\u0003 \u0027g\u003bc\u005f\u0003 \u0027g\u003bc\u005f\u0003 \u0027g\u003bc\u005f\u0003 \u0027g\u003bc\u005f\u0003 \u0027g\u003bc\u0001g\u0001g\u0001g\u002e\u000b5\u00e6\u00f1\u00bf\u0094\u00b6\u003b\u0023\u00be\u0098\u00af\u0015\u0090\u0002\u0024\u00ab\u00f2R\u00a0\u00e3j\u0001\u00e8G\u00bf3U\u00ca\u00aa\u003a\u0096\u00ebF\u0010\u00ba\u0003\u003a\u008d\u001d\u00da\u00f2Y\u0098m\u0081\u0001g\u0001g\u0001g\u0001g\u0001g\u0001g\u0001g\u0001g\u0017a\u0000J\u005ch\u0008\u007f\u008c\u002d\u00bc\u00b9\u00a4\u00f6\u00a6\u0016\u000e\u003a\u0096\u0028\u001f\u0085\u00a4\u008e\u0026\u005e\u00b5\u0040\u00d0\u0082\u00f2\u008e\u00b9pi \u0023\u00c4\u00e6\u001b\u00ab\u00e7BY\u00a9\u002d\u0095\u0093Y\u0004\u000c\u007e\u0028\u00b1x\u0093o\u00d4\u00c7\u00e8\u0080\u00de4\u0014\u005c\u00ad\u0015\u00c3\u00cd\u00d2\u002b\u00b5\u0008\u00fdGQL\u0024\u00c5\u0082qYl4 r\u0095\u00a9\u00aa\u002d2\u00e6\u008c\u00131\u0083\u000f\u008a\u008b\u00e6\u009c\u00c7\u005fI\u0080\u00fa\u005cC\u005bz\u0017D\u000c\u00ed\u0040\u005dE\u0001g\u0002AH\u0001g\u0001g\u000b\u008c\u00fd\u003e\u00ce\u0001\u00d1\u005ey\u00a8\u0000j\u0018n\u00f9\u00abcT\u00ef\u00f8p\u00dd\u0023\u00a7W5\u00d8n\u00c15o\u00de\u002b\u00bcO\u00e1\u00a5\u0001g\u0001g\u001a\u00c3\u0011\u001e\u007e\u00e2L\u002e\u0004\u0007\u00ad\u00fc\u0086\u005e\u00e2\u0003\u0086\u0098\u0087j1\u0019\u00e8\u000b\u003b\u009a\u0005\u0001g\u0001g\u0009WW\u00fdy\u00ab\u0086\u008e\u0013I\u0017L\u007e\u00ef\u0093\u00dc\u00f1\u00e9\u00b3\u00ff\u005b\u00e3X\u00bd9\u007f\u00fd\u0017\u00e8\u008f\u00dc\u002eSB\u0017s\u00ae\u0008\u0089 \u00b2v\u00db\u000cV\u009d\u00f9r\u000d\u0086\u007b\u00288\u007c\u00ca\u00c4\u001aW\u0013\u0007\u00fbp\u00ee\u00128\u00c8\u0000\u0088\u00c7\u001cyU\u00ca\u0093\u00ccA\u0001\u0000\u0017\u00a7o\u0092\u00b1s\u00b5\u001c\u003bAJ4zG\u007d u\u00fc\u00f9\u00f1\u00e3\u008d\u0019\u00ce\u001bxoi\u00b1\u000c\u00b5\u00f3\u003b\u00bcJ\u008bz\u00b0\u007d\u00deu\u0023\u00f9\u000d\u00e5\u00f5\u0005\u00d7t8e\u00b2 \u00bb \u0011X\u0003\u0088\u0012\u009c\u0080\u00be\u000c\u00e4\u0040\u00ae\u00c0\u000f\u00e0\u00b6e\u000c\u00e4\u0026g\u00c9\u00c5E\u00a9Y\u000d\u000e\u00aa\u0087\u0016\u00d0\u00a3\u007c\u0028\u00ae\u0086\u00a7\u005d6\u0086\u00da\u00e3\u009aN\u009b\u0013\u008b5\u001bgG\u0026\u001bn\u0080\u00abLT\u000a\u00f8\u00cc\u00dd\u00b4\u00a7\u00a55\u0086n\u000a5\u0016\u00df\u0018\u00b3\u00a4\u008d\u009a\u0083\u005f\u0012\u0015X\u0089mm\u008c\u002e\u00e3H\u00be\u0024\u00a6\u00af\u00d2\u00de\u007bA\u007cr\u005c\u0025\u008b\u0018\u003e\u0080\u00a1L\u0015\u000a\u00d0\u00cc\u00d8\u00b4\u0007\u00a5\u0021\u0086\u00ec\u000ae\u0016\u00d2\u0005\u00f4\u00af\u0003\u003f")
            // The first chunk of each source has no length prefix, so its length is given here.
            // Each later chunk is preceded by one char whose code is that chunk's length.
            val firstLengths = intArrayOf(17, 73)
            // One key per source. It is combined with the rotating CHUNK_MASK entry for every
            // char.
            val sourceKeys = intArrayOf(92, 106)
            for (sourceIndex in sources.indices) {
                val source = sources[sourceIndex]
                val sourceKey = sourceKeys[sourceIndex]
                // Starts with the separately given first length. It is replaced by each prefix
                // char read later.
                var chunkLength = firstLengths[sourceIndex]
                var offset = 0
                while (true) {
                    // A length prefix that points past the end of the source makes substring
                    // throw.
                    val chars = source.substring(offset, offset + chunkLength).toCharArray()
                    for (j in chars.indices) {
                        // The mask index restarts at 0 for every chunk because j is local to the
                        // chunk. For example, the ninth char of a chunk (j = 8) uses
                        // CHUNK_MASK[1].
                        chars[j] = (chars[j].code xor (sourceKey xor CHUNK_MASK[j % 7])).toChar()
                    }
                    // Interning makes the same unpacked chunk share one String instance.
                    strings[count++] = String(chars).intern()
                    offset += chunkLength
                    // Ending exactly at the source's end stops the loop. Otherwise the next char
                    // is read as a length prefix.
                    if (offset >= source.length) break
                    chunkLength = source[offset].code
                    // Skips the prefix char so the next substring starts at the chunk's first
                    // char.
                    offset++
                }
            }
            // Both arrays are assigned only after every source has been unpacked, so decodeString
            // never sees a half-built table.
            encodedStrings = strings
            decodedStrings = arrayOfNulls(44)
        }

        // Lazily decodes and caches an encoded string
        private fun decodeString(index: Int, key: Int, seed: Int): String {
            // The slot comes from index xor seed xor a fixed constant, masked to 16 bits. The
            // result must fall within 0..43, or the array access throws.
            val slot = (index xor seed xor 0xffffe694.toInt()) and 0xffff
            // The cache is keyed only by slot. A later call that reaches the same slot gets the
            // cached text whatever key it passes.
            decodedStrings[slot]?.let { return it }
            // Throws NullPointerException if init left the slot empty.
            val chars = encodedStrings[slot]!!.toCharArray()
            // The low byte of the encoded string's first char selects a subtraction offset from
            // KEY_OFFSETS.
            val keyOffset = KEY_OFFSETS[chars[0].code and 0xff]
            // The low byte of key xor seed seeds the even-position key, and its second byte seeds
            // the odd-position key.
            val mixed = key xor seed
            // Wraps into 0..255 after subtracting the offset. For example, a low byte of 10 with
            // an offset of 30 gives -20, which becomes 236.
            var evenKey = (mixed and 0xff) - keyOffset
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - keyOffset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions keep separate running keys, so the chars must be decoded
            // front to back.
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // Rotates the 8-bit key right by 3, then XORs it with the char just decoded.
                    // For example, a key of 1 rotates to 32 before the XOR. Each later even char
                    // therefore depends on all earlier even chars.
                    evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
                }
                else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    // Same chaining as the even branch, applied only to odd positions.
                    oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // Stores the text so later calls that reach this slot skip decoding.
            decodedStrings[slot] = decoded
            return decoded
        }
    }

    /**
     * Non-null only between the opening and closing blocks of getControl's lifetime bracket. The
     * wire drop button also clears it.
     */
    private var _model : ConnectionConfigInternalWidgetModel? = null

    /**
     * Availability depends only on the application-level service, not on the project.
     */
    override fun isAvailable(project: Project): Boolean {
        return service<ConnectionConfigurationWidgetService>().isAvailable()
    }

    /**
     * Calls error(...), which throws IllegalStateException, whenever _model is null. That happens
     * before getControl's bracket opens, after it closes, and after a wire drop.
     */
    protected fun getModel(): ConnectionConfigInternalWidgetModel {
        return _model ?: error(decodeString(224653980 + (-29535).toChar().code, 224653980 + 28028, 138976327080353L.toInt()))
    }

    /**
     * Factory the subclass implements. getControl calls it inside the lifetime bracket.
     */
    abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

    /**
     * Invoked by the transport drop button in transportPanel.
     */
    abstract fun dropTransport(project: Project)

    /**
     * Invoked by the wire drop button in wirePanel. _model is cleared right after the call.
     */
    abstract fun dropWire(project: Project)

    /**
     * Names of four componentState properties. requireReset skips these when comparing state to
     * defaults. All four share one seed and are decoded once per instance, at construction.
     */
    private val propertiesExpandState: Array<String> = 106072204440465L.toInt().let { seed ->
        arrayOf(
            decodeString(602922000 - (-14581).toChar().code, -602922000 - -25958, seed),
            decodeString(602922000 - (-14580).toChar().code, 602922000 - (-13992).toChar().code, seed),
            decodeString(602922000 - (-14583).toChar().code, 602922000 - (-29764).toChar().code, seed),
            decodeString(602922000 - (-14582).toChar().code, 602922000 - (-30903).toChar().code, seed),
        )
    }

    /**
     * The bracket's opening block subscribes the model to proxy state and starts the wire stats
     * updater before publishing it in _model. The closing block runs when the lifetime ends and
     * clears _model. The panel builders below call getModel(), so they depend on the opening block
     * having run.
     */
    override fun getControl(lifetime: Lifetime, project: Project): BeControl {
        lifetime.bracketIfAlive({
            val model = getModel(lifetime, project)
            model.subscribeOnProxyState(lifetime)
            model.startWireStatsUpdater(lifetime)
            _model = model
        }, {
            _model = null
        })

        // Each section is built as its own grid so that its visibility can be switched
        // independently of the others.
        return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
            val enablePanel = verticalGrid {
                enableTogglePanel(lifetime)
            }
            val disablePanel = verticalGrid {
                disabledTextPanel()
            }
            val advancedPanel = verticalGrid {
                pingPanel(lifetime)
                connectionStatePanel(lifetime, project)
                connectionConfigPanel(lifetime)
                addAdditionalPanels(lifetime, project)
            }
            // The two visibilities are exclusive: null and false both count as disabled and show
            // only the disabled text, while true shows only the advanced panels.
            getModel().enabledProperty.advise(lifetime) { enabled ->
                disablePanel.setVisibility(enabled == null || enabled == false)
                advancedPanel.setVisibility(enabled == true)
            }
            // Stacks the sections top to bottom: enable row, disabled text, then the advanced
            // panels.
            verticalGrid {
                row {
                    enablePanel
                }
                row {
                    disablePanel
                }
                row {
                    advancedPanel
                }
            }.withMargin(15, 20, 20, 20)
        }
    }

    /**
     * Hook for subclasses. Anything added here appears at the end of the advanced panel, after the
     * connection config section.
     */
    open fun VerticalGridBuilder.addAdditionalPanels(lifetime: Lifetime, project: Project) {
        /* do nothing by default */
    }

    /**
     * newRowChild starts the row with the checkbox bound to enabledProperty, and existingRowChild
     * puts the reset link on that same row.
     */
    private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
        row {
            verticalGrid(decodeString(-382069050 - 870, 382069050 - 6284, 21891830380013L.toInt())) {
                newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
                    checkbox(PlatformSplitBundle.message(decodeString(-1542824970 - -(-26706).toChar().code,
                                                                      -1542824970 - -(-24412).toChar().code,
                                                                      88602423137578L.toInt())),
                             getModel().enabledProperty, lifetime)
                }
                existingRowChild(BeSizingType.Fit, 1) {
                    createResetButton(lifetime)
                }
            }
        }
    }

    /**
     * Returns false while the service is disabled. Otherwise it returns true when any stored
     * property of componentState, apart from those named in propertiesExpandState, differs from
     * its default.
     */
    private fun requireReset(): Boolean {
        if (!service<ConnectionConfigurationWidgetService>().isEnabled) return false
        // The filter returns false for a property whose name is in propertiesExpandState, so a
        // change in that property never makes the reset link appear.
        return !getModel().componentState.isEqualToDefault { property ->
            for (propertyName in propertiesExpandState) {
                if (propertyName == property.name) return@isEqualToDefault false
            }
            true
        }
    }

    /**
     * Compares only the properties that pass the filter. With none left it returns true, meaning
     * nothing needs a reset.
     */
    private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean {
        val properties = this.__getProperties().filter { filter(it as StoredProperty<Any>) }
        if (properties.isEmpty()) return true
        return properties.all {
            it as StoredProperty<*>
            it.isEqualToDefault()
        }
    }

    /**
     * Shows a single localized label, indented by DISABLED_LABEL_MARGIN_LEFT.
     */
    private fun VerticalGridBuilder.disabledTextPanel() {
        row {
            label(PlatformSplitBundle.message(decodeString(1057079550 - (-11649).toChar().code,
                                                           1056948480 + (-8991).toChar().code,
                                                           135440736651510L.toInt()))).withMargin(
                left = DISABLED_LABEL_MARGIN_LEFT
            )
        }
    }

    /**
     * Clicking the link calls resetConfiguration on the model. Its visibility is recomputed by
     * several triggers with different rules, listed below.
     */
    private fun createResetButton(lifetime: Lifetime): BeLink {
        val resetButton = link(PlatformSplitBundle.message(decodeString(-1921879410 + -(-16657).toChar().code,
                                                                        -1921879410 + -(-23279).toChar().code,
                                                                        127777198986522L.toInt())), lifetime) {
            getModel().resetConfiguration()
        }
        // When the enabled flag changes, the link shows only if the flag is true and requireReset
        // is true.
        getModel().enabledProperty.advise(lifetime) { enable ->
            resetButton.setVisibility(enable == true && requireReset())
        }
        // When a ping delay value changes, an empty value shows the link even if requireReset is
        // false.
        getModel().delayPingDirectProperty.subscribeOnChange(lifetime) { property ->
            resetButton.setVisibility(property.value.isEmpty() || requireReset())
        }
        getModel().delayPingUiProperty.subscribeOnChange(lifetime) { property ->
            resetButton.setVisibility(property.value.isEmpty() || requireReset())
        }
        // Each connection config property re-evaluates requireReset whenever it changes.
        getModel().connectionConfigProperties.forEach { property ->
            property.subscribeOnChange(lifetime) {
                resetButton.setVisibility(requireReset())
            }
        }

        // Sets the initial visibility from requireReset alone, before any of the triggers above
        // fire.
        resetButton.setVisibility(requireReset())
        return resetButton
    }

    /**
     * Holds the direct row first and the UI row second. The initial expanded state is read from
     * componentState, and each later toggle is written back to it.
     */
    private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
        row {
            val seed = 91993672219624L.toInt()
            verticalGrid(decodeString(232256040 + (-21708).toChar().code, 232256040 + (-23884).toChar().code, seed)) {
                createPingRow(lifetime, PingKind.DIRECT)
                createPingRow(lifetime, PingKind.UI)
            }.inCollapsiblePanel(PlatformSplitBundle.message(decodeString(232256040 + (-21707).toChar().code,
                                                                          232256040 + (-2838).toChar().code, seed)),
                                 getModel().componentState.pingPanelExpanded)
                .also {
                    it.isExpanded.advise(lifetime) { expand ->
                        getModel().componentState.pingPanelExpanded = expand
                    }
                }
        }
    }

    /**
     * Each ping kind selects its own live ping property and its own delay property from the model.
     */
    private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
        val pingProperty = when (kind) {
            PingKind.DIRECT -> getModel().pingsDirectProperty
            PingKind.UI -> getModel().pingUiProperty
        }
        val delayProperty = when (kind) {
            PingKind.DIRECT -> getModel().delayPingDirectProperty
            PingKind.UI -> getModel().delayPingUiProperty
        }
        // Text that does not parse as a Long is replaced by an empty string before the text box
        // binds to it. For example, "abc" becomes "", while "250" stays as it is.
        if (delayProperty.value.value.toLongOrNull() == null) {
            delayProperty.value.set("")
        }
        // Row layout: the kind's description, the live ping value in monospace, a localized label,
        // the delay text box, and the unit combobox.
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
            withSubItemMargin(label(kind.description))
        }
        existingRowChild(BeSizingType.Fit, 1) {
            label(pingProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
                .withMinSize(50).withMargin(left = 20)
        }
        existingRowChild(BeSizingType.Fit, 1) {
            label(PlatformSplitBundle.message(decodeString(1661050110 + (-16575).toChar().code,
                                                           -1661050110 + -(-20224).toChar().code,
                                                           53032595077769L.toInt()))).withMargin(left = 25)
        }
        existingRowChild(BeSizingType.Fit, 1) {
            textBox(delayProperty.value, lifetime)
                .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
                .withMargin(left = 5)
        }
        existingRowChild(BeSizingType.Fit, 1) {
            durationUnitComboBox(lifetime, delayProperty)
        }
    }

    /**
     * Follows the same collapsible pattern as pingPanel, with its expanded state stored in
     * connectionStatePanelExpanded.
     */
    private fun VerticalGridBuilder.connectionStatePanel(lifetime: Lifetime, project: Project) {
        row {
            val seed = 8140492626407L.toInt()
            verticalGrid(decodeString(-1529586900 - 7132, 1529586900 + 18273, seed)) {
                transportPanel(lifetime, project)
                wirePanel(lifetime, project)
            }.inCollapsiblePanel(PlatformSplitBundle.message(decodeString(-1529586900 - 7125, 1529586900 + 21101, seed)),
                                 getModel().componentState.connectionStatePanelExpanded).also {
                it.isExpanded.advise(lifetime) { expand ->
                    getModel().componentState.connectionStatePanelExpanded = expand
                }
            }
        }
    }

    /**
     * The transport speed label takes the Fill width, which pushes the drop button to the row's
     * end.
     */
    private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
            withSubItemMargin(label(PlatformSplitBundle.message(decodeString(315223350 + (-5284).toChar().code,
                                                                             315223350 + (-19516).toChar().code,
                                                                             25971351961123L.toInt()))))
        }
        existingRowChild(BeSizingType.Fill, 1) {
            label(getModel().transportSpeedStateProperty, lifetime)
                .withCustomTextStyle(BeFontStyle.MONOSPACE)
        }
        existingRowChild(BeSizingType.Fit, 1) {
            button(PlatformSplitBundle.message(decodeString(57146520 + 16287, 57146520 + 18629,
                                                            87862088817285L.toInt())), lifetime) {
                dropTransport(project)
            }.withMargin(left = 20)
        }
    }

    /**
     * A description label, the wire connection state in monospace, and a drop button.
     */
    private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
            withSubItemMargin(label(PlatformSplitBundle.message(decodeString(-97516080 - -3202, -97516080 - -10802,
                                                                             100738555442401L.toInt()))))
        }
        existingRowChild(BeSizingType.Fit, 1) {
            label(getModel().wireConnectionStateProperty, lifetime)
                .withCustomTextStyle(BeFontStyle.MONOSPACE)
        }
        existingRowChild(BeSizingType.Fit, 1) {
            button(PlatformSplitBundle.message(decodeString(452715780 + (-19814).toChar().code,
                                                            -452846850 - -(-1900).toChar().code,
                                                            119764710289698L.toInt())), lifetime) {
                dropWire(project)
                // After the drop, getModel() throws until a new getControl call assigns a model.
                _model = null
            }.withMargin(left = 20)
        }
    }

    /**
     * Follows the same collapsible pattern, with its expanded state stored in
     * connectionConfigPanelExpanded.
     */
    private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
        row {
            val seed = 1746971302497L.toInt()
            verticalGrid(decodeString(1080410010 - 17086, -1080410010 - -(-17117).toChar().code, seed)) {
                connectionControlPanel(lifetime)
            }.inCollapsiblePanel(PlatformSplitBundle.message(decodeString(1080410010 - 17083, -1080410010 - -27599, seed)),
                                 getModel().componentState.connectionConfigPanelExpanded).also {
                it.isExpanded.advise(lifetime) { expand ->
                    getModel().componentState.connectionConfigPanelExpanded = expand
                }
            }
        }
    }

    /**
     * Resolves to the SpanGridBuilder overload of connectionConfigPanel, because the receiver here
     * is a SpanGridBuilder.
     */
    private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
        connectionConfigPanel(lifetime)
    }

    private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
        // Adds one row per property, in the order of the model's list.
        getModel().connectionConfigProperties.forEach {
            addConnectionConfigProperty(lifetime, it)
        }
    }

    /**
     * Row: the property name, a validated number text box, and then either a unit combobox or a
     * fixed suffix label.
     */
    private fun SpanGridBuilder.addConnectionConfigProperty(
        lifetime: Lifetime,
        connConfigProperty: ConnectionConfigProperty<*>
    ) {
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
            withSubItemMargin(label(connConfigProperty.name))
        }
        // Text that does not parse as a Long is cleared before binding, as in createPingRow.
        if (connConfigProperty.value.value.toLongOrNull() == null) {
            connConfigProperty.value.set("")
        }
        existingRowChild(BeSizingType.Fit, 1) {
            textBox(connConfigProperty.value, lifetime)
                .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
                .withMargin(left = 10)
        }
        // A duration property gets a unit combobox, and an int property gets a label holding its
        // fixed suffix. Any other subtype throws while the tab is being built.
        val description = when (connConfigProperty) {
            is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, connConfigProperty)
            is ConnectionConfigIntProperty -> label(Property(connConfigProperty.suffix), lifetime)
            else -> {
                error(decodeString(-2022803310 - -(-25199).toChar().code, -2022803310 - -(-23704).toChar().code,
                                   68098729242789L.toInt()))
            }
        }

        existingRowChild(BeSizingType.Fit, 1) {
            description.withMargin(left = 5)
        }
    }

    /**
     * Uses toIntOrNull, so empty text, non-digits and values beyond the Int range all get the
     * first message. For example, "-3" gets the second message, while "0" and "12" pass.
     */
    private fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
        val seed = 107475662828732L.toInt()
        val value = valueString.toIntOrNull()
        return when {
            value == null -> {
                ValidationCheckResult(decodeString(1598791860 - 3705, 1598791860 + 20490, seed))
            }
            value < 0 -> {
                ValidationCheckResult(decodeString(1598791860 - 3704, 1598791860 + 10300, seed))
            }
            else -> {
                ValidationCheckResult(validationState = ValidationStates.validationPassed)
            }
        }
    }


    /**
     * Binds the combobox to the property's unit. The choices come from the model's
     * durationUnitValues, each shown through shorten.
     */
    private fun durationUnitComboBox(lifetime: Lifetime, connConfigProperty: ConnectionConfigDurationProperty): BeControl {
        return combobox(connConfigProperty.unit, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues) { label(shorten(it)) }
            .withMargin(left = 5)
            .withMaxSize(150)
    }

    /**
     * Shared by the rows in all sections so that their first labels line up at the same indent.
     */
    protected fun withSubItemMargin(control: BeControl) = control.withMargin(left = SUB_ITEM_MARGIN_LEFT)

    /**
     * Milliseconds get a decoded short text, while every other unit shows its enum name, for
     * example "SECONDS".
     */
    @NlsSafe
    private fun shorten(unit: DurationUnit): String {
        return if (unit == DurationUnit.MILLISECONDS) {
            decodeString(108394890 - (-21049).toChar().code, -108394890 - -(-12675).toChar().code, 86414633643329L.toInt())
        }
        else {
            unit.name
        }
    }
}
