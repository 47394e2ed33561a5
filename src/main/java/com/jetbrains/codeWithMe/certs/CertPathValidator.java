package com.jetbrains.codeWithMe.certs;

import com.jetbrains.codeWithMe.model.Reflection2;
import com.intellij.platform.split.connection.session.ConnectionCounter;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;

/**
 * Checks a certificate chain. Every failure leaves as InvalidLinkException: ones raised here pass
 * through unchanged, and any other Throwable is wrapped with its message and cause.
 */
public class CertPathValidator {

  private static final String[] encryptedStrings;

  private static final String algorithmName;
  private static final String keyName;
  private static final BouncyCastleProvider bcProvider;

  /**
   * Parses the target certificate, builds its path to the trusted certificates and validates it,
   * then checks the CN of the signing certificates when required and the revocation lists.
   */
  @NotNull
  public final Envelope validateChain(final byte[] rawTargetCertificate,
                                      final Collection<byte[]> rawIntermediateCertificates,
                                      final boolean pluginRequested) throws InvalidLinkException {
    long key = 10533790362558L;
    int flag = Envelope.flag();
    try {
      final CertificateFactory factory;
      try {
        // Each reflective call unwraps InvocationTargetException and rethrows the underlying
        // exception, so the outer handler sees the real cause rather than the reflection wrapper.
        factory = (CertificateFactory) Reflection2.method(2944959397738500835L, key).invoke(null, Reflection2.arg(
          decodeString(1764464340 - (char) -10207, 1764464340 - (char) -11074, (int) key)));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final Collection<? extends CRL> acrls;
      try {
        // The revocation lists are parsed once, from this instance's own bytes, with the same
        // factory used for every certificate below.
        acrls = (Collection<? extends CRL>) Reflection2.method(2945016749291995685L, key).invoke(factory, Reflection2.arg(
          new ByteArrayInputStream((byte[]) Reflection2.field(3386484528096490810L, key).get(this))));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final X509Certificate targetCertificate;
      try {
        targetCertificate = (X509Certificate) Reflection2.method(2945095101720355058L, key).invoke(factory, Reflection2.arg(
          new ByteArrayInputStream(rawTargetCertificate)));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // A HashSet, so duplicate trusted entries collapse by certificate equality.
      final Set<X509Certificate> trustedCertificatesSet = new HashSet<>();
      for (final byte[] crt : (Collection<byte[]>) Reflection2.field(3386547968457128808L, key).get(this)) {
        try {
          trustedCertificatesSet.add((X509Certificate) Reflection2.method(2945095101720355058L, key).invoke(factory, Reflection2.arg(
            new ByteArrayInputStream(crt))));
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (flag != 0) {
          ConnectionCounter.setCount(ConnectionCounter.getCount() + 1);
          break;
        }
      }
      final X509CertSelector targetSelector = new X509CertSelector();
      try {
        Reflection2.method(2945189136722213098L, key).invoke(targetSelector, Reflection2.arg(targetCertificate));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Every trusted certificate becomes a trust anchor with no name constraints, and the
      // selector limits path building to the target certificate. An empty trusted collection makes
      // this constructor throw, and that ends up wrapped by the outer handler.
      final PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustedCertificatesSet.stream()
                                                                           .map(trustedCertificate -> new TrustAnchor(trustedCertificate,
                                                                                                                      null))
                                                                           .collect(Collectors.toSet()), targetSelector);
      try {
        Reflection2.method(2945219473415315629L, key).invoke(parameters, Reflection2.arg(false));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final boolean noIntermediates;
      if (flag == 0 && !pluginRequested) {
        // Validates the path at the date read from the target certificate instead of checking its dates
        try {
          Reflection2.method(2944272800859415961L, key).invoke(parameters, Reflection2.arg(
            Reflection2.method(2945294692178760997L, key).invoke(targetCertificate, Reflection2.noArgs())));
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        noIntermediates = rawIntermediateCertificates.isEmpty();
      }
      else {
        // In this branch the target's dates are checked against the current time. The first date
        // read must not be later than now, or the link is rejected.
        final Date now = new Date();
        Date checkedDate;
        try {
          checkedDate = (Date) Reflection2.method(2945294692178760997L, key).invoke(targetCertificate, Reflection2.noArgs());
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (flag == 0) {
          try {
            if (checkedDate != null) {
              final Date notBefore;
              try {
                notBefore = (Date) Reflection2.method(2945294692178760997L, key).invoke(targetCertificate, Reflection2.noArgs());
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              if (now.before(notBefore)) {
                throw new InvalidLinkException(decodeString(1764464340 - (char) -10206,
                                                            1764464340 - (char) -26274, (int) key));
              }
            }
          }
          catch (InvalidLinkException inv) {
            throw passThrough(inv);
          }
          try {
            // checkedDate is replaced by the second date read from the target. If that date is
            // null, the upper bound is not checked.
            checkedDate = (Date) Reflection2.method(2899848788733324122L, key).invoke(targetCertificate, Reflection2.noArgs());
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        if (flag == 0 && checkedDate == null) {
          noIntermediates = rawIntermediateCertificates.isEmpty();
        }
        else {
          if (flag == 0) {
            checkedDate = now;
          }
          final Date notAfter;
          try {
            notAfter = (Date) Reflection2.method(2899848788733324122L, key).invoke(targetCertificate, Reflection2.noArgs());
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // Uses a strict comparison, so a current time exactly equal to the bound counts as
          // invalid.
          final boolean valid = checkedDate.before(notAfter);
          if (flag != 0) {
            noIntermediates = valid;
          }
          else {
            try {
              if (!valid) {
                throw new InvalidLinkException(decodeString(1764464340 - (char) -10217,
                                                            -1764333270 + -(char) -300, (int) key));
              }
            }
            catch (InvalidLinkException inv) {
              throw passThrough(inv);
            }
            noIntermediates = rawIntermediateCertificates.isEmpty();
          }
        }
      }
      final Set<Certificate> certificates;
      // With no intermediates, the store holds only the target certificate.
      if (noIntermediates && flag == 0) {
        certificates = Collections.singleton(targetCertificate);
      }
      else {
        certificates = new HashSet<>();
        certificates.add(targetCertificate);
        for (final byte[] crt : rawIntermediateCertificates) {
          final Certificate crt2;
          try {
            crt2 = (Certificate) Reflection2.method(2945095101720355058L, key).invoke(factory, Reflection2.arg(new ByteArrayInputStream(
              crt)));
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // Trusted certificates are already passed as trust anchors
          final boolean trusted = trustedCertificatesSet.contains(crt2);
          if (flag == 0 && !trusted) {
            certificates.add(crt2);
          }
          if (flag != 0) {
            break;
          }
        }
      }
      // The store holds the target plus the untrusted intermediates. The revocation check below
      // walks only this set, never the trust anchors.
      final CollectionCertStoreParameters validationStoreParameters = new CollectionCertStoreParameters(certificates);
      final CertStoreCollectionSpi collectionSpi = new CertStoreCollectionSpi(validationStoreParameters);
      try {
        Reflection2.method(2944351383303607039L, key).invoke(parameters, Reflection2.arg(new CertStoreService(this,
                                                                                        collectionSpi,
                                                                                        (BouncyCastleProvider)Reflection2.field(3386595814695725443L, key).get(
                                                                                          null),
                                                                                        decodeString(1764464340 - (char) -10216,
                                                                                                     1764464340 - (char) -4959, (int) key),
                                                                                        validationStoreParameters)));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Both services run on the same provider instance read from the static field, and each is
      // created for this call only.
      final CertPathBuilderService certBuilder =
        new CertPathBuilderService(this, new PKIXCertPathBuilderSpi(),
                                   (BouncyCastleProvider)Reflection2.field(3386595814695725443L, key).get(null),
                                   decodeString(1764464340 - (char) -10219, 1764464340 - (char) -20699, (int) key));
      final CertPathValidatorService certValidator = new CertPathValidatorService(this, new PKIXCertPathValidatorSpi(),
                                                                                  (BouncyCastleProvider)Reflection2.field(3386595814695725443L, key).get(null),
                                                                                  decodeString(1764464340 - (char) -10218,
                                                                                               -1764333270 + -(char) -5828, (int) key));
      final Object buildResult;
      try {
        // The path is built first, and only a built path is validated. A null path or a null
        // validation result falls through to the final rejection after this block.
        buildResult = Reflection2.method(2944382231288307817L, key).invoke(certBuilder, Reflection2.arg(parameters));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final CertPath certPath;
      try {
        certPath = (CertPath) Reflection2.method(2944479177614809726L, key).invoke(buildResult, Reflection2.noArgs());
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (certPath != null) {
        final CertPathValidatorResult validationResult;
        try {
          validationResult = (CertPathValidatorResult) Reflection2.method(2944542055789978373L, key).invoke(certValidator,
                                                                                                            Reflection2.arg(certPath, parameters));
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (validationResult != null) {
          // When this instance's flag is set, the path must contain a certificate whose CN equals
          // a fixed expected name. ogrn is reset to false and becomes true only on a match.
          boolean ogrn = Reflection2.field(3386661671780766843L, key).getBoolean(this);
          if (flag != 0 || ogrn) {
            if (flag == 0) {
              ogrn = false;
            }
            final List<?> pathCertificates;
            try {
              pathCertificates = (List<?>) Reflection2.method(2944594435262262779L, key).invoke(certPath, Reflection2.noArgs());
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            for (final Object element : pathCertificates) {
              final Certificate certificate = (Certificate) element;
              // Certificates that are not X.509 are skipped and cannot satisfy the CN requirement.
              if (flag == 0 && !(certificate instanceof X509Certificate)) {
                continue;
              }
              final X509Certificate x509Certificate = (X509Certificate) certificate;
              final boolean[] keyUsage;
              try {
                keyUsage = (boolean[]) Reflection2.method(2900005423010401792L, key).invoke(x509Certificate, Reflection2.noArgs());
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              // Key usage bit 5 is the certificate-signing bit. A certificate with no key usage
              // extension is never treated as a signer.
              final boolean signer = (flag != 0 || keyUsage != null) && keyUsage[5];
              final int pathLength;
              try {
                pathLength = (Integer) Reflection2.method(2900041220290753735L, key).invoke(x509Certificate, Reflection2.noArgs());
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              // Only a signer whose reported path length is zero or more has its subject CN
              // examined.
              if (flag != 0 || (signer && pathLength >= 0)) {
                final X500Principal principal;
                try {
                  principal = (X500Principal) Reflection2.method(2928876768254290186L, key).invoke(x509Certificate, Reflection2.noArgs());
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                final Object encodedName;
                try {
                  // The principal's encoded bytes are re-read into an X500Name, so the CN is read
                  // with the BCStyle attribute types.
                  encodedName = Reflection2.method(2900173444783429435L, key).invoke(null, Reflection2.arg(principal.getEncoded()));
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                final X500Name x500name;
                try {
                  x500name = (X500Name) Reflection2.method(2927937031931788764L, key).invoke(null, Reflection2.arg(encodedName));
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                final RDN[] rdNs;
                try {
                  rdNs = (RDN[]) Reflection2.method(2900193319365680167L, key).invoke(x500name, Reflection2.arg(BCStyle.CN));
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                for (int length = rdNs.length, i = 0; i < length; ++i) {
                  final AttributeTypeAndValue[] typesAndValues;
                  try {
                    typesAndValues = (AttributeTypeAndValue[]) Reflection2.method(2900254526516521269L, key).invoke(rdNs[i],
                                                                                                                   Reflection2.noArgs());
                  }
                  catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  if (flag != 0) {
                    break;
                  }
                  // Every value of every CN attribute is compared, and one match is enough. Values
                  // that are not ASN1String are ignored.
                  for (int length2 = typesAndValues.length, j = 0; j < length2; ++j) {
                    final ASN1Encodable first;
                    try {
                      first = (ASN1Encodable) Reflection2.method(2899195524940860702L, key).invoke(typesAndValues[j], Reflection2.noArgs());
                    }
                    catch (InvocationTargetException e) {
                      throw e.getTargetException();
                    }
                    if (first instanceof ASN1String) {
                      final String expectedName = decodeString(1764464340 - (char) -10212,
                                                               1764464340 - (char) -7828, (int) key);
                      final String actualName;
                      try {
                        actualName = (String) Reflection2.method(2899280911733966162L, key).invoke((ASN1String) first, Reflection2.noArgs());
                      }
                      catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      if (expectedName.equals(actualName)) {
                        ogrn = true;
                      }
                    }
                  }
                }
              }
              if (flag != 0) {
                break;
              }
            }
            try {
              // Rejects the link when no signing certificate in the path carried the expected CN.
              if (!ogrn) {
                throw new InvalidLinkException(decodeString(1764464340 - (char) -10215,
                                                            -1764464340 - -(char) -11506, (int) key));
              }
            }
            catch (InvalidLinkException e2) {
              throw passThrough(e2);
            }
          }
          // Each revocation list is tested against every certificate in the store, and a true
          // result for any of them rejects the link. With no lists, the check is skipped entirely.
          final Iterator<? extends CRL> crlIterator = acrls.iterator();
          boolean proceed = crlIterator.hasNext();
          while (proceed) {
            final CRL crl = crlIterator.next();
            for (final Certificate certificate2 : certificates) {
              try {
                // proceed is reused for each per-certificate result. It is only false again when
                // the inner loop finishes without a rejection, and then it is reset from the
                // iterator.
                proceed = (Boolean) Reflection2.method(2944669065386198887L, key).invoke(crl, Reflection2.arg(certificate2));
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              if (flag != 0) {
                break;
              }
              try {
                if (proceed) {
                  throw new InvalidLinkException(decodeString(1764464340 - (char) -10214, -1764333270 + -(char) -4535, (int) key));
                }
              }
              catch (InvalidLinkException e3) {
                throw passThrough(e3);
              }
            }
            if (flag == 0) {
              proceed = crlIterator.hasNext();
            }
          }
          // The envelope pairs the parsed target certificate with the validated path.
          return new Envelope(targetCertificate, certPath);
        }
      }
      try {
        throw new InvalidLinkException(decodeString(1764464340 - (char) -10213,
                                                    1764464340 - (char) -12019, (int) key));
      }
      catch (InvalidLinkException inv) {
        throw passThrough(inv);
      }
    }
    catch (final InvalidLinkException inv) {
      throw inv;
    }
    catch (final Throwable t) {
      // The cause's message is appended to a fixed prefix. A null message appears as the text
      // "null".
      throw new InvalidLinkException(decodeString(1764464340 - (char) -10193,
                                                  1764464340 - (char) -11219, (int) key) + t.getMessage(), t);
    }
  }
}
