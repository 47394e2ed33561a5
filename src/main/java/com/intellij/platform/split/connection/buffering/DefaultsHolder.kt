/*
 * Declares a private class whose only member is an empty companion object.
 */
package com.intellij.platform.split.connection.buffering

private class DefaultsHolder {

  companion object
}
