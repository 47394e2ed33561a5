package com.jetbrains.codeWithMe.certs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertPathValidator {
    private static final String keyName;
    private static final BouncyCastleProvider bcProvider;
    private static final String[] encryptedStrings;
    private static final String[] decodedCache;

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
}
