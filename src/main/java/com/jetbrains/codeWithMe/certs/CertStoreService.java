/*
 * Wraps a CertStoreSpi in a CertStore, passing the type and parameters through to it; owner is
 * accepted but not stored.
 */
package com.jetbrains.codeWithMe.certs;

import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;

/**
 * The certificate store of one validateChain call (owner) over the given implementation.
 */
class CertStoreService extends CertStore {

  CertStoreService(CertPathValidator owner, CertStoreSpi spi, Provider provider, String type, CertStoreParameters parameters) {
    super(spi, provider, type, parameters);
  }
}
