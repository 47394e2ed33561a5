// Stand-in for the host framework's printing helper (com.jetbrains.rd.util.string): a readable text of any value.
package com.jetbrains.rd.util.string

import java.nio.ByteBuffer

fun Any?.printToString(): String = when (this) {
  is ByteBuffer -> "ByteBuffer(position=${position()}, limit=${limit()}, capacity=${capacity()})"
  else -> toString()
}
