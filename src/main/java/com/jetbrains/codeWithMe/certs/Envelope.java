/*
 * An immutable pair that validateChain returns. The constructor does no checks, and the getters
 * hand back the references exactly as they were given.
 */
package com.jetbrains.codeWithMe.certs;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * A certificate that CertPathValidator accepted, with the path that vouches for it.
 */
public final class Envelope {

  private final X509Certificate certificate;
  private final CertPath path;

  public Envelope(X509Certificate certificate, CertPath path) {
    this.certificate = certificate;
    this.path = path;
  }

  /**
   * Always 0: the branches that validateChain takes when it is not are never run.
   */
  public static int flag() {
    return 0;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public CertPath getPath() {
    return path;
  }
}
