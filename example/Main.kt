/*
 * Dispatches on the first command-line argument to one job function and passes it the remaining
 * arguments. Once the job returns, the process exits with status 0. An unknown or missing job name
 * prints the usage text to standard error and exits with status 2.
 */
package example

import kotlin.system.exitProcess

/** The host's part: runs one job of the connection layer, named by the first argument. */
fun main(args: Array<String>) {
  val rest = args.drop(1)
  when (args.firstOrNull()) {
    "frames" -> framesJob(rest)
    "session" -> sessionJob(rest)
    "config" -> configJob(rest)
    "link" -> linkJob(rest)
    "tab" -> tabJob(rest)
    "states" -> statesJob(rest)
    "connect" -> connectJob(rest)
    "turn" -> turnJob(rest)
    "quic" -> quicJob(rest)
    else -> {
      System.err.println(USAGE)
      exitProcess(2)
    }
  }
  // exitProcess ends the JVM even while non-daemon threads started by a job are still alive.
  exitProcess(0)
}

/**
 * trimIndent removes the common leading indentation, so the usage text starts at the left margin.
 */
private val USAGE = """
  usage: JOB ARGS...
    frames MESSAGE...              frames over a loopback TCP connection
    session MESSAGE...             a frame session that survives a transport replacement
    config KIND FILE               reads FILE as the config class KIND and writes it again as JSON
    link KEY                       verifies a link (a licence key) and prints the reason it is refused
    states KIND...                 requests each connection state in turn and prints what the holder does
    connect HOST:PORT RETRIES [--listen]  asks for a TCP transport, retrying; --listen listens on the port first
    turn SERVER:PORT USER PASSWORD relays a text to a loopback peer through a TURN server and back
    tab [TEXT]                     the control-center connection tab over a live loopback session, step by step
    quic MESSAGE...                frames between two QUIC transports on loopback, then one side closes
""".trimIndent()
