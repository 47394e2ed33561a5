// Stand-in for the host IDE's UI DSL: the result of a text box's validation rule.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

class ValidationCheckResult(
  val message: String? = null,
  val validationState: ValidationStates = ValidationStates.validationError,
)
