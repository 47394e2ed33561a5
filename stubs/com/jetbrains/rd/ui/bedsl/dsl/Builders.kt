// Stand-in for the host IDE's UI DSL (bedsl.dsl): grid builders, the controls bound to properties,
// and the layout and validation settings, over the plain control tree of com.jetbrains.ide.model.uiautomation.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/** Rows stacked one under another, each a control of its own. */
class VerticalGridBuilder {
  internal val rows = mutableListOf<List<BeControl>>()

  fun row(init: () -> BeControl) {
    rows += listOf(init())
  }
}

/** Rows of cells: [newRowChild] opens a row, [existingRowChild] adds a cell to the last one. */
class SpanGridBuilder {
  internal val rows = mutableListOf<MutableList<BeControl>>()

  @Suppress("UNUSED_PARAMETER")
  fun newRowChild(columnSizing: BeSizingType, rowSizing: BeSizingType, span: Int, init: () -> BeControl) {
    rows += mutableListOf(init())
  }

  @Suppress("UNUSED_PARAMETER")
  fun existingRowChild(columnSizing: BeSizingType, span: Int, init: () -> BeControl) {
    rows.last() += init()
  }
}

fun verticalGrid(init: VerticalGridBuilder.() -> Unit): BeGrid = VerticalGridBuilder().apply(init).let { BeGrid(null, it.rows, true) }

fun verticalGrid(id: String, init: SpanGridBuilder.() -> Unit): BeGrid = SpanGridBuilder().apply(init).let { BeGrid(id, it.rows, false) }

fun scrollablePanel(scrollbarPolicy: BeScrollbarPolicy, content: () -> BeControl): BeScrollablePanel =
  BeScrollablePanel(content(), scrollbarPolicy)

fun label(text: String): BeLabel = BeLabel(Property(text))

fun label(text: IPropertyView<String>, lifetime: Lifetime): BeLabel =
  BeLabel(Property(text.value)).also { label -> text.advise(lifetime) { label.text.set(it) } }

@Suppress("UNUSED_PARAMETER")
fun checkbox(text: String, checked: IProperty<Boolean>, lifetime: Lifetime): BeCheckbox = BeCheckbox(text, checked)

@Suppress("UNUSED_PARAMETER")
fun textBox(text: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(text)

@Suppress("UNUSED_PARAMETER")
fun <T> combobox(selected: IProperty<T>, lifetime: Lifetime, items: List<T>, render: (T) -> BeControl): BeComboBox<T> =
  BeComboBox(selected, items, render)

/** Checks the text on each change; a failed check shows its message beside the box. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  text.advise(lifetime) { value ->
    val result = rule(value)
    validationMessage = if (result.validationState == ValidationStates.validationPassed) null else result.message
  }
}

fun <T : BeControl> T.withMargin(top: Int = 0, right: Int = 0, bottom: Int = 0, left: Int = 0): T =
  apply { margin = BeMargin(top, right, bottom, left) }

fun <T : BeControl> T.withMinSize(size: Int): T = apply { minSize = size }

fun <T : BeControl> T.withMaxSize(size: Int): T = apply { maxSize = size }

fun <T : BeControl> T.withCustomTextStyle(style: BeFontStyle): T = apply { fontStyle = style }
