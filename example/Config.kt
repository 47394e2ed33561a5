/*
 * Decodes a JSON file into one of five connection config classes picked by name, prints the
 * decoded object, and encodes it back to JSON with the same serializer, so the round trip through
 * the project's serializers can be checked by eye. The map of names to serializers also builds the
 * usage text. Bad arguments exit with status 2 and a decoding error exits with status 1.
 */
package example

import com.jetbrains.codeWithMe.config.ClientConfig
import com.jetbrains.codeWithMe.config.ClientDistribution
import com.jetbrains.codeWithMe.config.ConnectionConfigSerializer
import com.jetbrains.codeWithMe.config.ConnectionInfo
import com.jetbrains.codeWithMe.config.ProjectInfo
import java.io.File
import kotlin.system.exitProcess
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** `config KIND FILE`: reads FILE as the config class KIND with the project's serializers, prints the object and its JSON again. */
fun configJob(args: List<String>) {
  val serializers: Map<String, KSerializer<*>> = mapOf(
    "ConnectionConfig" to ConnectionConfigSerializer,
    "ClientConfig" to ClientConfig.serializer(),
    "ClientDistribution" to ClientDistribution.serializer(),
    "ConnectionInfo" to ConnectionInfo.serializer(),
    "ProjectInfo" to ProjectInfo.serializer(),
  )
  // The cast lets one Json call decode and encode whichever class was chosen. A name that is not
  // in the map gives null, and so does a missing first argument.
  @Suppress("UNCHECKED_CAST")
  val serializer = serializers[args.getOrNull(0)] as KSerializer<Any>?
  if (serializer == null || args.size != 2) {
    System.err.println("usage: config ${serializers.keys.joinToString("|")} FILE")
    exitProcess(2)
  }
  val value = try {
    Json.decodeFromString(serializer, File(args[1]).readText())
  }
  catch (e: SerializationException) {
    System.err.println("config: ${e.message}")
    exitProcess(1)
  }
  println(value)
  println(Json.encodeToString(serializer, value))
}
