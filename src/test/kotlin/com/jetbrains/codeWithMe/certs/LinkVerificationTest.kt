/*
 * Tests join-link parsing and certificate path checks with a throwaway authority. TestAuthority
 * uses the Bouncy Castle generators to make a self-signed RSA root. It signs leaves, intermediates
 * and revocation lists with that root and builds a CertPathValidator trusting only it. A link is
 * four dash-separated parts: an id, a Base64 payload, the leaf's Base64 signature over it, and the
 * Base64 leaf certificate. The remaining tests call validateChain directly.
 */
package com.jetbrains.codeWithMe.certs

import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.util.encoders.DecoderException
import org.bouncycastle.x509.X509V2CRLGenerator
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import javax.security.auth.x500.X500Principal

/**
 * One day in milliseconds; validity offsets count from now in these units.
 */
private const val DAY = 86_400_000L

/** A certificate authority of the test's own, with a leaf it signs. */
@Suppress("DEPRECATION")
private class TestAuthority {
  val key: KeyPair = newKey()
  val name = "CN=Test Root"
  val root = certificate(name, key, name, key, ca = true, serial = 1)
  /**
   * Every leaf shares this key, so sign matches the public key of any leaf made here.
   */
  val leafKey: KeyPair = newKey()

  /**
   * By default the leaf is valid from a day ago to a day ahead, with serial 2; issuer and
   * issuerKey let another CA sign it.
   */
  fun leaf(from: Long = -DAY, to: Long = DAY, serial: Long = 2, issuer: String = name, issuerKey: KeyPair = key) =
    certificate("CN=Test Leaf", leafKey, issuer, issuerKey, ca = false, serial = serial, from = from, to = to)

  fun certificate(subject: String, subjectKey: KeyPair, issuer: String, issuerKey: KeyPair, ca: Boolean, serial: Long,
                  from: Long = -10 * DAY, to: Long = 10 * DAY): X509Certificate = X509V3CertificateGenerator().run {
    setSerialNumber(BigInteger.valueOf(serial))
    setSubjectDN(X500Principal(subject))
    setIssuerDN(X500Principal(issuer))
    setNotBefore(Date(System.currentTimeMillis() + from))
    setNotAfter(Date(System.currentTimeMillis() + to))
    setPublicKey(subjectKey.public)
    setSignatureAlgorithm("SHA256withRSA")
    if (ca) {
      // Path length 1 allows one CA below this one, enough for root, intermediate and leaf.
      addExtension(Extension.basicConstraints, true, BasicConstraints(1))
      addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
    }
    generate(issuerKey.private)
  }

  /**
   * Revokes serial as of yesterday; the list is signed by the root and is current from yesterday
   * to tomorrow.
   */
  fun revocationList(serial: Long): ByteArray = X509V2CRLGenerator().run {
    setIssuerDN(X500Principal(name))
    setThisUpdate(Date(System.currentTimeMillis() - DAY))
    setNextUpdate(Date(System.currentTimeMillis() + DAY))
    setSignatureAlgorithm("SHA256withRSA")
    addCRLEntry(BigInteger.valueOf(serial), Date(System.currentTimeMillis() - DAY), CRLReason.keyCompromise)
    generate(key.private).encoded
  }

  fun validator(nameRequired: Boolean = false, revocationLists: List<ByteArray> = emptyList()) =
    CertPathValidator(listOf(root.encoded), revocationLists, nameRequired)

  private fun newKey() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
}

class LinkVerificationTest {
  private val ca = TestAuthority()

  /**
   * Standard Base64 has no dash, so the dashes in a link only ever separate parts.
   */
  private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

  private fun sign(payload: ByteArray) =
    Signature.getInstance("SHA256withRSA").run { initSign(ca.leafKey.private); update(payload); sign() }

  @Test
  fun `a well-formed link of a test certificate is refused because no trusted root vouches for it`() {
    val payload = """{"id":"L1","items":[]}""".toByteArray()
    val link = "L1-${b64(payload)}-${b64(sign(payload))}-${b64(ca.leaf().encoded)}"
    val e = assertThrows<InvalidLinkException> { JoinLink(link) }
    // This is the same cause an empty trusted set gives in the last test.
    assertTrue(e.cause is InvalidAlgorithmParameterException)
    assertNull(JoinLink.findMatching(link, listOf("any")))
  }

  @Test
  fun `malformed links are refused before any certificate is read`() {
    // Three or five parts fail on the count. Four parts with invalid Base64 fail in decoding with
    // Bouncy Castle's DecoderException, not InvalidLinkException.
    assertThrows<InvalidLinkException> { JoinLink("a-b-c") }
    assertThrows<InvalidLinkException> { JoinLink("a-b-c-d-e") }
    assertThrows<DecoderException> { JoinLink("a-b-c-!!!") }
  }

  @Test
  fun `a payload changed after signing fails verification`() {
    val payload = """{"id":"L1"}""".toByteArray()
    val signature = sign(payload)
    val verifier = SignatureVerifier()
    verifier.initVerify(ca.leaf().publicKey)
    // Byte 2 of {"id":"L1"} is the i of id, and changing it after signing must break the
    // signature.
    payload[2] = 'x'.code.toByte()
    verifier.update(payload, 0, payload.size)
    assertFalse(verifier.verify(signature))
  }

  @Test
  fun `a chain to a trusted root gives the certificate and its path, intermediates included`() {
    // Another authority's key gives the intermediate a key of its own, while the root still signs
    // it.
    val interKey = TestAuthority().key
    val inter = ca.certificate("CN=Test Intermediate", interKey, ca.name, ca.key, ca = true, serial = 3)
    val leaf = ca.leaf(issuer = "CN=Test Intermediate", issuerKey = interKey)
    // Only the leaf is passed as the target, with the intermediate as an extra certificate; false
    // leaves dates unchecked.
    val envelope = ca.validator().validateChain(leaf.encoded, listOf(inter.encoded), false)
    assertEquals(leaf, envelope.certificate)
    // The path runs from the leaf up to the intermediate; the trusted root is not part of it.
    assertEquals(listOf(leaf, inter), envelope.path.certificates)
  }

  @Test
  fun `dates are checked only when asked, and then a certificate out of its dates is refused`() {
    val notYetValid = ca.leaf(from = DAY, to = 2 * DAY)
    val expired = ca.leaf(from = -2 * DAY, to = -DAY)
    assertEquals(notYetValid, ca.validator().validateChain(notYetValid.encoded, emptyList(), false).certificate)
    assertNull(assertThrows<InvalidLinkException> { ca.validator().validateChain(notYetValid.encoded, emptyList(), true) }.cause)
    assertNull(assertThrows<InvalidLinkException> { ca.validator().validateChain(expired.encoded, emptyList(), true) }.cause)
  }

  @Test
  fun `with the name check on, a path without the expected signer name is refused`() {
    // No certificate in the test root's chain carries the expected signer name. Turning the check
    // on therefore refuses a leaf that otherwise passes.
    val e = assertThrows<InvalidLinkException> { ca.validator(nameRequired = true).validateChain(ca.leaf().encoded, emptyList(), false) }
    assertNull(e.cause)
  }

  @Test
  fun `a revoked certificate is refused, one that is not revoked passes`() {
    val leaf = ca.leaf(serial = 7)
    val e = assertThrows<InvalidLinkException> { ca.validator(revocationLists = listOf(ca.revocationList(7))).validateChain(leaf.encoded, emptyList(), false) }
    assertNull(e.cause)
    // A list revoking only serial 8 lets serial 7 through; returning without an exception is the
    // pass.
    ca.validator(revocationLists = listOf(ca.revocationList(8))).validateChain(leaf.encoded, emptyList(), false)
  }

  @Test
  fun `an empty trusted set is refused`() {
    val e = assertThrows<InvalidLinkException> { CertPathValidator(emptyList(), emptyList(), false).validateChain(ca.leaf().encoded, emptyList(), false) }
    // InvalidAlgorithmParameterException is what the JDK's PKIXParameters throws for an empty set
    // of trust anchors.
    assertTrue(e.cause is InvalidAlgorithmParameterException)
  }
}
