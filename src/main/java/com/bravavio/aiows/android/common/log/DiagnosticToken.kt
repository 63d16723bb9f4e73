/*
 * Derives short, stable tokens for file keys, card ids and trace ids using HMAC-SHA256. The key is
 * 32 bytes, generated once per installation and kept in private SharedPreferences. initialize must
 * succeed before the token methods return real tokens; until then each returns its own
 * "_unavailable" marker. Null or empty input always gives "-". Card and trace inputs get a prefix
 * before hashing, so the same id never collides with a file key's token.
 */
package com.bravavio.aiows.android.common.log

import android.content.Context
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object DiagnosticToken {
    private const val HMAC_ALGORITHM = "HmacSHA256"
    const val KEY_SIZE_BYTES = 32
    private const val PREFS_NAME = "diagnostic_token"
    private const val PREF_KEY = "hmac_key_v1"
    private const val TOKEN_BYTES = 6

    @Volatile
    private var installationKey: ByteArray? = null

    /** Loads the persisted installation key, or generates and stores a new one. */
    fun initialize(context: Context) {
        if (installationKey != null) return
        synchronized(this) {
            if (installationKey != null) return
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing value, undecodable Base64 or a length other than 32 bytes all yield null,
            // which leads to generating a new key.
            val stored = runCatching {
                prefs.getString(PREF_KEY, null)
                    ?.let { Base64.getDecoder().decode(it) }
                    ?.takeIf { it.size == KEY_SIZE_BYTES }
            }.getOrNull()
            val key = stored ?: generateKey()
            // A fresh key is only adopted once it has been persisted.
            if (stored == null &&
                !prefs.edit().putString(PREF_KEY, Base64.getEncoder().encodeToString(key)).commit()
            ) {
                // If commit fails, installationKey stays null. Tokens keep returning the
                // unavailable markers, and a later initialize call tries again.
                return
            }
            installationKey = key
        }
    }

    /** Stable 6-byte HMAC token for a device file key. */
    fun fileToken(deviceFileKey: String?): String {
        if (deviceFileKey.isNullOrEmpty()) return "-"
        val key = installationKey ?: return "f_unavailable"
        return hmacToken(key, deviceFileKey)
    }

    fun cardToken(cardId: String?): String {
        if (cardId.isNullOrEmpty()) return "-"
        val key = installationKey ?: return "c_unavailable"
        // hmacToken always starts its result with "f_", so replaceFirst swaps only that prefix,
        // e.g. "f_0a1b2c3d4e5f" becomes "c_0a1b2c3d4e5f".
        return hmacToken(key, "card:$cardId").replaceFirst("f_", "c_")
    }

    fun traceToken(traceId: String?): String {
        if (traceId.isNullOrEmpty()) return "-"
        val key = installationKey ?: return "u_unavailable"
        return hmacToken(key, "trace:$traceId").replaceFirst("f_", "u_")
    }

    internal fun hmacToken(key: ByteArray, input: String): String {
        require(key.size >= KEY_SIZE_BYTES) { "HMAC key must be at least 32 bytes" }
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(SecretKeySpec(key, HMAC_ALGORITHM))
        val digest = mac.doFinal(input.toByteArray(Charsets.UTF_8))
        // Six digest bytes become 12 lowercase hex characters, so each token is a two-character
        // prefix plus 12 hex digits.
        return "f_" + digest.take(TOKEN_BYTES).joinToString("") { "%02x".format(it) }
    }

    internal fun generateKey(): ByteArray {
        val key = ByteArray(KEY_SIZE_BYTES)
        SecureRandom().nextBytes(key)
        return key
    }
}
