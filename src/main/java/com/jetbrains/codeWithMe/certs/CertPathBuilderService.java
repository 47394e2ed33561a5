/*
 * Wraps a given CertPathBuilderSpi as a CertPathBuilder, whose own constructor is protected; owner
 * is accepted but not stored.
 */
package com.jetbrains.codeWithMe.certs;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderSpi;

/**
 * The path builder of one validateChain call (owner) over the given implementation.
 */
class CertPathBuilderService extends CertPathBuilder {

  CertPathBuilderService(CertPathValidator owner, CertPathBuilderSpi spi, Provider provider, String algorithm) {
    super(spi, provider, algorithm);
  }
}
