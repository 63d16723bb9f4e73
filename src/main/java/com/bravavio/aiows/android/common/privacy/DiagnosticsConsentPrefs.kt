/*
 * Persists a DiagnosticsConsent.Record in a private SharedPreferences file, one key per field,
 * opened lazily from the application context. read rebuilds the record, write stores all fields
 * with a synchronous commit, and the denial and absence checks inspect the stored allowed value or
 * the file itself without building a record.
 */
package com.bravavio.aiows.android.common.privacy

import android.content.Context
import android.content.SharedPreferences

class DiagnosticsConsentPrefs(
    context: Context
) : DiagnosticsConsent.Persistence {
    private val applicationContext: Context = context.applicationContext

    private val prefs: SharedPreferences by lazy {
        applicationContext.getSharedPreferences(
            PRIVACY_PREFERENCE_FILE,
            Context.MODE_PRIVATE
        )
    }

    /**
     * A missing allowed flag or grant id gives null. So does a getter that throws on a value of
     * the wrong type. Version and since default to 0 when their keys are missing.
     */
    override fun read(): DiagnosticsConsent.Record? =
        runCatching {
            if (!prefs.contains(KEY_ALLOWED)) return@runCatching null
            DiagnosticsConsent.Record(
                version = prefs.getInt(KEY_VERSION, 0),
                allowed = prefs.getBoolean(KEY_ALLOWED, false),
                grantId = prefs.getString(KEY_GRANT_ID, null) ?: return@runCatching null,
                sinceMillis = prefs.getLong(KEY_SINCE, 0L),
                basis = prefs.getString(KEY_BASIS, null),
                basisReference = prefs.getString(KEY_BASIS_REFERENCE, null)
            )
        }.getOrNull()

    /**
     * Only a stored Boolean false counts as denied; a missing key or a value of another type gives
     * false.
     */
    override fun isExplicitlyDenied(): Boolean =
        prefs.all[KEY_ALLOWED] == false

    override fun isAbsent(): Boolean =
        confirmedEmptyPrivacyPreferences(applicationContext, PRIVACY_PREFERENCE_FILE, prefs)

    /**
     * putString with a null basis or reference removes that key. An exception or a failed commit
     * returns false.
     */
    override fun write(record: DiagnosticsConsent.Record): Boolean =
        runCatching {
            prefs.edit()
                .putInt(KEY_VERSION, record.version)
                .putBoolean(KEY_ALLOWED, record.allowed)
                .putString(KEY_GRANT_ID, record.grantId)
                .putLong(KEY_SINCE, record.sinceMillis)
                .putString(KEY_BASIS, record.basis)
                .putString(KEY_BASIS_REFERENCE, record.basisReference)
                .commit()
        }.getOrDefault(false)

    private companion object {
        const val PRIVACY_PREFERENCE_FILE = "optional_emas_processing"
        const val KEY_VERSION = "version"
        const val KEY_ALLOWED = "allowed"
        const val KEY_GRANT_ID = "grant"
        const val KEY_SINCE = "since"
        const val KEY_BASIS = "basis"
        const val KEY_BASIS_REFERENCE = "basis_reference"
    }
}
