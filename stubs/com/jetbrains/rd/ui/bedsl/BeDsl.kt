// Stand-in for the host IDE's UI DSL (bedsl): builds the plain control tree of
// com.jetbrains.ide.model.uiautomation and binds its controls to properties for a lifetime.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

@Suppress("UNUSED_PARAMETER")
fun button(text: String, lifetime: Lifetime, action: () -> Unit): BeButton = BeButton(text, action)

@Suppress("UNUSED_PARAMETER")
fun link(text: String, lifetime: Lifetime, action: () -> Unit): BeLink = BeLink(text, action)
