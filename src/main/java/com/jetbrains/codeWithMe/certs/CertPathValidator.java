package com.jetbrains.codeWithMe.certs;

import com.jetbrains.codeWithMe.model.Reflection2;
import com.intellij.platform.split.connection.session.ConnectionCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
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
public class CertPathValidator implements CertificateCodec {

  private static final String[] encryptedStrings;

  private static final String algorithmName;
  private static final String keyName;
  private static final BouncyCastleProvider bcProvider;
    private static final String[] decodedCache;

  // Read through Reflection2.field by validateChain.
  private final Collection<byte[]> trustedCertificates;
  private final byte[] revocationLists;
  private final boolean signerNameRequired;

  static {
    // Unpacks the scrambled string table read by decodeString.
    String[] table = new String[18];
    int count = 0;
    String packed = "\u0029k\u0012\u005f0\u0001\u0029\u0001\u0029\u0001\u0029\u0001\u0029\u0001\u0029\u0005\u008a\u007f\u0088\u008eA\u001c\u00ea\u0098\u00bb\u0014\u00d8\u0007\u009b\u00c7\u00d1\u003c\u00a8\u00a7\u00ac\u000e\u001f5\u0017\u00cb\u00ba\u00e3\u00bb\u00b0\u0019\u0025\u00dc\u008a\u00a6y\u00170\u00f3\u00e0y\u00b3\u00aa\u00f6r\u007c\u008a\u001dq\u001b\u00c6\u009b2\u00b4\u00a0\u00d5\u0013\u001b\u00ad\u00bc";
    int packedLength = "\u0029k\u0012\u005f0\u0001\u0029\u0001\u0029\u0001\u0029\u0001\u0029\u0001\u0029\u0005\u008a\u007f\u0088\u008eA\u001c\u00ea\u0098\u00bb\u0014\u00d8\u0007\u009b\u00c7\u00d1\u003c\u00a8\u00a7\u00ac\u000e\u001f5\u0017\u00cb\u00ba\u00e3\u00bb\u00b0\u0019\u0025\u00dc\u008a\u00a6y\u00170\u00f3\u00e0y\u00b3\u00aa\u00f6r\u007c\u008a\u001dq\u001b\u00c6\u009b2\u00b4\u00a0\u00d5\u0013\u001b\u00ad\u00bc".length();
    int chunkLength = 5;
    int pos = -1;
    while (true) {
      String chunk = packed.substring(++pos, pos + chunkLength);
      table[count++] = unscramble(chunk, 17);
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    packed = "G\u005d\u001a\u00f57\u002f\u00fcg\u0087s\u0004\u00ac\u003a3\u008d\u0004f\u003bj\u00ad\"\u00b2M\u00ba\u00a4\u00f2\u001b\u00d4N2\u0007\u00de\u00caq\u00bb\u00c0\u00dfwY\u005b\u00d2\u00a1\u00cd\u00f2\u00dbL\u0007\u00df\u0093\u003bz\u00f7c\u0026\u00e1\u000f\u0018\u00b7\u001di\u00d0k\u00f0\u00d7\u00b9\u00adJf\u00d9\u00a3\u00ba\u003c\u0019\u00cf1\u00b8\u009b\u007e\u00fe\u00c9\u009f\u00af\u00c0\u00edJg\u00104\u002b\u001b\\UWf\u00bd\u00dfE\u00a9e\u00de\u00d7\u0013\u00f6\u0097\u0024\u00c4\u00f9z\u00f7\u0087qUd\u003a\u0081\u00a3\u00c9\u005b\u008c\u00d4j\u00c7\u00d2PW\u0090g\\\u008eC\u00aa\u00f0\u0016\u0096\u00e4\u003e\u0091b\u00bd\u00c6\u009ap\u009d\u0096\u0099a\u00c3\u00ac\u009aa\u00a9z\u00f5\u000f8\u001b\u0001\u00b5\u00cc\u00bb\u003c\u00f8\r2\u0009\u0088\u00b9\u003b\u008e\u008c\u005b\u0010\u00fd\u00d6\u009e\u0088\u002eI\u0091\"\u00fbG\u00a4\u00fcfZ\u00dc\u005e\u00ce\u0012\u00b3\u00eb\u005f\u0029\u001b\na\u0085b\u002b\u00a4\u00a3\u0003R\u002f\u000b\u00cdq\u008b\u001b\u0060g\u00db\u0083\u00b3K\u0009\u00b9\u00fc\u00ff\u001e\u00e4\u008d\u001e\u0060\u005d\u00e7\u005e\u0082\u0010\u00aa\u0014\u0090\u0011\u0005\u00b7\u00fe\u0021\u003fi\u007d\u0000\u002a\r\u00f8\u0081\u0026\u00e8\u001b\u0016F\u0016\u00fc\u00d5f\u0085\u00a3\u0080\u0026\u000ca\u000e\u0028\u005d\u007d\u00d20\u00851\u00e7ub\u00f1\u00d2\u00d5\u0082\u0089\u0005\u00f9l\u00eet\u0099\u000176\u00a6\u00e6\u0090\u008d\u003f\u0006\u00d7\u008fLZ\u00e6\u00e8\u00a8A\u00bfW\\\u00ec\u000b\u00f5\u0021\u0011p\u00afOcR\u00ab\u007cJ\u0099\u0003\u0008\u00af\u0092\n9E\u00aa\u0004\u00f9\u003d\u00cfU\u007f3\u0099W\u00834\u0094\u00f6z\u00ce\u00c8t\u00d8\u0091\u0002\u00e3\u002d3\u005f\u001c \u0096mn\u00b2\u00efd\u00c1\u007c\u000e\u0000\u00c2\u0040\\\u000br\u0099\u00e7\u0060\u00f4\u005b\u002f\u000b D\u00e3\u0089\u0016\u0008\u0021v\u00d5\u007c\u00fc\u0097L\u00cfl\u001b\u00d1\u00d0\u0097o\u0003S\u00a9a\u0086\u00b0\u0027\u00d9G\u0096a\u00f6\u00a1\u00adRk\u009c\n\u00db\u00d2\u00df\u009b\u00ba\u005bG\u0016\u00dex\u00db\u007f\u00e79\u00e6\u00c1\u0092\u00e9\u00d1\u0085g\u00a5\u00b9\u0002\u0012";
    packedLength = "G\u005d\u001a\u00f57\u002f\u00fcg\u0087s\u0004\u00ac\u003a3\u008d\u0004f\u003bj\u00ad\"\u00b2M\u00ba\u00a4\u00f2\u001b\u00d4N2\u0007\u00de\u00caq\u00bb\u00c0\u00dfwY\u005b\u00d2\u00a1\u00cd\u00f2\u00dbL\u0007\u00df\u0093\u003bz\u00f7c\u0026\u00e1\u000f\u0018\u00b7\u001di\u00d0k\u00f0\u00d7\u00b9\u00adJf\u00d9\u00a3\u00ba\u003c\u0019\u00cf1\u00b8\u009b\u007e\u00fe\u00c9\u009f\u00af\u00c0\u00edJg\u00104\u002b\u001b\\UWf\u00bd\u00dfE\u00a9e\u00de\u00d7\u0013\u00f6\u0097\u0024\u00c4\u00f9z\u00f7\u0087qUd\u003a\u0081\u00a3\u00c9\u005b\u008c\u00d4j\u00c7\u00d2PW\u0090g\\\u008eC\u00aa\u00f0\u0016\u0096\u00e4\u003e\u0091b\u00bd\u00c6\u009ap\u009d\u0096\u0099a\u00c3\u00ac\u009aa\u00a9z\u00f5\u000f8\u001b\u0001\u00b5\u00cc\u00bb\u003c\u00f8\r2\u0009\u0088\u00b9\u003b\u008e\u008c\u005b\u0010\u00fd\u00d6\u009e\u0088\u002eI\u0091\"\u00fbG\u00a4\u00fcfZ\u00dc\u005e\u00ce\u0012\u00b3\u00eb\u005f\u0029\u001b\na\u0085b\u002b\u00a4\u00a3\u0003R\u002f\u000b\u00cdq\u008b\u001b\u0060g\u00db\u0083\u00b3K\u0009\u00b9\u00fc\u00ff\u001e\u00e4\u008d\u001e\u0060\u005d\u00e7\u005e\u0082\u0010\u00aa\u0014\u0090\u0011\u0005\u00b7\u00fe\u0021\u003fi\u007d\u0000\u002a\r\u00f8\u0081\u0026\u00e8\u001b\u0016F\u0016\u00fc\u00d5f\u0085\u00a3\u0080\u0026\u000ca\u000e\u0028\u005d\u007d\u00d20\u00851\u00e7ub\u00f1\u00d2\u00d5\u0082\u0089\u0005\u00f9l\u00eet\u0099\u000176\u00a6\u00e6\u0090\u008d\u003f\u0006\u00d7\u008fLZ\u00e6\u00e8\u00a8A\u00bfW\\\u00ec\u000b\u00f5\u0021\u0011p\u00afOcR\u00ab\u007cJ\u0099\u0003\u0008\u00af\u0092\n9E\u00aa\u0004\u00f9\u003d\u00cfU\u007f3\u0099W\u00834\u0094\u00f6z\u00ce\u00c8t\u00d8\u0091\u0002\u00e3\u002d3\u005f\u001c \u0096mn\u00b2\u00efd\u00c1\u007c\u000e\u0000\u00c2\u0040\\\u000br\u0099\u00e7\u0060\u00f4\u005b\u002f\u000b D\u00e3\u0089\u0016\u0008\u0021v\u00d5\u007c\u00fc\u0097L\u00cfl\u001b\u00d1\u00d0\u0097o\u0003S\u00a9a\u0086\u00b0\u0027\u00d9G\u0096a\u00f6\u00a1\u00adRk\u009c\n\u00db\u00d2\u00df\u009b\u00ba\u005bG\u0016\u00dex\u00db\u007f\u00e79\u00e6\u00c1\u0092\u00e9\u00d1\u0085g\u00a5\u00b9\u0002\u0012".length();
    chunkLength = 10;
    pos = -1;
    while (true) {
      String chunk = packed.substring(++pos, pos + chunkLength);
      table[count++] = unscramble(chunk, 83);
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    encryptedStrings = table;
    decodedCache = new String[18];
    bcProvider = new BouncyCastleProvider();
    algorithmName = decodeString(1764464340 - (char) -10219, 1764464340 - (char) -20699, (int) 10533790362558L);
    keyName = decodeString(1764464340 - (char) -10207, 1764464340 - (char) -11074, (int) 10533790362558L);
  }

  /**
   * Trusts the given DER or PEM certificates; the revocation lists are joined into one stream.
   * With signerNameRequired, a signing certificate of the path must carry the expected CN.
   */
  public CertPathValidator(Collection<byte[]> trustedCertificates, Collection<byte[]> revocationLists,
                           boolean signerNameRequired) {
    this.trustedCertificates = trustedCertificates;
    this.revocationLists = concatBytes(revocationLists);
    this.signerNameRequired = signerNameRequired;
  }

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

    /**
     * The arrays are joined in the collection's iteration order, and then a fixed decoded suffix
     * is appended as UTF-8. A null element throws NullPointerException.
     */
    private static byte[] concatBytes(Collection<byte[]> collection) {
        // Only the low 32 bits of this value reach decodeString, through the int cast.
        long mask = 106552334701665L;
        try {
            var bos = new ByteArrayOutputStream();
            for (var e : collection) {
                bos.write(e);
            }
            bos.write(decodeString(1509008910 - (char) -7021, -1509008910 - -(char) -21094, (int) mask).getBytes(StandardCharsets.UTF_8));
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }

    // Decodes the string table entry selected by the keys and caches the result.
    private static String decodeString(int i0, int i1, int i2) {
        // The three keys reduce to an index in 0..65535, but only indices within both arrays are
        // valid; any other index throws ArrayIndexOutOfBoundsException. The same i0 and i2 always
        // pick the same slot, so that slot's cache entry is returned on later calls.
        var hash = (i0 ^ i2 ^ 0xffff950b) & 0xffff;
        // There is no locking, so two threads can both miss and decode the same entry. Each stores
        // an equal interned string, so callers see the same text either way.
        if (null == decodedCache[hash]) {
            var input = encryptedStrings[hash].toCharArray();
            // The seed is the low byte of the stored first character. An empty entry fails here
            // with an exception instead of yielding an empty string.
            var seed = input[0] & 0xff;
            // The mask is chosen only by the seed, and every byte value maps to exactly one mask.
            // Changing any case changes the output for every entry whose first character has that
            // low byte.
            int mask = switch (seed) {
                case 0 -> 236;
                case 1 -> 75;
                case 2 -> 201;
                case 3 -> 151;
                case 4 -> 164;
                case 5 -> 65;
                case 6 -> 17;
                case 7 -> 111;
                case 8 -> 54;
                case 9 -> 8;
                case 10 -> 138;
                case 11 -> 25;
                case 12 -> 216;
                case 13 -> 60;
                case 14 -> 9;
                case 15 -> 251;
                case 16 -> 112;
                case 17 -> 234;
                case 18 -> 226;
                case 19 -> 116;
                case 20 -> 52;
                case 21 -> 128;
                case 22 -> 190;
                case 23 -> 20;
                case 24 -> 53;
                case 25 -> 70;
                case 26 -> 18;
                case 27 -> 126;
                case 28 -> 123;
                case 29 -> 243;
                case 30 -> 22;
                case 31 -> 68;
                case 32 -> 224;
                case 33 -> 100;
                case 34 -> 157;
                case 35 -> 218;
                case 36 -> 191;
                case 37 -> 255;
                case 38 -> 198;
                case 39 -> 0;
                case 40 -> 215;
                case 41 -> 34;
                case 42 -> 200;
                case 43 -> 214;
                case 44 -> 197;
                case 45 -> 28;
                case 46 -> 114;
                case 47 -> 97;
                case 48 -> 176;
                case 49 -> 252;
                case 50 -> 136;
                case 51 -> 230;
                case 52 -> 113;
                case 53 -> 43;
                case 54 -> 125;
                case 55 -> 12;
                case 56 -> 36;
                case 57 -> 253;
                case 58 -> 62;
                case 59 -> 79;
                case 60 -> 101;
                case 61 -> 203;
                case 62 -> 179;
                case 63 -> 90;
                case 64 -> 159;
                case 65 -> 57;
                case 66 -> 55;
                case 67 -> 238;
                case 68 -> 31;
                case 69 -> 244;
                case 70 -> 141;
                case 71 -> 21;
                case 72 -> 235;
                case 73 -> 145;
                case 74 -> 195;
                case 75 -> 42;
                case 76 -> 29;
                case 77 -> 50;
                case 78 -> 158;
                case 79 -> 249;
                case 80 -> 106;
                case 81 -> 229;
                case 82 -> 10;
                case 83 -> 209;
                case 84 -> 228;
                case 85 -> 11;
                case 86 -> 223;
                case 87 -> 212;
                case 88 -> 102;
                case 89 -> 185;
                case 90 -> 247;
                case 91 -> 240;
                case 92 -> 250;
                case 93 -> 23;
                case 94 -> 196;
                case 95 -> 115;
                case 96 -> 152;
                case 97 -> 91;
                case 98 -> 71;
                case 99 -> 143;
                case 100 -> 183;
                case 101 -> 119;
                case 102 -> 64;
                case 103 -> 181;
                case 104 -> 171;
                case 105 -> 180;
                case 106 -> 133;
                case 107 -> 220;
                case 108 -> 63;
                case 109 -> 207;
                case 110 -> 144;
                case 111 -> 174;
                case 112 -> 167;
                case 113 -> 170;
                case 114 -> 231;
                case 115 -> 5;
                case 116 -> 211;
                case 117 -> 213;
                case 118 -> 61;
                case 119 -> 147;
                case 120 -> 124;
                case 121 -> 132;
                case 122 -> 184;
                case 123 -> 154;
                case 124 -> 109;
                case 125 -> 37;
                case 126 -> 35;
                case 127 -> 131;
                case 128 -> 1;
                case 129 -> 3;
                case 130 -> 246;
                case 131 -> 241;
                case 132 -> 118;
                case 133 -> 222;
                case 134 -> 134;
                case 135 -> 239;
                case 136 -> 173;
                case 137 -> 86;
                case 138 -> 122;
                case 139 -> 13;
                case 140 -> 16;
                case 141 -> 206;
                case 142 -> 210;
                case 143 -> 2;
                case 144 -> 177;
                case 145 -> 175;
                case 146 -> 192;
                case 147 -> 92;
                case 148 -> 225;
                case 149 -> 69;
                case 150 -> 149;
                case 151 -> 76;
                case 152 -> 219;
                case 153 -> 254;
                case 154 -> 232;
                case 155 -> 46;
                case 156 -> 51;
                case 157 -> 59;
                case 158 -> 39;
                case 159 -> 38;
                case 160 -> 99;
                case 161 -> 142;
                case 162 -> 186;
                case 163 -> 193;
                case 164 -> 47;
                case 165 -> 49;
                case 166 -> 146;
                case 167 -> 135;
                case 168 -> 74;
                case 169 -> 237;
                case 170 -> 105;
                case 171 -> 58;
                case 172 -> 45;
                case 173 -> 41;
                case 174 -> 15;
                case 175 -> 130;
                case 176 -> 172;
                case 177 -> 14;
                case 178 -> 117;
                case 179 -> 40;
                case 180 -> 7;
                case 181 -> 67;
                case 182 -> 199;
                case 183 -> 208;
                case 184 -> 33;
                case 185 -> 168;
                case 186 -> 120;
                case 187 -> 73;
                case 188 -> 98;
                case 189 -> 77;
                case 190 -> 19;
                case 191 -> 84;
                case 192 -> 137;
                case 193 -> 85;
                case 194 -> 108;
                case 195 -> 202;
                case 196 -> 221;
                case 197 -> 121;
                case 198 -> 6;
                case 199 -> 155;
                case 200 -> 88;
                case 201 -> 94;
                case 202 -> 166;
                case 203 -> 178;
                case 204 -> 44;
                case 205 -> 140;
                case 206 -> 162;
                case 207 -> 107;
                case 208 -> 204;
                case 209 -> 153;
                case 210 -> 245;
                case 211 -> 95;
                case 212 -> 248;
                case 213 -> 165;
                case 214 -> 93;
                case 215 -> 80;
                case 216 -> 26;
                case 217 -> 160;
                case 218 -> 227;
                case 219 -> 110;
                case 220 -> 4;
                case 221 -> 156;
                case 222 -> 96;
                case 223 -> 82;
                case 224 -> 169;
                case 225 -> 32;
                case 226 -> 217;
                case 227 -> 66;
                case 228 -> 233;
                case 229 -> 129;
                case 230 -> 161;
                case 231 -> 89;
                case 232 -> 187;
                case 233 -> 72;
                case 234 -> 87;
                case 235 -> 78;
                case 236 -> 81;
                case 237 -> 30;
                case 238 -> 27;
                case 239 -> 104;
                case 240 -> 127;
                case 241 -> 150;
                case 242 -> 24;
                case 243 -> 56;
                case 244 -> 194;
                case 245 -> 242;
                case 246 -> 103;
                case 247 -> 148;
                case 248 -> 205;
                case 249 -> 189;
                case 250 -> 163;
                case 251 -> 48;
                case 252 -> 139;
                case 253 -> 188;
                case 254 -> 182;
                default -> 83;
            };
            int k0;
            // Even and odd positions use separate key streams. The low byte of i1 ^ i2 starts the
            // even stream, minus the mask, wrapped into 0..255. For example, a low byte of 10 with
            // a mask of 30 gives -20, which wraps to 236.
            int k1 = ((k0 = i1 ^ i2) & 0xff) - mask;
            k1 = k1 < 0 ? 256 + k1 : k1;
            // The odd stream starts from the second byte of i1 ^ i2 and uses the same
            // subtract-and-wrap step.
            int k2 = ((k0 & 0xffff) >>> 8) - mask;
            k2 = k2 < 0 ? 256 + k2 : k2;
            // Position 0 is decoded as well, so the character that chose the seed is part of the
            // output.
            for (var i = 0; i < input.length; i++) {
                if (0 == i % 2) {
                    input[i] = (char) (input[i] ^ k1);
                    // The key is rotated right by 3 within 8 bits and then mixed with the
                    // character just decoded. Decoding must finish before this update, because
                    // each later character depends on all earlier decoded ones in its stream. Only
                    // the low 8 bits of a character change, so high bits pass through unchanged.
                    k1 = (k1 >>> 3 | k1 << 5) ^ input[i];
                    k1 &= 0xff;
                } else {
                    input[i] = (char) (input[i] ^ k2);
                    k2 = (k2 >>> 3 | k2 << 5) ^ input[i];
                    k2 &= 0xff;
                }
            }
            // Interning means repeated decodes of the same text share one String instance.
            decodedCache[hash] = new String(input).intern();
        }
        return decodedCache[hash];
    }

    /**
     * T is erased, so a checked exception can be thrown without being declared. The return type
     * lets callers write "throw rethrow$(e)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String unscramble(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ (key ^ new int[] {21, 87, 46, 99, 12, 70, 31}[i % 7]));
        }
        return new String(chars).intern();
    }
}
