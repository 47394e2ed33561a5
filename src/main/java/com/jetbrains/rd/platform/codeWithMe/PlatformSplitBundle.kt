/*
 * Loads the resource bundle on the first message call and returns the text stored for a key. A key
 * the bundle lacks throws MissingResourceException.
 */
package com.jetbrains.rd.platform.codeWithMe

import java.util.ResourceBundle

/** The texts of the connection layer's UI, by key. */
object PlatformSplitBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.PlatformSplitBundle") }

  fun message(key: String): String = bundle.getString(key)
}
