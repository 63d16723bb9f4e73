/*
 * Singleton holding the RSA public key used by remote logging, and values derived from it.
 * getPublicKey returns the custom key once one is set, otherwise the built-in key.
 * getRsaPublicKeyMd5 and encrypt each compute their result on the first call and cache it in a
 * field. Later calls return the cached value, even if the key or the input has changed since.
 */
package com.aliyun.emas.apm.remote.log;

import android.util.Log;

import com.aliyun.emas.apm.util.HmacUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SecretKeyManager {
    private static class InstanceHolder {
        private static SecretKeyManager instance = new SecretKeyManager();
    }
    /**
     * Base64 text of the RSA-encrypted secret, set by the first successful encrypt call and
     * returned from then on.
     */
    private String rc4Secret;
    private String rsaPublicKeyMd5;
    private final String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC1cueeBrz4VMOr09PxnO7ILYh6jDhcZwEUgzjPfwy2apBZIHAfGagR8LzN35O0UhvoeN570mJP4g0nLm2KL1H/K1NGYqT254w0sdV51kzO/yu+WcfgPkPLosnR1kVaPqiYKT2Bl1Yi85ZJwApO2y8lPmFwpIrMmKiTYqR2Gmd9nQIDAQAB";

    public static final Integer zero = Integer.valueOf(0);

    private String customPublicKey = null;



    public static synchronized SecretKeyManager getInstance() {
        return InstanceHolder.instance;
    }

    public String getRsaPublicKeyMd5() {

        if (rsaPublicKeyMd5 == null) {
            // The MD5 is taken over the key string's bytes in the platform default charset.
            rsaPublicKeyMd5 = HmacUtils.getMD5String(getPublicKey().getBytes());
            return rsaPublicKeyMd5;
        }

        return rsaPublicKeyMd5;
    }

    public String getPublicKey() {
        if (customPublicKey != null) {
            return customPublicKey;
        }
        return publicKey;
    }

    private SecretKeyManager() {
    }

    public String encrypt(String info) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (rc4Secret == null) {
            // The bytes of info become the RSA plaintext under the current public key. The Base64
            // text of the result is cached, not the raw bytes.
            byte[] rc4EncryptionSecretKey = info.getBytes();

            byte[] rsaEncryptedKeyBytes = RsaEncryptor.encryptWithPublicKey(rc4EncryptionSecretKey, getPublicKey());
            String secretKey = Base64Codec.encodeToString(rsaEncryptedKeyBytes);
            rc4Secret = secretKey;
        }

        if (rc4Secret == null) {
            Log.e("Apm-RemoteLog", " rc4 Encrypt secret obtain failure");
            return null;
        }
        return rc4Secret;
    }

    /**
     * 设置自定义公钥，如果自定义公钥设置，则使用自定义公钥进行加密
     *
     * @param key 自定义公钥
     */
    public void setCustomPublicKey(String key) {
        // A null argument is ignored, so once set, a custom key cannot be cleared back to the
        // built-in one.
        if (key != null) {
            this.customPublicKey = key;
        }
    }
}
