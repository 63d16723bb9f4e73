/*
 * Stores one key per device under the prefix device_key_ plus the device address, in the store
 * opened by CredentialStoreFactory. Entries from the older plain store are moved into it first.
 * Every accessor goes through readyPrefs, so migration runs or retries before any read or write.
 * The init block tries the migration once and tolerates failure. readExistingDeviceKey reads a key
 * without the singleton, and only once the legacy store is empty and the encrypted store and its
 * master key already exist.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.bravavio.aiows.android.auth.CredentialStorageUnavailableException
import com.bravavio.aiows.android.auth.CredentialStoreFactory
import java.security.KeyStore

/**
 * 设备密钥管理类
 * 用于安全存储和管理不同设备的加密密钥
 */
class KeyManager private constructor(private val context: Context) {
    
    private val prefs: SharedPreferences by lazy {
        CredentialStoreFactory.open(context, SECURE_PREFS_NAME)
    }
    /**
     * This is cleared only after the legacy entries are copied, verified and wiped. While it stays
     * true, each readyPrefs call retries the migration.
     */
    private var migrationPending = true

    init {
        // 迁移失败时保留旧存储，后续访问时重试
        try {
            // A failure here leaves migrationPending true, so the next accessor retries the
            // migration and throws there instead of in the constructor.
            ensureMigrationsReady()
        } catch (e: Exception) {
            Log.w(TAG, "Device credential migration deferred; original storage retained")
        }
    }
    
    companion object {
        private const val TAG = "KeyManager"
        private const val SECURE_PREFS_NAME = "device_keys_secure"
        private const val LEGACY_PREFS_NAME = "device_keys"
        private const val KEY_DEVICE_KEY = "device_key_"
        private const val KEY_LENGTH = 16
        @Volatile
        private var instance: KeyManager? = null
        
        /**
         * The volatile read skips the lock once the instance exists. Only the application context
         * is kept.
         */
        fun getInstance(context: Context): KeyManager {
            return instance ?: synchronized(this) {
                instance ?: KeyManager(context.applicationContext).also { instance = it }
            }
        }

        internal fun readExistingDeviceKey(context: Context, deviceAddress: String): String? {
            return runCatching {
                val appContext = context.applicationContext
                val legacy = appContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
                // While legacy entries remain, the key may not have reached the secure store yet,
                // so this returns null.
                if (legacy.all.isNotEmpty()) return@runCatching null
                val secure = appContext.getSharedPreferences(SECURE_PREFS_NAME, Context.MODE_PRIVATE)
                // Both keyset entries are checked in the raw file, so nothing is opened or created
                // when the encrypted store was never set up.
                val hasCompleteEncryptedEnvelope = listOf(
                    "__androidx_security_crypto_encrypted_prefs_key_keyset__",
                    "__androidx_security_crypto_encrypted_prefs_value_keyset__"
                ).all { key -> !secure.getString(key, null).isNullOrBlank() }
                if (!hasCompleteEncryptedEnvelope) return@runCatching null
                val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                // The lookup stops unless the master key alias already exists in the Android
                // keystore.
                if (!keyStore.containsAlias(MasterKey.DEFAULT_MASTER_KEY_ALIAS)) return@runCatching null
                val deviceSecure = EncryptedSharedPreferences.create(
                    SECURE_PREFS_NAME,
                    MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                    appContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                // Only a 16-character alphanumeric value is returned. Any other value, or any
                // exception, yields null.
                deviceSecure.getString("$KEY_DEVICE_KEY$deviceAddress", null)
                    ?.takeIf { value -> Regex("[A-Za-z0-9]{$KEY_LENGTH}").matches(value) }
            }.getOrNull()
        }
    }

    private fun readyPrefs(): SharedPreferences {
        ensureMigrationsReady()
        return prefs
    }

    @Synchronized
    private fun ensureMigrationsReady() {
        if (!migrationPending) return
        val legacy = context.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
        val legacyValues = legacy.all
        if (legacyValues.isEmpty()) {
            migrationPending = false
            return
        }
        val secureValues = prefs.all
        // target is what each legacy key must hold after the copy, and an existing secure value
        // wins. For example, legacy {a:1,b:2} with secure {a:9} gives target {a:9,b:2}.
        val target = legacyValues.mapValues { (key, value) -> secureValues[key] ?: value }
        val committed = prefs.edit().apply {
            legacyValues
                .filterKeys { key -> key !in secureValues }
                .forEach { (key, value) ->
                    if (value !is String) throw CredentialStorageUnavailableException()
                    putString(key, value)
                }
        }.commit()
        // The secure store is re-read to confirm every target entry. Any mismatch throws and keeps
        // the legacy data for a later retry.
        if (!committed || target.any { (key, value) -> prefs.all[key] != value }) {
            throw CredentialStorageUnavailableException()
        }
        // A crash before this clear repeats the copy later, which skips keys already present.
        if (!legacy.edit().clear().commit()) throw CredentialStorageUnavailableException()
        migrationPending = false
    }
    
    /**
     * 获取设备密钥
     * @param deviceAddress 设备地址
     * @return 设备密钥，如果不存在则返回null
     */
    fun getDeviceKey(deviceAddress: String): String? {
        return readyPrefs().getString(KEY_DEVICE_KEY + deviceAddress, null)
    }
    
    /**
     * 保存设备密钥
     * @param deviceAddress 设备地址
     * @param key 设备密钥
     */
    fun saveDeviceKey(deviceAddress: String, key: String) {
        // apply writes asynchronously and reports no failure. saveDeviceKeyConfirmed is the
        // checked variant.
        readyPrefs().edit().putString(KEY_DEVICE_KEY + deviceAddress, key).apply()
    }
    
    /**
     * 清除设备密钥
     * @param deviceAddress 设备地址
     */
    fun clearDeviceKey(deviceAddress: String) {
        readyPrefs().edit().remove(KEY_DEVICE_KEY + deviceAddress).apply()
    }

    /**
     * This returns true only when the format check, the synchronous commit and a read-back all
     * succeed. Migration errors and any other exceptions give false.
     */
    internal fun saveDeviceKeyConfirmed(deviceAddress: String, key: String): Boolean {
        return runCatching {
            isValidKeyFormat(key) &&
                readyPrefs().edit().putString(KEY_DEVICE_KEY + deviceAddress, key).commit() &&
                getDeviceKey(deviceAddress) == key
        }.getOrDefault(false)
    }
    
    /**
     * 清除所有设备密钥
     */
    fun clearAllKeys() {
        // This removes every entry in the store, not only device_key_ entries.
        readyPrefs().edit().clear().apply()
    }

    fun clearAllKeysForAccountSwitch() {
        // The commit is synchronous, and this throws IllegalStateException if the commit fails or
        // any device_key_ entry survives.
        val committed = readyPrefs().edit().clear().commit()
        check(committed) { "device keys clear commit failed" }
        val remaining = readyPrefs().all.keys.count { key -> key.startsWith(KEY_DEVICE_KEY) }
        check(remaining == 0) { "device keys still present after clear: $remaining" }
    }
    
    /**
     * 验证密钥格式
     * @param key 设备密钥
     * @return 是否有效
     */
    fun isValidKeyFormat(key: String): Boolean {
        if (key.isEmpty()) return false
        if (key.length != KEY_LENGTH) return false
        
        // 检查是否仅包含字母和数字
        val hexPattern = "[A-Za-z0-9]+".toRegex()
        // The length is already fixed at 16 here, so the pattern only rejects non-alphanumeric
        // characters. Letters beyond F also pass.
        return hexPattern.matches(key)
    }
}
