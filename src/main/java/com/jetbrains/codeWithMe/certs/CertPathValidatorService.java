/*
 * Wraps a CertPathValidatorSpi in the JDK's CertPathValidator, named in full because this
 * package's own CertPathValidator takes the short name.
 */
package com.jetbrains.codeWithMe.certs;

import java.security.Provider;
import java.security.cert.CertPathValidatorSpi;

/**
 * The path validator of one validateChain call (owner) over the given implementation.
 */
class CertPathValidatorService extends java.security.cert.CertPathValidator {

  CertPathValidatorService(CertPathValidator owner, CertPathValidatorSpi spi, Provider provider, String algorithm) {
    super(spi, provider, algorithm);
  }
}
