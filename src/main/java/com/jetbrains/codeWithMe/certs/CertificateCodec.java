/*
 * Declares chain validation and two factories that differ only in the signer-name flag passed to
 * CertPathValidator.
 */
package com.jetbrains.codeWithMe.certs;

import java.util.Collection;
import java.util.List;

/**
 * Checks the certificate chain of a link; CertPathValidator does the work. The trusted root
 * certificates and revocation lists of the links' issuer are not shipped, so both instances
 * trust no root and refuse every chain.
 */
public interface CertificateCodec {

  /**
   * Takes the raw target and intermediate certificates and returns an Envelope, or throws
   * InvalidLinkException.
   */
  Envelope validateChain(byte[] rawTargetCertificate, Collection<byte[]> rawIntermediateCertificates,
                         boolean pluginRequested) throws InvalidLinkException;

  /** The instance for links: a signing certificate of the path must carry the expected name. */
  static CertificateCodec withSignerName() {
    // Each call builds a new validator; the flag true is the only difference from anySigner.
    return new CertPathValidator(List.of(), List.of(), true);
  }

  /** The instance that does not ask for the signer's name. */
  static CertificateCodec anySigner() {
    return new CertPathValidator(List.of(), List.of(), false);
  }
}
