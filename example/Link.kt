/*
 * Builds a JoinLink from the single argument and prints its id and names; any exception the
 * constructor throws is printed as the reason for refusal.
 */
package example

import com.jetbrains.codeWithMe.certs.JoinLink

/** `link KEY`: verifies a link (a licence key) and prints what it grants, or why it is refused. */
fun linkJob(args: List<String>) {
  val key = args.singleOrNull() ?: return println("usage: link KEY")
  try {
    val link = JoinLink(key)
    println("link ${link.id} accepted for: ${link.names.joinToString()}")
  }
  catch (e: Exception) {
    println("link refused: ${e.message}")
  }
}
