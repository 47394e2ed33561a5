// Stand-in for the host IDE's UI automation model (BeControl and its kinds): a plain control tree
// that keeps what the code sets on it and prints itself, one control a line.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

enum class BeFontStyle { REGULAR, MONOSPACE }

enum class BeScrollbarPolicy { VERTICAL }

enum class BeSizingType { Fit, Fill }

enum class ValidationStates { validationPassed, validationError }

class BeMargin(val top: Int, val right: Int, val bottom: Int, val left: Int)

abstract class BeControl {
  val visible: IProperty<Boolean> = Property(true)
  var margin: BeMargin = BeMargin(0, 0, 0, 0)
  var minSize: Int = 0
  var maxSize: Int = Int.MAX_VALUE
  var fontStyle: BeFontStyle = BeFontStyle.REGULAR

  open val children: List<BeControl> get() = emptyList()

  /** The control on one line, without its children. */
  abstract fun describe(): String

  /** The visible part of the tree, indented by depth. */
  fun print(): String = buildString { print(this, 0) }

  open fun print(out: StringBuilder, depth: Int) {
    if (!visible.value) return
    out.append("  ".repeat(depth)).append(describe()).append('\n')
    for (child in children) child.print(out, depth + 1)
  }
}

class BeLabel(val text: IProperty<String>) : BeControl() {
  override fun describe(): String = text.value
}

class BeCheckbox(val text: String, val checked: IProperty<Boolean>) : BeControl() {
  override fun describe(): String = (if (checked.value) "[x] " else "[ ] ") + text
}

class BeTextBox(val text: IProperty<String>) : BeControl() {
  /** The message of the last failed validation, null while the text passes. */
  var validationMessage: String? = null

  override fun describe(): String = "[" + text.value + "]" + (validationMessage?.let { " ! $it" } ?: "")
}

class BeComboBox<T>(val selected: IProperty<T>, val items: List<T>, private val render: (T) -> BeControl) : BeControl() {
  override fun describe(): String = render(selected.value).describe() + " v"
}

open class BeButton(val text: String, private val action: () -> Unit) : BeControl() {
  fun click() = action()
  override fun describe(): String = "($text)"
}

class BeLink(text: String, action: () -> Unit) : BeButton(text, action) {
  override fun describe(): String = "<$text>"
}

/** A grid: each row a line of cells, or, with [nested], each row a control of its own. */
class BeGrid(val id: String?, val rows: List<List<BeControl>>, private val nested: Boolean) : BeControl() {
  override val children: List<BeControl> get() = rows.flatten()

  override fun describe(): String = "grid" + (id?.let { " $it" } ?: "")

  override fun print(out: StringBuilder, depth: Int) {
    if (!visible.value) return
    if (nested && id == null) return children.forEach { it.print(out, depth) }
    if (nested) return super.print(out, depth)
    for (row in rows) {
      val cells = row.filter { it.visible.value }
      if (cells.isNotEmpty()) out.append("  ".repeat(depth)).append(cells.joinToString(" | ") { it.describe() }).append('\n')
    }
  }
}

class BeCollapsiblePanel(val title: String, val content: BeControl, expanded: Boolean) : BeControl() {
  val isExpanded: IProperty<Boolean> = Property(expanded)
  override val children: List<BeControl> get() = if (isExpanded.value) listOf(content) else emptyList()
  override fun describe(): String = (if (isExpanded.value) "v " else "> ") + title
}

class BeScrollablePanel(val content: BeControl, val scrollbarPolicy: BeScrollbarPolicy) : BeControl() {
  override val children: List<BeControl> get() = listOf(content)
  override fun describe(): String = "scrollable panel"
}
