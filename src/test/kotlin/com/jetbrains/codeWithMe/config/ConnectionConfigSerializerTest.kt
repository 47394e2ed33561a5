/*
 * Checks ConnectionConfigSerializer with the default Json. required holds the five elements every
 * config must carry, and each test builds its input from it. The inputs are a full file that must
 * survive a round trip, the text with one element cut out, the bare required set, and values of
 * the wrong kind. The last test round-trips ProjectInfo through its URI serializer.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

@OptIn(ExperimentalSerializationApi::class)
class ConnectionConfigSerializerTest {
  private val required = """"id":"a","name":"b","kind":"TCP","server":"tcp://127.0.0.1:1","fallback":"tcp://127.0.0.1:2""""

  @Test
  fun `a config file round-trips to an equal object`() {
    // trimMargin strips each line up to the |, leaving one JSON object that breaks only between
    // elements.
    val text = """{$required,"user":"u","reconnect":false,"endpoints":["turn://127.0.0.1:3"],"distribution":"file:///d",
      |"options":{"o":"1"},"features":[{"name":"f","version":"1"}],"debug":true,"clientVersion":"1.0",
      |"environment":{"k":"v"},"description":"d","compression":false,"token":"t"}""".trimMargin()
    val config = Json.decodeFromString(ConnectionConfigSerializer, text)
    assertEquals(ConnectionKind.TCP, config.kind)
    assertEquals(listOf(Endpoint("turn://127.0.0.1:3")), config.endpoints)
    assertEquals(Options(mapOf("o" to "1")), config.options)
    // Decode, encode, then decode again: the result must equal the first decoded config.
    assertEquals(config, Json.decodeFromString(ConnectionConfigSerializer, Json.encodeToString(ConnectionConfigSerializer, config)))
  }

  @Test
  fun `a missing required element fails naming it`() {
    // Cuts the fallback element, with its leading comma, out of required.
    val text = "{" + required.replace(""","fallback":"tcp://127.0.0.1:2"""", "") + "}"
    val e = assertThrows<MissingFieldException> { Json.decodeFromString(ConnectionConfigSerializer, text) }
    assertEquals(listOf("fallback"), e.missingFields)
  }

  @Test
  fun `optional elements left out decode to their defaults and are not written back`() {
    // With the optional elements left out, reconnect is true and user and options are null.
    val config = Json.decodeFromString(ConnectionConfigSerializer, "{$required}")
    assertTrue(config.reconnect)
    assertNull(config.user)
    assertNull(config.options)
    // Defaults are not written, so the output is exactly the input text.
    assertEquals("{$required}", Json.encodeToString(ConnectionConfigSerializer, config))
    // Writing the defaults out explicitly decodes to the same config as leaving them out.
    assertEquals(config, Json.decodeFromString(ConnectionConfigSerializer, "{$required,\"reconnect\":true,\"user\":null}"))
  }

  @Test
  fun `an element of the wrong kind is refused`() {
    assertThrows<SerializationException> { Json.decodeFromString(ConnectionConfigSerializer, "{${required.replace("TCP", "UDP")}}") }
    assertThrows<SerializationException> {
      // Here the server element is an object instead of a string.
      Json.decodeFromString(ConnectionConfigSerializer, "{${required.replace("\"tcp://127.0.0.1:1\"", "{\"url\":\"x\"}")}}")
    }
  }

  @Test
  fun `a project with URIs round-trips through the URI serializer`() {
    // A query string and a bracketed IPv6 host check that the whole URI text is kept.
    val project = ProjectInfo(
      name = "p", serverUri = URI("tcp://127.0.0.1:5990/p?x=1"), fallbackUri = URI("quic://[::1]:5991"),
      auth = Credentials("u"), capabilities = setOf(ComponentInfo("c")), entries = listOf(EntryInfo("k", "v")),
    )
    val text = Json.encodeToString(ProjectInfo.serializer(), project)
    // The second argument is the failure message, so a miss prints the JSON.
    assertTrue(text.contains("\"serverUri\":\"tcp://127.0.0.1:5990/p?x=1\""), text)
    assertEquals(project, Json.decodeFromString(ProjectInfo.serializer(), text))
  }
}
