// Stand-in for the EMAS APM SDK core's util.CommonUtils (the SDK's core is not available): the
// hashing and hex helpers the app's APM code calls.
package com.aliyun.emas.apm.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** Lower-case hex SHA-1 of the UTF-8 bytes of [text]. */
    public static String sha1(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return toHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Two lower-case hex digits per byte, in order. */
    public static String toHexString(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }
}
