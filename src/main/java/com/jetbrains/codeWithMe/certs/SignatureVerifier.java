/*
 * Wraps one java.security.Signature: call initVerify first, then update any number of times, then
 * verify. Before initVerify, the field is null and update and verify throw NullPointerException.
 */
package com.jetbrains.codeWithMe.certs;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Verifies a link's payload against its signature with the signing certificate's key
 * (SHA-256 with the key's algorithm: RSA, or ECDSA for an EC key).
 */
public final class SignatureVerifier {

  private Signature signature;

  public void initVerify(PublicKey key) throws GeneralSecurityException {
    String algorithm = key.getAlgorithm();
    // "RSA" gives SHA256withRSA, "EC" gives SHA256withECDSA, and any other name is used as is; an
    // unavailable name makes getInstance throw NoSuchAlgorithmException.
    signature = Signature.getInstance("SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : algorithm));
    signature.initVerify(key);
  }

  public void update(byte[] data, int offset, int length) throws GeneralSecurityException {
    signature.update(data, offset, length);
  }

  /**
   * Signature.verify resets the object, so later updates begin a new message under the same key.
   */
  public boolean verify(byte[] signatureBytes) throws GeneralSecurityException {
    return signature.verify(signatureBytes);
  }
}
