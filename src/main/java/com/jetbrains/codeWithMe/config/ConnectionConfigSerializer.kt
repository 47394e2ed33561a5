/*
 * Converts ConnectionConfig to and from any kotlinx.serialization format through a hand-written
 * GeneratedSerializer with 17 elements. The init block first rebuilds a table of 21 strings by
 * XOR-unscrambling two literal sources into strings, then builds the descriptor, taking its serial
 * name and element names from decodeString. serialize hands field writing to
 * ConnectionConfig.write$Self. deserialize reads elements either in fixed order or by index,
 * records each one in a bitmask, and passes the values to the constructor. The file-level Suppress
 * lets the code reach kotlinx internal declarations such as PluginGeneratedSerialDescriptor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Opts in because GeneratedSerializer and PluginGeneratedSerialDescriptor are internal or
 * experimental kotlinx APIs.
 */
@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
object ConnectionConfigSerializer: GeneratedSerializer<ConnectionConfig> {
  /**
   * Holds the per-character masks for init: the character at chunk offset i is XORed with the
   * source key XOR TABLE[i % 7], so the masks repeat every seven characters.
   */
  private val TABLE: IntArray = intArrayOf(95, 1, 21, 15, 83, 56, 34)
  
  /**
   * Picks the offset for decodeString, indexed by the low byte of a chunk's first character;
   * getOrElse returns 35 when that index lies outside the array.
   */
  private val LOOKUP: IntArray = intArrayOf(172, 144, 33, 41, 186, 132, 71, 167, 165, 148, 79, 170, 101, 16, 83, 244, 28, 107, 250, 204, 201, 87, 72, 255, 218, 13, 154, 100, 213, 149, 26, 193, 4, 64, 214, 192, 78, 102, 162, 221, 155, 1, 119, 232, 111, 180, 31, 48, 234, 34, 108, 14, 129, 2, 195, 210, 81, 166, 7, 145, 222, 70, 52, 176, 200, 8, 3, 246, 205, 38, 88, 223, 105, 127, 248, 134, 211, 142, 117, 198, 0, 229, 6, 209, 156, 146, 112, 126, 141, 219, 110, 91, 104, 23, 29, 15, 109, 199, 164, 159, 98, 27, 196, 240, 131, 137, 17, 24, 68, 216, 241, 237, 163, 152, 5, 254, 56, 114, 235, 184, 143, 174, 12, 157, 121, 153, 90, 188, 239, 225, 161, 37, 89, 74, 60, 125, 18, 9, 39, 103, 238, 50, 99, 94, 118, 40, 61, 168, 251, 44, 175, 245, 85, 66, 178, 32, 181, 179, 47, 80, 57, 160, 62, 220, 147, 228, 67, 77, 42, 46, 115, 45, 207, 25, 97, 30, 252, 206, 253, 59, 122, 203, 76, 158, 138, 182, 173, 150, 82, 86, 183, 197, 185, 84, 191, 58, 106, 75, 249, 20, 54, 243, 151, 226, 227, 140, 202, 215, 171, 49, 177, 130, 95, 120, 73, 92, 231, 135, 189, 217, 21, 113, 116, 51, 96, 133, 236, 63, 93, 242, 169, 128, 212, 19, 190, 10, 22, 65, 136, 36, 224, 208, 124, 43, 247, 230, 233, 11, 139, 123, 194, 53, 187, 69, 55)
  
  /**
   * Holds the scrambled chunks filled by init, indexed by decodeString; entries are never
   * overwritten, so a chunk can be decoded again only through the cache.
   */
  private val strings: Array<String?>
  
  /**
   * Caches decodeString results, one slot per chunk; null means that slot has not been decoded
   * yet.
   */
  private val decodedStrings: Array<String?>
  
  /**
   * Lists 17 elements whose order must match childSerializers, the deserialize indices and the
   * seenMask bits.
   */
  override val descriptor: SerialDescriptor
  
  init {
    // Only the low 32 bits take part, through toInt, in every decodeString call.
    val seed = 98838833952754L
    // Has room for 21 chunks; if the sources yielded more, the write at chunks[count++] would
    // throw.
    val chunks: Array<String?> = arrayOfNulls<String>(21)
    var count = 0
    // Takes its first chunk length and key from the variables below; position starts at -1 because
    // the loop increments it before cutting a chunk.
    var source = "B\u001c\u0008\u0012N\u0025\u003f"
    var sourceLength = source.length
    var chunkLength = 7
    var position = -1
    var key = 48
    var lastSource = false
    // The table is stored as length-prefixed chunks in two sources, each with its own key
    while (true) {
      // Steps over the length character, or moves from -1 to 0 on the first pass. Here the first
      // source is 7 characters long and its first chunk is also 7, so position reaches 7 after
      // that chunk and this source yields exactly one chunk.
      position++
      val cs: CharArray = source.substring(position, position + chunkLength).toCharArray()
      var charIndex = 0
      do {
        // Unmasks one character in place. For example, offset 8 uses TABLE[1], because 8 % 7 is 1.
        cs[charIndex] = (cs[charIndex].code xor (key xor TABLE[charIndex % TABLE.size])).toChar()
        charIndex++
      } while (charIndex < cs.size)
      // Interning lets equal chunks share one instance.
      chunks[count++] = String(cs).intern()
      position += chunkLength
      // The character just after a chunk gives, as its code, the length of the next chunk in the
      // same source.
      if (position < sourceLength) {
        chunkLength = source[position].code
        continue
      }
      // Stops once the second source runs out; after the first source, control falls through and
      // the loop switches sources.
      if (lastSource) break
      // Provides the second source, whose first chunk length is 10 and whose key is 69; lastSource
      // makes its end terminate the loop.
      source = "7i\u007dg\u003bPJ7i\u007d\u0001707D\u0097\u00e6Df\u007e\u00d2\u00ef\u0006j\u00ffN\u00d7\u0002\u00d68\u00ff\u00a4k\u00f8\u00f4\u0000\u008d\u0008\u0007\u00b1\u0024g\u00e62t\u0092\u003e\u00b2\u009e8\u0000xz\u00ae\u00c0\u00a1\u007cb\u00a9\u009a\u00cc\u0002\u00c0\u00e5\u0004\u0008\u008c\u00dc\u007b\u0004i\u00eeV\u003f\u0004\u008cK\u003c\u00c4\u0005\u00a3\u00f0\u00f6\u003b\u00aa\u0006\u001ds\u00df\u0013\u00be\u009c\u0008a\u00b9\u00f9\u00d4\u00a0\u002e\u00fcV\u0009G4\u00a4\u00e2\u00e9\u0084\u005e\u00e5\u00de\u0009\u0026\u00c1z\u0029\u00d4\u0006\u00d3E\u0002\u000c\u007c\u00d9\u0007\u00c9\u0093\u009e\u0089W\u00c3K\u002f\u005f\u0007\u0082\u0095\u00b5g\u003f\u00f2\u00b3\u0008\u00d9l\u00e3\u00f2X\u00e2\u0010\u00a6\u0005\u0009\u00c3\u00b8\u0006B\u000d\u0002\u00f15x\u0090\u0086B\u00fa\u000e\u00f6V\u00b0\u00d4\u000b2r\u00eaF\u008b\u00d7\u0086\u00a0\u00be\u00a9\u00a8\u000b\u0085\u00a58\u00dct\u00c9g\u00bcS\u0011\u0082\u000b\u00c9\u00e3HL\u00a7\u00a6\u001e\u00db\u001f\u001a\u000b"
      sourceLength = source.length
      chunkLength = 10
      position = -1
      key = 69
      lastSource = true
    }
    // These arrays must be set before the descriptor is built, because decodeString reads both of
    // them.
    strings = chunks
    decodedStrings = arrayOfNulls<String>(21)
    // Passing this as the generated serializer lets the descriptor get element serializers from
    // childSerializers. The second addElement argument marks an element as optional: elements 0,
    // 1, 2, 5 and 6 are required and all the others are optional.
    descriptor = PluginGeneratedSerialDescriptor(decodeString(-1248435283, -1248439056, seed.toInt()), this, 17).apply {
      addElement(decodeString(-1248435286, 1248458114, seed.toInt()), false)
      addElement(decodeString(-1248435285, 1248449668, seed.toInt()), false)
      addElement(decodeString(-1248435288, 1248442084, seed.toInt()), false)
      addElement(decodeString(-1248435287, -1248437152, seed.toInt()), true)
      addElement(decodeString(-1248435290, 1248454257, seed.toInt()), true)
      addElement(decodeString(-1248435289, 1248431849, seed.toInt()), false)
      addElement(decodeString(-1248435292, -1248440760, seed.toInt()), false)
      addElement(decodeString(-1248435291, -1248437324, seed.toInt()), true)
      addElement(decodeString(-1248435294, 1248444101, seed.toInt()), true)
      addElement(decodeString(-1248435293, 1248448308, seed.toInt()), true)
      addElement(decodeString(-1248435296, 1248428478, seed.toInt()), true)
      addElement(decodeString(-1248435295, 1248456749, seed.toInt()), true)
      addElement(decodeString(-1248435266, 1248450993, seed.toInt()), true)
      addElement(decodeString(-1248435265, 1248445607, seed.toInt()), true)
      addElement(decodeString(-1248435268, 1248429082, seed.toInt()), true)
      addElement(decodeString(-1248435267, 1248437177, seed.toInt()), true)
      addElement(decodeString(-1248435270, -1248444992, seed.toInt()), true)
    }
  }
  
  // Decodes an entry of the string table once and caches the result
  private inline fun decodeString(id: Int, salt: Int, seed: Int) : String {
    // Masks the index to 16 bits; it must land in 0..20, or the array reads throw.
    val index = (id xor seed xor 0x145c) and 65535
    if (decodedStrings[index] == null) {
      val cs = strings[index]!!.toCharArray()
      // Uses the first scrambled character's low byte to choose the offset, so that character also
      // decides both starting keys.
      val offset: Int = LOOKUP.getOrElse(cs[0].code and 255) { 35 }
      val mixed: Int = salt xor seed
      // Builds the even key from the low byte of salt XOR seed minus offset and wraps it into
      // 0..255. For example, a low byte of 10 with offset 30 gives -20, which becomes 236.
      var evenKey: Int = (mixed and 255) - offset
      if (evenKey < 0) evenKey += 256
      // Builds the odd key the same way from bits 8 to 15 of the mixed value.
      var oddKey: Int = (mixed and 65535).ushr(8) - offset
      if (oddKey < 0) oddKey += 256
      for (position in cs.indices) {
        val c: Char = cs[position]
        // Even and odd positions use separate rolling keys, so each key moves forward only every
        // other character.
        if (position % 2 == 0) {
          cs[position] = (c.code xor evenKey).toChar()
          // Rotates the key right by 3 within 8 bits and XORs in the just-decoded character.
          // Because xor and and apply left to right, the result stays in 0..255, and each key
          // depends on all earlier output, so a string can only be decoded from its start.
          evenKey = (evenKey.ushr(3) or (evenKey shl 5)) xor cs[position].code and 255
        }
        else {
          cs[position] = (c.code xor oddKey).toChar()
          oddKey = (oddKey.ushr(3) or (oddKey shl 5)) xor cs[position].code and 255
        }
      }
      // Caches the result so that later calls for the same id skip the decoding loop.
      decodedStrings[index] = String(cs).intern()
    }
    return decodedStrings[index]!!
  }
  
  /**
   * Each serializer sits at its descriptor index; the nullable wrappers mark the elements that
   * deserialize reads with decodeNullableSerializableElement.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(String.serializer(), String.serializer(), ConnectionKind.Companion.serializer(), String.serializer().nullable, String.serializer().nullable, EndpointSerializer, EndpointSerializer, Boolean.serializer(), ListSerializer(EndpointSerializer).nullable, EndpointSerializer.nullable, OptionsSerializer.nullable, SetSerializer(ComponentInfo.Companion.serializer()).nullable, Boolean.serializer().nullable, String.serializer().nullable, MapSerializer(String.serializer(), String.serializer()).nullable, String.serializer().nullable, Boolean.serializer().nullable)
  }
  
  /**
   * ConnectionConfig has no type parameters, so there are no argument serializers.
   */
  override fun typeParametersSerializers(): Array<KSerializer<*>> {
    return emptyArray()
  }
  
  override fun serialize(encoder: Encoder, value: ConnectionConfig) {
    val serialDesc = descriptor
    val output =  encoder.beginStructure(serialDesc)
    // write$Self writes the fields between beginStructure and endStructure; the same descriptor
    // instance must be passed to both calls.
    ConnectionConfig.`write$Self`(value, output, serialDesc)
    output.endStructure(serialDesc)
  }
  
  override fun deserialize(decoder: Decoder): ConnectionConfig {
    // Bit i is set when element i has been read. For example, input that holds only id and name
    // leaves the mask at 3.
    var seenMask = 0
    val localDesc = descriptor
    var id: String? = null
    var name: String? = null
    var kind: ConnectionKind? = null
    var user: String? = null
    var token: String? = null
    var server: Endpoint? = null
    var fallback: Endpoint? = null
    // Is a primitive, so it starts at false instead of null.
    var reconnect = false
    var endpoints: List<Endpoint>? = null
    var distribution: Endpoint? = null
    var options: Options? = null
    var features: Set<ComponentInfo>? = null
    var debug: Boolean? = null
    var clientVersion: String? = null
    var environment: Map<String, String>? = null
    var description: String? = null
    var compression: Boolean? = null
    val input = decoder.beginStructure(localDesc)
    
    // This path is taken when the format promises every element in order, so all 17 reads happen
    // and the mask ends at 131071.
    if (input.decodeSequentially()) {
      id = input.decodeStringElement(localDesc, 0)
      seenMask = seenMask or 1
      name = input.decodeStringElement(localDesc, 1)
      seenMask = seenMask or 2
      // The earlier value is passed as the old value the decoder may merge into; here it is still
      // null.
      kind = input.decodeSerializableElement(localDesc, 2, ConnectionKind.Companion.serializer(), kind)
      seenMask = seenMask or 4
      user = input.decodeNullableSerializableElement(localDesc, 3, String.serializer(), user)
      seenMask = seenMask or 8
      token = input.decodeNullableSerializableElement(localDesc, 4, String.serializer(), token)
      seenMask = seenMask or 16
      server = input.decodeSerializableElement(localDesc, 5, EndpointSerializer, server)
      seenMask = seenMask or 32
      fallback = input.decodeSerializableElement(localDesc, 6, EndpointSerializer, fallback)
      seenMask = seenMask or 64
      reconnect = input.decodeBooleanElement(localDesc, 7)
      seenMask = seenMask or 128
      endpoints = input.decodeNullableSerializableElement(localDesc, 8, ListSerializer(EndpointSerializer), endpoints)
      seenMask = seenMask or 256
      distribution = input.decodeNullableSerializableElement(localDesc, 9, EndpointSerializer, distribution)
      seenMask = seenMask or 512
      options = input.decodeNullableSerializableElement(localDesc, 10, OptionsSerializer, options)
      seenMask = seenMask or 1024
      features = input.decodeNullableSerializableElement(localDesc, 11, SetSerializer(ComponentInfo.Companion.serializer()), features)
      seenMask = seenMask or 2048
      debug = input.decodeNullableSerializableElement(localDesc, 12, Boolean.serializer(), debug)
      seenMask = seenMask or 4096
      clientVersion = input.decodeNullableSerializableElement(localDesc, 13, String.serializer(), clientVersion)
      seenMask = seenMask or 8192
      environment = input.decodeNullableSerializableElement(localDesc, 14, MapSerializer(String.serializer(), String.serializer()), environment)
      seenMask = seenMask or 16384
      description = input.decodeNullableSerializableElement(localDesc, 15, String.serializer(), description)
      seenMask = seenMask or 32768
      compression = input.decodeNullableSerializableElement(localDesc, 16, Boolean.serializer(), compression)
      seenMask = seenMask or 65536
    }
    else {
      var done = false
      while (!done) {
        // decodeElementIndex returns -1 when the structure has no more elements; elements may
        // arrive in any order or be missing.
        val index = input.decodeElementIndex(localDesc)
        
        when (index) {
          -1             -> {
            done = true
          }
          0              -> {
            // A repeated index overwrites the earlier value; the mask bit is simply set again.
            id = input.decodeStringElement(localDesc, 0)
            seenMask = seenMask or 1
          }
          1              -> {
            name = input.decodeStringElement(localDesc, 1)
            seenMask = seenMask or 2
          }
          2              -> {
            kind = input.decodeSerializableElement(localDesc, 2, ConnectionKind.Companion.serializer(), kind)
            seenMask = seenMask or 4
          }
          3              -> {
            user = input.decodeNullableSerializableElement(localDesc, 3, String.serializer(), user)
            seenMask = seenMask or 8
          }
          4              -> {
            token = input.decodeNullableSerializableElement(localDesc, 4, String.serializer(), token)
            seenMask = seenMask or 16
          }
          5              -> {
            server = input.decodeSerializableElement(localDesc, 5, EndpointSerializer, server)
            seenMask = seenMask or 32
          }
          6              -> {
            fallback = input.decodeSerializableElement(localDesc, 6, EndpointSerializer, fallback)
            seenMask = seenMask or 64
          }
          7              -> {
            reconnect = input.decodeBooleanElement(localDesc, 7)
            seenMask = seenMask or 128
          }
          8              -> {
            // Passes the list read so far as the old value, so a repeated element can be merged
            // into it by the decoder.
            endpoints = input.decodeNullableSerializableElement(localDesc, 8, ListSerializer(EndpointSerializer), endpoints)
            seenMask = seenMask or 256
          }
          9              -> {
            distribution = input.decodeNullableSerializableElement(localDesc, 9, EndpointSerializer, distribution)
            seenMask = seenMask or 512
          }
          10             -> {
            options = input.decodeNullableSerializableElement(localDesc, 10, OptionsSerializer, options)
            seenMask = seenMask or 1024
          }
          11             -> {
            features = input.decodeNullableSerializableElement(localDesc, 11, SetSerializer(ComponentInfo.Companion.serializer()), features)
            seenMask = seenMask or 2048
          }
          12             -> {
            debug = input.decodeNullableSerializableElement(localDesc, 12, Boolean.serializer(), debug)
            seenMask = seenMask or 4096
          }
          13             -> {
            clientVersion = input.decodeNullableSerializableElement(localDesc, 13, String.serializer(), clientVersion)
            seenMask = seenMask or 8192
          }
          14             -> {
            environment = input.decodeNullableSerializableElement(localDesc, 14, MapSerializer(String.serializer(), String.serializer()), environment)
            seenMask = seenMask or 16384
          }
          15             -> {
            description = input.decodeNullableSerializableElement(localDesc, 15, String.serializer(), description)
            seenMask = seenMask or 32768
          }
          16             -> {
            compression = input.decodeNullableSerializableElement(localDesc, 16, Boolean.serializer(), compression)
            seenMask = seenMask or 65536
          }
          else           -> {
            // Any index outside 0..16 aborts decoding with UnknownFieldException.
            throw UnknownFieldException(index)
          }
        }
      }
    }
    
    // endStructure must come after all element reads, including the early exit through -1.
    input.endStructure(localDesc)
    // The mask goes in first and values follow in element order; fields that were never read are
    // passed as null, or as false for reconnect, and the last argument is always null here.
    return ConnectionConfig(seenMask, id, name, kind, user, token, server, fallback, reconnect, endpoints, distribution, options, features, debug, clientVersion, environment, description, compression, null)
  }
}
