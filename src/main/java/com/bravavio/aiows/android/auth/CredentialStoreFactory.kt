/*
 * Opens one of two named encrypted preference stores, but only after inspecting what is already on
 * disk and in the Android Keystore. open serializes callers on this object and turns any failure
 * from openChecked into a CredentialStorageUnavailableException carrying a localized message.
 * openChecked reads both stores as plain preferences and derives four flags from them and the
 * keystore. It passes the flags to CredentialStoragePolicy.mayOpen, and only if that allows it
 * does it build the master key and the EncryptedSharedPreferences instance.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.bravavio.aiows.android.R

import java.io.File
import java.security.KeyStore

object CredentialStoreFactory {

    /**
     * Only these names can be opened, because requireNotNull on the looked-up entries throws for
     * any other name.
     */
    private val protectedNames = listOf(
        "auth_session_secure",
        "device_keys_secure",
    )

    /**
     * These are the preference keys under which EncryptedSharedPreferences keeps its key and value
     * keysets inside the same file.
     */
    private val keysets = setOf(
        "__androidx_security_crypto_encrypted_prefs_key_keyset__",
        "__androidx_security_crypto_encrypted_prefs_value_keyset__",
    )

    @Synchronized
    fun open(context: Context, name: String): SharedPreferences {
        return try {
            openChecked(context, name)
        } catch (e: Exception) {
            throw CredentialStorageUnavailableException(
                context.getString(R.string.startup_session_recovery_failed),
            )
        }
    }

    private fun openChecked(context: Context, name: String): SharedPreferences {
        val entries = protectedNames.associateWith {
            context.getSharedPreferences(it, Context.MODE_PRIVATE).all
        }
        val values = requireNotNull(entries[name])
        val ordinaryFile = File(context.dataDir, "shared_prefs/$name.xml")
        // If the plain read returned nothing but the XML file still has content, the store is
        // refused before the keystore is touched.
        if (values.isEmpty() && ordinaryFile.exists() && ordinaryFile.length() > 0) {
            throw CredentialStorageUnavailableException()
        }

        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }
        val hasMasterKey = keyStore.containsAlias(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        // Checks both stores, not just the requested one, for entries or a non-empty file.
        val hasResidualData = entries.any { (prefsName, prefs) ->
            prefs.isNotEmpty() ||
                File(context.dataDir, "shared_prefs/$prefsName.xml").let {
                    it.exists() && it.length() > 0
                }
        }
        // True when anything other than the two keysets is stored, meaning encrypted entries
        // already exist.
        val hasUnexpectedCipherKey = values.keys.any { it !in keysets }
        // True only when both keyset entries are non-blank strings.
        val fullKeysetBootstrap = keysets.all { key -> (values[key] as? String)?.isNotBlank() == true }

        if (!CredentialStoragePolicy.mayOpen(
                hasMasterKey,
                hasResidualData,
                hasUnexpectedCipherKey,
                fullKeysetBootstrap,
            )
        ) {
            throw CredentialStorageUnavailableException()
        }

        // The keystore was checked before this build, which creates the key under the default
        // alias if it is missing.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            name,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
