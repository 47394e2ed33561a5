/*
 * Builds a table, once at class load, from fixed long ids to reflected methods and fields, each
 * made accessible, and hands them out through method and field so callers can invoke them by id.
 * The first group covers certificate codec, envelope and signature checks, Base64 and Kotlin's
 * toCollection. The second covers JDK PKIX path building, validation and CRL checks plus
 * BouncyCastle X.500 name parsing, and four private fields of the project's CertPathValidator. The
 * map and filter helpers below are registered as well, so plain collection steps can be reached by
 * id. noArgs, args and arg build the argument arrays that Method.invoke takes.
 */
package com.jetbrains.codeWithMe.model;

import com.jetbrains.codeWithMe.certs.CertPathValidator;
import com.jetbrains.codeWithMe.certs.CertificateCodec;
import com.jetbrains.codeWithMe.certs.Envelope;
import com.jetbrains.codeWithMe.certs.SignatureVerifier;

import java.io.InputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Base64;

/**
 * The members that the certs package calls through reflection, by id: JDK, BouncyCastle and
 * Kotlin members, and this project's own. The key of a call site is not needed to find them.
 */
public final class Reflection2 {

  /**
   * Written only inside the static initializer. The JVM finishes class initialization before any
   * other thread can call method or field, so a plain HashMap is enough for the reads that follow.
   */
  private static final Map<Long, AccessibleObject> MEMBERS = new HashMap<>();

  static {
    // One missing member aborts class initialization. The ExceptionInInitializerError makes every
    // later use of this class fail with NoClassDefFoundError, so a table with gaps is never handed
    // out.
    try {
      // JoinLink
      add(8919336454048714340L, CertificateCodec.class.getMethod("withSignerName"));
      add(8918826257143698694L, CertificateCodec.class.getMethod("anySigner"));
      // toCollection is a static of CollectionsKt, so Method.invoke ignores its receiver and takes
      // the iterable and the target collection as arguments.
      add(-4330951974234311271L, kotlin.collections.CollectionsKt.class.getMethod("toCollection", Iterable.class, Collection.class));
      // getMethod finds these because they are public. Their generic parameters erase to Iterable
      // and Function or Predicate, which are the classes named here.
      Method map = Reflection2.class.getMethod("map", Iterable.class, Function.class);
      Method filter = Reflection2.class.getMethod("filter", Iterable.class, Predicate.class);
      // Each helper is registered under two ids, and both ids resolve to the very same Method
      // object.
      add(-1890597730205504088L, map);
      add(-4056266133344366626L, map);
      add(-1890399950528415894L, filter);
      add(-4056068355811355364L, filter);
      add(-4445380464974668276L, Base64.class.getMethod("decode", String.class));
      // The last parameter is the primitive boolean, so boolean.class is needed; Boolean.class
      // would not match and would throw NoSuchMethodException.
      add(-4326943782714924486L, CertificateCodec.class.getMethod("validateChain", byte[].class, Collection.class, boolean.class));
      add(-4326886723754943108L, Envelope.class.getMethod("getCertificate"));
      // Looked up on Certificate, so this one Method serves any Certificate subclass passed at
      // invoke time.
      add(-4451620102569785440L, Certificate.class.getMethod("getPublicKey"));
      add(-4445829109095425961L, SignatureVerifier.class.getMethod("initVerify", PublicKey.class));
      add(-4445759313960044860L, SignatureVerifier.class.getMethod("update", byte[].class, int.class, int.class));
      add(-4445747706761842036L, SignatureVerifier.class.getMethod("verify", byte[].class));
      // CertPathValidator
      add(2944959397738500835L, CertificateFactory.class.getMethod("getInstance", String.class));
      add(2945016749291995685L, CertificateFactory.class.getMethod("generateCRLs", InputStream.class));
      add(2945095101720355058L, CertificateFactory.class.getMethod("generateCertificate", InputStream.class));
      add(2945189136722213098L, X509CertSelector.class.getMethod("setCertificate", X509Certificate.class));
      add(2945219473415315629L, PKIXParameters.class.getMethod("setRevocationEnabled", boolean.class));
      add(2944272800859415961L, PKIXParameters.class.getMethod("setDate", Date.class));
      add(2944351383303607039L, PKIXParameters.class.getMethod("addCertStore", CertStore.class));
      add(2945294692178760997L, X509Certificate.class.getMethod("getNotBefore"));
      add(2899848788733324122L, X509Certificate.class.getMethod("getNotAfter"));
      add(2900005423010401792L, X509Certificate.class.getMethod("getKeyUsage"));
      add(2900041220290753735L, X509Certificate.class.getMethod("getBasicConstraints"));
      add(2928876768254290186L, X509Certificate.class.getMethod("getSubjectX500Principal"));
      add(2944382231288307817L, CertPathBuilder.class.getMethod("build", CertPathParameters.class));
      add(2944479177614809726L, CertPathBuilderResult.class.getMethod("getCertPath"));
      // Fully qualified because the simple name CertPathValidator is already taken by this
      // project's imported class.
      add(2944542055789978373L, java.security.cert.CertPathValidator.class.getMethod("validate", CertPath.class, CertPathParameters.class));
      add(2944594435262262779L, CertPath.class.getMethod("getCertificates"));
      add(2944669065386198887L, CRL.class.getMethod("isRevoked", Certificate.class));
      // fromByteArray and X500Name.getInstance are statics, so their receiver is ignored when
      // invoked.
      add(2900173444783429435L, ASN1Primitive.class.getMethod("fromByteArray", byte[].class));
      add(2927937031931788764L, X500Name.class.getMethod("getInstance", Object.class));
      add(2900193319365680167L, X500Name.class.getMethod("getRDNs", ASN1ObjectIdentifier.class));
      add(2900254526516521269L, RDN.class.getMethod("getTypesAndValues"));
      add(2899195524940860702L, AttributeTypeAndValue.class.getMethod("getValue"));
      add(2899280911733966162L, ASN1String.class.getMethod("getString"));
      // getDeclaredField reaches private fields, which getField would not. setAccessible in add
      // then allows reading and writing them.
      add(3386484528096490810L, CertPathValidator.class.getDeclaredField("revocationLists"));
      add(3386547968457128808L, CertPathValidator.class.getDeclaredField("trustedCertificates"));
      add(3386595814695725443L, CertPathValidator.class.getDeclaredField("bcProvider"));
      add(3386661671780766843L, CertPathValidator.class.getDeclaredField("signerNameRequired"));
    }
    catch (ReflectiveOperationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private Reflection2() {
  }

  /**
   * Every member is made accessible before it is stored, so callers never call setAccessible
   * themselves. An unchecked InaccessibleObjectException from the module system is not caught
   * below, yet it still fails class initialization.
   */
  private static void add(long id, AccessibleObject member) {
    member.setAccessible(true);
    // put replaces any earlier entry, so the last registration for a repeated id wins.
    MEMBERS.put(id, member);
  }

  /**
   * Looks the id up and casts the result. An unknown id returns null, and the id of a Field throws
   * ClassCastException.
   */
  public static Method method(long id, long key) {
    return (Method) MEMBERS.get(id);
  }

  /**
   * The counterpart of method for fields: an id registered for a Method throws ClassCastException
   * here.
   */
  public static Field field(long id, long key) {
    return (Field) MEMBERS.get(id);
  }

  /**
   * A fresh zero-length array on every call, for invoking members that take no parameters.
   */
  public static Object[] noArgs() {
    return new Object[0];
  }

  /**
   * Returns the array the varargs call built, unchanged, so args(a, b) gives {a, b}. A single
   * Object[] argument is returned as that same array, not wrapped.
   */
  public static Object[] args(Object... args) {
    return args;
  }

  /**
   * Behaves the same as args: arg(x) yields {x}. A lone null is taken by Java as the array itself,
   * so null comes back.
   */
  public static Object[] arg(Object... args) {
    return args;
  }

  /** The results of the function for the items, in order. */
  public static <T, R> List<R> map(Iterable<T> items, Function<? super T, ? extends R> function) {
    // Eager: the items are walked once, right now, and a new ArrayList is returned even when there
    // are no items.
    List<R> result = new ArrayList<>();
    for (T item : items) {
      // A null result from the function is kept, and an exception from it ends the walk with no
      // list returned.
      result.add(function.apply(item));
    }
    return result;
  }

  /** The items that the predicate accepts, in order. */
  public static <T> List<T> filter(Iterable<T> items, Predicate<? super T> predicate) {
    List<T> result = new ArrayList<>();
    for (T item : items) {
      // A throwing predicate propagates out, so no partial list is returned.
      if (predicate.test(item)) {
        result.add(item);
      }
    }
    return result;
  }
}
