/*
 * Asks the transport registry for a TCP transport. The TCP creator is wrapped so that every
 * attempt and every failure is printed before the registry retries or gives up. With --listen, a
 * loopback server is opened on the same port first, so attempts can succeed without an outside
 * server. The lifetime and the server are released in the finally block whatever the outcome.
 */
package example

import com.intellij.platform.split.connection.creators.TcpTransportCreator
import com.intellij.platform.split.connection.creators.TransportCreator
import com.intellij.platform.split.connection.creators.TransportCreatorRegistry
import com.intellij.platform.split.connection.creators.TransportInfo
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.ExecutionException

/** `connect HOST:PORT RETRIES [--listen]`: asks the registry for a transport and prints each attempt and the outcome. */
fun connectJob(args: List<String>) {
  // Splitting at the last colon keeps everything before it as the host, so "localhost:8080" gives
  // host "localhost" and port 8080. If there is no colon, the whole argument goes to toInt.
  val host = args[0].substringBeforeLast(':')
  val port = args[0].substringAfterLast(':').toInt()
  val server = if ("--listen" in args) ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) else null
  val tcp = TcpTransportCreator(InetSocketAddress(host, port))
  var attempts = 0
  // Delegation keeps every other member of the TCP creator, and only createTransport is wrapped.
  // getOrThrow rethrows the failure after printing it, so the registry still sees it.
  val printing = object : TransportCreator by tcp {
    override suspend fun createTransport(lifetimeDefinition: LifetimeDefinition): TransportInfo? {
      println("attempt ${++attempts}: ${tcp.name}")
      return runCatching { tcp.createTransport(lifetimeDefinition) }.onFailure { println("attempt $attempts failed: ${it.message}") }.getOrThrow()
    }
  }
  val lifetime = LifetimeDefinition()
  try {
    println("transport: ${TransportCreatorRegistry(lifetime, listOf(printing)).createTransport("connect", args[1].toInt()).get().name}")
  }
  catch (e: ExecutionException) {
    println("no transport: ${e.cause?.message}")
  }
  finally {
    lifetime.terminate()
    server?.close()
  }
}
