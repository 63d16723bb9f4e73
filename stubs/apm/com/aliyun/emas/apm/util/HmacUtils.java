// Stand-in for the EMAS APM SDK core's util.HmacUtils (the SDK's core is not available): the MD5 of a
// report body and the HMAC signature over it, both as lower-case hex.
package com.aliyun.emas.apm.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacUtils {
    private HmacUtils() {
    }

    public static String getMD5String(byte[] data) {
        try {
            return CommonUtils.toHexString(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HMAC-SHA1 of [text] keyed with [secret]; an absent secret signs with an empty key. */
    public static String getHmac(String text, String secret) {
        try {
            byte[] key = (secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA1"));
            return CommonUtils.toHexString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
