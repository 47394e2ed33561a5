package com.jetbrains.codeWithMe.certs;

import com.jetbrains.codeWithMe.model.Reflection2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JoinLink {

  private static final CertificateCodec plainCodec;
  private static final CertificateCodec encryptedCodec;

  private static final Function<Map<String, JsonElement>, String> hostReader;
  private static final Function<Map<String, JsonElement>, String> portReader;
  private static final Function<Map<String, JsonElement>, String> userReader;
  private static final Function<Map<String, JsonElement>, String> tokenReader;
  private static final Function<Map<String, JsonElement>, String> nameReader;
  private static final Function<Map<String, JsonElement>, Boolean> enabledReader;

  private static final Function<Map<String, JsonElement>, String> titleReader;
  private static final Function<Map<String, JsonElement>, String> urlReader;

  private static final Function<Map<String, JsonElement>, Integer> countReader;
  private static final Function<Map<String, JsonElement>, Boolean> flagReader;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> itemsReader;
  private static final Function<Map<String, JsonElement>, String> idReader;
  private static final Function<Map<String, JsonElement>, LocalDate> startDateReader;
  private static final Function<Map<String, JsonElement>, LocalDate> endDateReader;
  private static final Function<Map<String, JsonElement>, Boolean> expiredReader;

  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> objectReader;

  private static final Function<Map<String, JsonElement>, String> pathReader;
  private static final Function<Map<String, JsonElement>, String> labelReader;
  private static final Function<Map<String, JsonElement>, String> secretReader;


  private final String rawLink;
  private final Map<String, JsonElement> root;
  private static final String EMPTY = "-";

  private static final String[] encryptedStrings;
  private static final String[] decryptedStrings;

  static {
    long key = 41150525438129L;

    // Unpacks the scrambled string table read by decodeString.
    String[] table = new String[24];
    int count = 0;
    String packed = "\u00d6\u001e\u00d6\u003b\u008dU\u00cf\u009e\u00ea\u009e\u00b3G\u00b4s\u0013\u0017\u0085M\u00f6\u001f\u0085\u0021\u00df\u0027\u00c1\u0021\u00f1\u00ddo\u00166j\u00ac\u00e1w\u00a9\u0013\u00ab\u0080\u00d4\u008d\u00b7\u003eX\u003a\u00ed\u00e1\u00805\u00ecJ\u008f\u0093\u005f\u0085";
    int packedLength = "\u00d6\u001e\u00d6\u003b\u008dU\u00cf\u009e\u00ea\u009e\u00b3G\u00b4s\u0013\u0017\u0085M\u00f6\u001f\u0085\u0021\u00df\u0027\u00c1\u0021\u00f1\u00ddo\u00166j\u00ac\u00e1w\u00a9\u0013\u00ab\u0080\u00d4\u008d\u00b7\u003eX\u003a\u00ed\u00e1\u00805\u00ecJ\u008f\u0093\u005f\u0085".length();
    int chunkLength = 21;
    int pos = -1;
    while (true) {
      String chunk = packed.substring(++pos, pos + chunkLength);
      table[count++] = unscramble(chunk, 96);
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    packed = "\u00d9\u0095\u00ab\u009c3\u00ee\u001aJL\u00b7\u00b0\u0003\u0003\u00ea\u0007\u0008\u0092\u0098\u00df\u0090\u00bdt\u00cc\u0040\u001d\u0029\u00f5\u005e\u003aC\u00fcp\u000e\u009f\u00fb\u008fL\u00b7b\u0001Z\u00bbm\u008d\u008a\u0097\u00f1\u009eL\u00ef\u00c7\u0087\u0083\u0089\nM\u00e9\u0016\u0029\u0090\u0021\u00c6\u009cQ\u00b5\nh\\\u00b2\u009f\u0004\u00f7LF\u001a\u00ee\u0007\u0018z\u00fd\u0084\u00ce\u00b2\u0023\u000bp\u00e7\u00f0\u003di\u00d31\u00e3\u0028K\u00c6\u0004\u0009\u00f8\u009aS\u0007\u009f\u0081\u008bZ\u005b\u00ce\u00bb\u0005\u000cy\u00df\u00aco\u0003\u00b1\u00bbQ\u0009\u0008\u00f8\u003b\u00ebD\u00f8uA\u002b\u0004\u000bvz\u00e3\u0005\u007d\u00d3\u005eFz\u0002F\u001c\u0009\u009d\u00c0\u001f\u003b\u00d1\u00d1\u00f4i\r\u0007\u0040\u00d5u\u00f6\u002c\u00a8\u00f8\u0007\u0008\u00e3h\u00c9\n\u00d6L\u0006\u0025H\u009c\u00e9\u00dcN\u0003\u001dJ\u00ee\u0008W\u00c27\u00cd\u0087\u0005N\u00ad";
    packedLength = "\u00d9\u0095\u00ab\u009c3\u00ee\u001aJL\u00b7\u00b0\u0003\u0003\u00ea\u0007\u0008\u0092\u0098\u00df\u0090\u00bdt\u00cc\u0040\u001d\u0029\u00f5\u005e\u003aC\u00fcp\u000e\u009f\u00fb\u008fL\u00b7b\u0001Z\u00bbm\u008d\u008a\u0097\u00f1\u009eL\u00ef\u00c7\u0087\u0083\u0089\nM\u00e9\u0016\u0029\u0090\u0021\u00c6\u009cQ\u00b5\nh\\\u00b2\u009f\u0004\u00f7LF\u001a\u00ee\u0007\u0018z\u00fd\u0084\u00ce\u00b2\u0023\u000bp\u00e7\u00f0\u003di\u00d31\u00e3\u0028K\u00c6\u0004\u0009\u00f8\u009aS\u0007\u009f\u0081\u008bZ\u005b\u00ce\u00bb\u0005\u000cy\u00df\u00aco\u0003\u00b1\u00bbQ\u0009\u0008\u00f8\u003b\u00ebD\u00f8uA\u002b\u0004\u000bvz\u00e3\u0005\u007d\u00d3\u005eFz\u0002F\u001c\u0009\u009d\u00c0\u001f\u003b\u00d1\u00d1\u00f4i\r\u0007\u0040\u00d5u\u00f6\u002c\u00a8\u00f8\u0007\u0008\u00e3h\u00c9\n\u00d6L\u0006\u0025H\u009c\u00e9\u00dcN\u0003\u001dJ\u00ee\u0008W\u00c27\u00cd\u0087\u0005N\u00ad".length();
    chunkLength = 11;
    pos = -1;
    while (true) {
      String chunk = packed.substring(++pos, pos + chunkLength);
      table[count++] = unscramble(chunk, 40);
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    encryptedStrings = table;
    decryptedStrings = new String[24];

    plainCodec = (CertificateCodec) invoke(Reflection2.method(8919336454048714340L, key), null, Reflection2.noArgs());
    encryptedCodec = (CertificateCodec) invoke(Reflection2.method(8918826257143698694L, key), null, Reflection2.noArgs());
    hostReader = stringReader(decodeString(443803020 - (char) -23501, -443803020 - -(char) -20723, (int) key));
    portReader = stringReader(decodeString(443803020 - (char) -23500, 443803020 - 32494, (int) key));
    userReader = stringReader(decodeString(443803020 - (char) -23499, -443803020 - -30230, (int) key));
    tokenReader = stringReader(decodeString(443803020 - (char) -23498, 443803020 - 32599, (int) key));
    nameReader = stringReader(decodeString(443803020 - (char) -23497, -443803020 - -(char) -11912, (int) key));
    enabledReader = booleanReader(decodeString(443803020 - (char) -23496, -443803020 - -(char) -16383, (int) key));
    titleReader = stringReader(decodeString(443803020 - (char) -23495, 443803020 - 31410, (int) key));
    urlReader = stringReader(decodeString(443803020 - (char) -23494, 443803020 - (char) -12023, (int) key));
    countReader = intReader(decodeString(443803020 - (char) -23493, 443803020 - (char) -17087, (int) key));
    flagReader = booleanReader(decodeString(443803020 - (char) -23492, 443803020 - 27903, (int) key));
    itemsReader = listReader(decodeString(443803020 - (char) -23491, 443803020 - 32350, (int) key));
    idReader = stringReader(decodeString(443803020 - (char) -23490, -443803020 - -(char) -22864, (int) key));
    startDateReader = dateReader(decodeString(443803020 - (char) -23489, 443803020 - 26543, (int) key));
    endDateReader = dateReader(decodeString(443803020 - (char) -23488, 443803020 - 27749, (int) key));
    expiredReader = booleanReader(decodeString(443803020 - (char) -23487, 443803020 - (char) -25025, (int) key));
    objectReader = fieldMapper(decodeString(443803020 - (char) -23486, 443803020 - (char) -29552, (int) key), element -> {
      if (!(element instanceof JsonObject)) {
        return Collections.emptyMap();
      }

      JsonObject jsonObject = (JsonObject)element;
      return jsonObject;
    });
    pathReader = stringReader(decodeString(443803020 - (char) -23503, 443803020 - (char) -15784, (int) key));
    labelReader = stringReader(decodeString(443803020 - (char) -23485, -443803020 - -(char) -8995, (int) key));
    secretReader = stringReader(decodeString(443803020 - (char) -23484, 443803020 - (char) -17891, (int) key));
  }

  public JoinLink(String link) throws Exception {
    this(link, false);
  }

  public JoinLink(String link, boolean ignoreCert) throws Exception {
    this.rawLink = link;
    String[] parts = link.split(EMPTY);

    if (parts.length != 4) {
      throw new InvalidLinkException(decodeString(-1713609180 + -(char) -18268, 1713609180 + (char) -6681, (int) 136372087919726L));
    }

    JsonElement jsonRoot = Json.Default.parseToJsonElement(
      decryptPayload(parts[1], parts[2], parts[3], ignoreCert));
    if (!(jsonRoot instanceof JsonObject)) {
      throw new InvalidLinkException(decodeString(-1713609180 + -(char) -18269, -1713609180 - 31192, (int) 136372087919726L));
    }

    this.root = (JsonObject)jsonRoot;
    if (!parts[0].equals(this.getId())) {
      throw new InvalidLinkException(decodeString(-1713609180 + -(char) -18270, 1713609180 + (char) -11576, (int) 136372087919726L));
    }
  }

  public static JoinLink findMatching(String link, Iterable<String> certificates) {
    long key = 43279673180298L;
    try {
      if (link != null) {
        @SuppressWarnings("unchecked")
        HashSet<String> set = (HashSet<String>) invoke(Reflection2.method(-4330951974234311271L, key), null,
                                                       Reflection2.args(certificates, new HashSet<String>()));
        if (!set.isEmpty()) {
          JoinLink joinLink = new JoinLink(link);
          for (String certificate : joinLink.getNames()) {
            if (set.contains(certificate)) {
              return joinLink;
            }
          }
          return null;
        }
      }
      return null;
    }
    catch (Exception e) {
      return null;
    }
  }

  public String getRawLink() {
    return this.rawLink;
  }

  @Nullable
  public String getHost() {
    return hostReader.apply(this.root);
  }

  @Nullable
  public String getSecret() {
    return secretReader.apply(this.root);
  }

  @Nullable
  public String getPath() {
    return pathReader.apply(this.root);
  }

  @Nullable
  public String getUser() {
    return userReader.apply(this.root);
  }

  @Nullable
  public String getToken() {
    return tokenReader.apply(this.root);
  }

  public boolean isEnabled() {
    return Boolean.TRUE.equals(enabledReader.apply(this.root));
  }

  public boolean isExpired() {
    return Boolean.TRUE.equals(expiredReader.apply(this.root));
  }

  @Nullable
  public String getTitle() {
    return titleReader.apply(this.root);
  }

  @Nullable
  public String getId() {
    return idReader.apply(this.root);
  }

  public int getCount() {
    Integer raw = countReader.apply(this.root);
    return raw == null ? 0 : raw;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public Iterable<String> getNames() {
    long key = 116825292596912L;
    Object labels = invoke(Reflection2.method(-1890597730205504088L, key), null,
                           Reflection2.args(itemsReader.apply(this.root), labelReader));
    return (Iterable<String>) invoke(Reflection2.method(-1890399950528415894L, key), null,
                                     Reflection2.args(labels, (Predicate<String>) Objects::nonNull));
  }

  @Nullable
  public LocalDate getStartDate(String fieldName) {
    Function<Map<String, JsonElement>, LocalDate> reader = startDateReader;
    return reader.apply(findEntry(fieldName));
  }

  @Nullable
  public LocalDate getEndDate(String fieldName) {
    Function<Map<String, JsonElement>, LocalDate> reader = endDateReader;
    return reader.apply(findEntry(fieldName));
  }

  public boolean isFlagSet(String flagName) {
    Boolean raw = flagReader.apply(this.findEntry(flagName));
    return Boolean.TRUE.equals(raw);
  }

  public boolean isActive(String flagName) {
    Map<String, JsonElement> entry = this.findEntry(flagName);
    if (entry.isEmpty()) {
      return true;
    }
    LocalDate startDate = endDateReader.apply(entry);
    if (startDate == null) {
      return false;
    }
    LocalDate today = LocalDate.now();
    if (!startDate.isBefore(today)) {
      return false;
    }
    // true only once more than getCount() + 1 days have passed since the date
    return startDate.plusDays(1 + getCount()).isBefore(today);
  }

  public int getIntValue(String key) {
    try {
      String raw = this.resolveField(key, decodeString(1372958250 - 4576, 1372958250 - 4559, (int) 86948690896295L));
      if (raw == null) {
        return -1;
      }
      return Integer.parseInt(raw);
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  @Nullable
  public Boolean getBooleanValue(String key) {
    Map<String, JsonElement> entry = this.findEntry(key);
    Map<String, JsonElement> data = objectReader.apply(entry);
    String valueStr = urlReader.apply(data);
    if (valueStr == null) {
      return null;
    }
    return Boolean.parseBoolean(valueStr);
  }

  @Nullable
  public String getStringValue(String key) {
    Map<String, JsonElement> entry = this.findEntry(key);
    Map<String, JsonElement> data = objectReader.apply(entry);
    return urlReader.apply(data);
  }

  @Nullable
  public String resolveField(String type, String fieldKey) {
    boolean matchesPath = decodeString(849071460 + (char) -28005, 849071460 + 28716, (int) 71778342561301L).equals(fieldKey);
    Function<Map<String, JsonElement>, String> fieldReader = matchesPath
      ? pathReader
      : stringReader(fieldKey);

    Function<Map<String, JsonElement>, Map<String, JsonElement>> entryReader = objectReader;
    Map<String, JsonElement> entry = this.findEntry(type);
    return fieldReader.apply(entryReader.apply(entry));
  }

  @NotNull
  private Map<String, JsonElement> findEntry(String type) {
    for (Map<String, JsonElement> item : itemsReader.apply(this.root)) {
      if (type.equals(nameReader.apply(item))) {
        return item;
      }
    }
    return Collections.emptyMap();
  }

  private static String decryptPayload(String encoded, String encoded1, String encoded2, boolean ignoreCert) throws Exception {
    long key = 30600513110307L;
    SignatureVerifier verifier = new SignatureVerifier();
    CertificateCodec validator = ignoreCert
      ? encryptedCodec
      : plainCodec;
    byte[] pathBytes = (byte[]) invoke(Reflection2.method(-4445380464974668276L, key), null, Reflection2.args(encoded2));
    Envelope envelope = (Envelope) invoke(Reflection2.method(-4326943782714924486L, key), validator,
                                          Reflection2.args(pathBytes, Collections.emptySet(), false));
    Object certificate = invoke(Reflection2.method(-4326886723754943108L, key), envelope, Reflection2.noArgs());
    Object verificationKey = invoke(Reflection2.method(-4451620102569785440L, key), certificate, Reflection2.noArgs());

    invoke(Reflection2.method(-4445829109095425961L, key), verifier, Reflection2.args(verificationKey));
    byte[] messageBytes = (byte[]) invoke(Reflection2.method(-4445380464974668276L, key), null, Reflection2.args(encoded));
    try {
      invoke(Reflection2.method(-4445759313960044860L, key), verifier, Reflection2.args(messageBytes, 0, messageBytes.length));

      byte[] signBytes = (byte[]) invoke(Reflection2.method(-4445380464974668276L, key), null, Reflection2.args(encoded1));
      boolean valid = (Boolean) invoke(Reflection2.method(-4445747706761842036L, key), verifier, Reflection2.args(signBytes));

      if (valid) {
        return new String(messageBytes, StandardCharsets.UTF_8);
      }
    }
    catch (Exception e) {
      throw unwrap(e);
    }
    throw new InvalidLinkException(decodeString(-1128905910 - -(char) -19074, -1128905910 - -(char) -27997, (int) key));
  }

  private static Function<Map<String, JsonElement>, Integer> intReader(String key) {
    return fieldMapper(key, element -> {
      if (!(element instanceof JsonPrimitive)) {
        return null;
      }
      JsonPrimitive jsonPrimitive = (JsonPrimitive)element;
      if (jsonPrimitive.isString()) {
        return null;
      }
      try {
        return Integer.parseInt(jsonPrimitive.getContent());
      }
      catch (NumberFormatException e) {
        return null;
      }
    });
  }

  private static Function<Map<String, JsonElement>, String> stringReader(String key) {
    return fieldMapper(key, element -> {
      JsonPrimitive jsonPrimitive;
      if (!(element instanceof JsonPrimitive) || !(jsonPrimitive = (JsonPrimitive)element).isString()) {
        return null;
      }
      return jsonPrimitive.getContent();
    });
  }

  private static Function<Map<String, JsonElement>, Boolean> booleanReader(String key) {
    return fieldMapper(key, element -> {
      if (!(element instanceof JsonPrimitive) || ((JsonPrimitive)element).isString()) {
        return null;
      }
      return Boolean.parseBoolean(((JsonPrimitive)element).getContent());
    });
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateReader(String key) {
    return fieldMapper(key, element -> {
      JsonPrimitive jsonPrimitive;
      if (!(element instanceof JsonPrimitive) || !(jsonPrimitive = (JsonPrimitive)element).isString()) {
        return null;
      }
      return parseDate(jsonPrimitive.getContent());
    });
  }

  @Nullable
  public static LocalDate parseDate(@NotNull String dateStr) {
    try {
      return LocalDate.parse(dateStr);
    }
    catch (DateTimeParseException e) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> listReader(String key) {
    return fieldMapper(key, element -> {
      long listKey = 116892910994630L;
      if (!(element instanceof JsonArray)) {
        return Collections.emptyList();
      }
      JsonArray jsonArray = (JsonArray)element;
      Object objects = invoke(Reflection2.method(-4056266133344366626L, listKey), null,
                              Reflection2.args(jsonArray, (Function<JsonElement, JsonObject>) element1 -> {
                                if (!(element1 instanceof JsonObject)) {
                                  return null;
                                }
                                JsonObject jsonObject = (JsonObject)element1;
                                return jsonObject;
                              }));
      return (Iterable<Map<String, JsonElement>>) invoke(Reflection2.method(-4056068355811355364L, listKey), null,
                                                         Reflection2.args(objects, (Predicate<Map<String, JsonElement>>) Objects::nonNull));
    });
  }


  private static <T> Function<Map<String, JsonElement>, T> fieldMapper(String key, Function<JsonElement, T> mapper) {
    return reqEl -> mapper.apply(reqEl.get(key));
  }

  private static Exception unwrap(Exception e) {
    return e;
  }

  // Calls a method resolved by Reflection2 and rethrows the exception it raised.
  private static Object invoke(Method method, Object target, Object[] args) {
    try {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e) {
      throw rethrow(e.getTargetException());
    }
    catch (IllegalAccessException e) {
      throw rethrow(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String unscramble(String chunk, int key) {
    char[] chars = chunk.toCharArray();
    int i = 0;
    do {
      int mix;
      switch (i % 7) {
        case 0:
          mix = 46;
          break;
        case 1:
          mix = 29;
          break;
        case 2:
          mix = 56;
          break;
        case 3:
          mix = 37;
          break;
        case 4:
          mix = 33;
          break;
        case 5:
          mix = 71;
          break;
        default:
          mix = 92;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mix));
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  // Decodes the string table entry picked by pos and magic, caching the result.
  private static String decodeString(int pos, int len, int magic) {
      int key = ((pos ^ magic ^ 0x39ee) & 65535);
      if (decryptedStrings[key] == null) {
          char[] encoded = encryptedStrings[key].toCharArray();
          int t = encoded[0] & 255;
          int b1;
          switch (t) {
              case 0:
                  b1 = 178;
                  break;
              case 1:
                  b1 = 89;
                  break;
              case 2:
                  b1 = 225;
                  break;
              case 3:
                  b1 = 74;
                  break;
              case 4:
                  b1 = 58;
                  break;
              case 5:
                  b1 = 140;
                  break;
              case 6:
                  b1 = 30;
                  break;
              case 7:
                  b1 = 5;
                  break;
              case 8:
                  b1 = 179;
                  break;
              case 9:
                  b1 = 186;
                  break;
              case 10:
                  b1 = 237;
                  break;
              case 11:
                  b1 = 114;
                  break;
              case 12:
                  b1 = 228;
                  break;
              case 13:
                  b1 = 209;
                  break;
              case 14:
                  b1 = 145;
                  break;
              case 15:
                  b1 = 241;
                  break;
              case 16:
                  b1 = 221;
                  break;
              case 17:
                  b1 = 153;
                  break;
              case 18:
                  b1 = 27;
                  break;
              case 19:
                  b1 = 62;
                  break;
              case 20:
                  b1 = 116;
                  break;
              case 21:
                  b1 = 229;
                  break;
              case 22:
                  b1 = 223;
                  break;
              case 23:
                  b1 = 139;
                  break;
              case 24:
                  b1 = 142;
                  break;
              case 25:
                  b1 = 67;
                  break;
              case 26:
                  b1 = 104;
                  break;
              case 27:
                  b1 = 113;
                  break;
              case 28:
                  b1 = 181;
                  break;
              case 29:
                  b1 = 101;
                  break;
              case 30:
                  b1 = 188;
                  break;
              case 31:
                  b1 = 79;
                  break;
              case 32:
                  b1 = 144;
                  break;
              case 33:
                  b1 = 65;
                  break;
              case 34:
                  b1 = 202;
                  break;
              case 35:
                  b1 = 1;
                  break;
              case 36:
                  b1 = 81;
                  break;
              case 37:
                  b1 = 249;
                  break;
              case 38:
                  b1 = 156;
                  break;
              case 39:
                  b1 = 245;
                  break;
              case 40:
                  b1 = 151;
                  break;
              case 41:
                  b1 = 77;
                  break;
              case 42:
                  b1 = 76;
                  break;
              case 43:
                  b1 = 106;
                  break;
              case 44:
                  b1 = 137;
                  break;
              case 45:
                  b1 = 150;
                  break;
              case 46:
                  b1 = 92;
                  break;
              case 47:
                  b1 = 107;
                  break;
              case 48:
                  b1 = 23;
                  break;
              case 49:
                  b1 = 43;
                  break;
              case 50:
                  b1 = 220;
                  break;
              case 51:
                  b1 = 218;
                  break;
              case 52:
                  b1 = 159;
                  break;
              case 53:
                  b1 = 36;
                  break;
              case 54:
                  b1 = 185;
                  break;
              case 55:
                  b1 = 64;
                  break;
              case 56:
                  b1 = 235;
                  break;
              case 57:
                  b1 = 73;
                  break;
              case 58:
                  b1 = 12;
                  break;
              case 59:
                  b1 = 160;
                  break;
              case 60:
                  b1 = 230;
                  break;
              case 61:
                  b1 = 211;
                  break;
              case 62:
                  b1 = 16;
                  break;
              case 63:
                  b1 = 98;
                  break;
              case 64:
                  b1 = 108;
                  break;
              case 65:
                  b1 = 91;
                  break;
              case 66:
                  b1 = 24;
                  break;
              case 67:
                  b1 = 96;
                  break;
              case 68:
                  b1 = 191;
                  break;
              case 69:
                  b1 = 102;
                  break;
              case 70:
                  b1 = 115;
                  break;
              case 71:
                  b1 = 25;
                  break;
              case 72:
                  b1 = 125;
                  break;
              case 73:
                  b1 = 129;
                  break;
              case 74:
                  b1 = 56;
                  break;
              case 75:
                  b1 = 248;
                  break;
              case 76:
                  b1 = 9;
                  break;
              case 77:
                  b1 = 239;
                  break;
              case 78:
                  b1 = 207;
                  break;
              case 79:
                  b1 = 232;
                  break;
              case 80:
                  b1 = 45;
                  break;
              case 81:
                  b1 = 189;
                  break;
              case 82:
                  b1 = 219;
                  break;
              case 83:
                  b1 = 53;
                  break;
              case 84:
                  b1 = 59;
                  break;
              case 85:
                  b1 = 72;
                  break;
              case 86:
                  b1 = 196;
                  break;
              case 87:
                  b1 = 120;
                  break;
              case 88:
                  b1 = 47;
                  break;
              case 89:
                  b1 = 85;
                  break;
              case 90:
                  b1 = 182;
                  break;
              case 91:
                  b1 = 87;
                  break;
              case 92:
                  b1 = 42;
                  break;
              case 93:
                  b1 = 37;
                  break;
              case 94:
                  b1 = 88;
                  break;
              case 95:
                  b1 = 168;
                  break;
              case 96:
                  b1 = 41;
                  break;
              case 97:
                  b1 = 250;
                  break;
              case 98:
                  b1 = 247;
                  break;
              case 99:
                  b1 = 39;
                  break;
              case 100:
                  b1 = 238;
                  break;
              case 101:
                  b1 = 198;
                  break;
              case 102:
                  b1 = 97;
                  break;
              case 103:
                  b1 = 171;
                  break;
              case 104:
                  b1 = 165;
                  break;
              case 105:
                  b1 = 15;
                  break;
              case 106:
                  b1 = 105;
                  break;
              case 107:
                  b1 = 174;
                  break;
              case 108:
                  b1 = 122;
                  break;
              case 109:
                  b1 = 244;
                  break;
              case 110:
                  b1 = 18;
                  break;
              case 111:
                  b1 = 242;
                  break;
              case 112:
                  b1 = 0;
                  break;
              case 113:
                  b1 = 3;
                  break;
              case 114:
                  b1 = 167;
                  break;
              case 115:
                  b1 = 117;
                  break;
              case 116:
                  b1 = 148;
                  break;
              case 117:
                  b1 = 33;
                  break;
              case 118:
                  b1 = 109;
                  break;
              case 119:
                  b1 = 213;
                  break;
              case 120:
                  b1 = 176;
                  break;
              case 121:
                  b1 = 93;
                  break;
              case 122:
                  b1 = 222;
                  break;
              case 123:
                  b1 = 141;
                  break;
              case 124:
                  b1 = 63;
                  break;
              case 125:
                  b1 = 224;
                  break;
              case 126:
                  b1 = 82;
                  break;
              case 127:
                  b1 = 253;
                  break;
              case 128:
                  b1 = 126;
                  break;
              case 129:
                  b1 = 135;
                  break;
              case 130:
                  b1 = 66;
                  break;
              case 131:
                  b1 = 130;
                  break;
              case 132:
                  b1 = 11;
                  break;
              case 133:
                  b1 = 163;
                  break;
              case 134:
                  b1 = 49;
                  break;
              case 135:
                  b1 = 14;
                  break;
              case 136:
                  b1 = 217;
                  break;
              case 137:
                  b1 = 175;
                  break;
              case 138:
                  b1 = 2;
                  break;
              case 139:
                  b1 = 71;
                  break;
              case 140:
                  b1 = 111;
                  break;
              case 141:
                  b1 = 215;
                  break;
              case 142:
                  b1 = 252;
                  break;
              case 143:
                  b1 = 75;
                  break;
              case 144:
                  b1 = 246;
                  break;
              case 145:
                  b1 = 69;
                  break;
              case 146:
                  b1 = 180;
                  break;
              case 147:
                  b1 = 29;
                  break;
              case 148:
                  b1 = 143;
                  break;
              case 149:
                  b1 = 184;
                  break;
              case 150:
                  b1 = 138;
                  break;
              case 151:
                  b1 = 205;
                  break;
              case 152:
                  b1 = 208;
                  break;
              case 153:
                  b1 = 200;
                  break;
              case 154:
                  b1 = 99;
                  break;
              case 155:
                  b1 = 132;
                  break;
              case 156:
                  b1 = 187;
                  break;
              case 157:
                  b1 = 226;
                  break;
              case 158:
                  b1 = 61;
                  break;
              case 159:
                  b1 = 234;
                  break;
              case 160:
                  b1 = 26;
                  break;
              case 161:
                  b1 = 86;
                  break;
              case 162:
                  b1 = 83;
                  break;
              case 163:
                  b1 = 162;
                  break;
              case 164:
                  b1 = 149;
                  break;
              case 165:
                  b1 = 192;
                  break;
              case 166:
                  b1 = 172;
                  break;
              case 167:
                  b1 = 146;
                  break;
              case 168:
                  b1 = 199;
                  break;
              case 169:
                  b1 = 251;
                  break;
              case 170:
                  b1 = 94;
                  break;
              case 171:
                  b1 = 119;
                  break;
              case 172:
                  b1 = 136;
                  break;
              case 173:
                  b1 = 10;
                  break;
              case 174:
                  b1 = 204;
                  break;
              case 175:
                  b1 = 243;
                  break;
              case 176:
                  b1 = 152;
                  break;
              case 177:
                  b1 = 54;
                  break;
              case 178:
                  b1 = 78;
                  break;
              case 179:
                  b1 = 173;
                  break;
              case 180:
                  b1 = 123;
                  break;
              case 181:
                  b1 = 50;
                  break;
              case 182:
                  b1 = 28;
                  break;
              case 183:
                  b1 = 112;
                  break;
              case 184:
                  b1 = 133;
                  break;
              case 185:
                  b1 = 233;
                  break;
              case 186:
                  b1 = 32;
                  break;
              case 187:
                  b1 = 20;
                  break;
              case 188:
                  b1 = 44;
                  break;
              case 189:
                  b1 = 201;
                  break;
              case 190:
                  b1 = 255;
                  break;
              case 191:
                  b1 = 80;
                  break;
              case 192:
                  b1 = 154;
                  break;
              case 193:
                  b1 = 7;
                  break;
              case 194:
                  b1 = 216;
                  break;
              case 195:
                  b1 = 35;
                  break;
              case 196:
                  b1 = 57;
                  break;
              case 197:
                  b1 = 6;
                  break;
              case 198:
                  b1 = 240;
                  break;
              case 199:
                  b1 = 110;
                  break;
              case 200:
                  b1 = 17;
                  break;
              case 201:
                  b1 = 161;
                  break;
              case 202:
                  b1 = 70;
                  break;
              case 203:
                  b1 = 236;
                  break;
              case 204:
                  b1 = 84;
                  break;
              case 205:
                  b1 = 90;
                  break;
              case 206:
                  b1 = 22;
                  break;
              case 207:
                  b1 = 183;
                  break;
              case 208:
                  b1 = 164;
                  break;
              case 209:
                  b1 = 68;
                  break;
              case 210:
                  b1 = 190;
                  break;
              case 211:
                  b1 = 95;
                  break;
              case 212:
                  b1 = 121;
                  break;
              case 213:
                  b1 = 100;
                  break;
              case 214:
                  b1 = 212;
                  break;
              case 215:
                  b1 = 19;
                  break;
              case 216:
                  b1 = 195;
                  break;
              case 217:
                  b1 = 157;
                  break;
              case 218:
                  b1 = 227;
                  break;
              case 219:
                  b1 = 34;
                  break;
              case 220:
                  b1 = 169;
                  break;
              case 221:
                  b1 = 128;
                  break;
              case 222:
                  b1 = 194;
                  break;
              case 223:
                  b1 = 52;
                  break;
              case 224:
                  b1 = 214;
                  break;
              case 225:
                  b1 = 48;
                  break;
              case 226:
                  b1 = 4;
                  break;
              case 227:
                  b1 = 193;
                  break;
              case 228:
                  b1 = 60;
                  break;
              case 229:
                  b1 = 21;
                  break;
              case 230:
                  b1 = 166;
                  break;
              case 231:
                  b1 = 155;
                  break;
              case 232:
                  b1 = 127;
                  break;
              case 233:
                  b1 = 203;
                  break;
              case 234:
                  b1 = 231;
                  break;
              case 235:
                  b1 = 177;
                  break;
              case 236:
                  b1 = 46;
                  break;
              case 237:
                  b1 = 51;
                  break;
              case 238:
                  b1 = 118;
                  break;
              case 239:
                  b1 = 103;
                  break;
              case 240:
                  b1 = 13;
                  break;
              case 241:
                  b1 = 170;
                  break;
              case 242:
                  b1 = 210;
                  break;
              case 243:
                  b1 = 124;
                  break;
              case 244:
                  b1 = 134;
                  break;
              case 245:
                  b1 = 254;
                  break;
              case 246:
                  b1 = 55;
                  break;
              case 247:
                  b1 = 31;
                  break;
              case 248:
                  b1 = 147;
                  break;
              case 249:
                  b1 = 197;
                  break;
              case 250:
                  b1 = 8;
                  break;
              case 251:
                  b1 = 158;
                  break;
              case 252:
                  b1 = 206;
                  break;
              case 253:
                  b1 = 38;
                  break;
              case 254:
                  b1 = 131;
                  break;
              default:
                  b1 = 40;
                  break;
          }
          int b2 = len ^ magic;
          int k1 = ((b2 & 255) - b1);
          if (k1 < 0) k1 += 256;
          int k2 = (((b2 & 65535) >>> 8) - b1);
          if (k2 < 0) k2 += 256;

          for (int asc = 0; asc < encoded.length; asc++) {
              if (asc % 2 == 0) {
                  encoded[asc] = (char) (encoded[asc] ^ k1);
                  k1 = ((encoded[asc] ^ ((k1 >>> 3) | (k1 << 5))) & 255);
              } else {
                  encoded[asc] = (char) (encoded[asc] ^ k2);
                  k2 = ((encoded[asc] ^ ((k2 >>> 3) | (k2 << 5))) & 255);
              }
          }
          decryptedStrings[key] = (new String(encoded)).intern();
      }
      return decryptedStrings[key];
  }
}
