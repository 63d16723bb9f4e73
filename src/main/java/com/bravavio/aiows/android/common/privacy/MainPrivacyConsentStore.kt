/*
 * Provides process-wide singletons for the main privacy receipt and the diagnostics decision, both
 * stored in one SharedPreferences file under separate keys. Each diagnostics change goes through
 * changeDiagnostics, which compares permission before and after the change and signals client
 * status sync when it moves. The main receipt feeds both the decision's absence check and the
 * authorization built on each call. A startup path migrates legacy diagnostics consent once a
 * restored session passes its checks.
 */
package com.bravavio.aiows.android.common.privacy

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync

object MainPrivacyConsentStore {
    @Volatile private var instance: MainPrivacyConsent? = null
    @Volatile private var diagnosticDecision: DiagnosticsDecision? = null

    fun get(context: Context): MainPrivacyConsent {
        // Double-checked creation: the volatile field is read without the lock and checked again
        // inside it, so only one instance is ever assigned.
        return instance ?: synchronized(this) {
            val app = context.applicationContext
            instance ?: MainPrivacyConsent(object : MainPrivacyConsent.Persistence {
                private val prefs = app.getSharedPreferences("main_privacy_receipt_v1", Context.MODE_PRIVATE)
                override fun read(): MainPrivacyConsent.Receipt? = runCatching {
                    // A missing id or an unknown source name yields null; valueOf throws on an
                    // unknown name, and runCatching turns that into null.
                    if (!prefs.contains("accepted")) return@runCatching null
                    MainPrivacyConsent.Receipt(
                        prefs.getInt("version", 0),
                        prefs.getBoolean("accepted", false),
                        prefs.getString("id", null) ?: return@runCatching null,
                        prefs.getLong("at", 0L),
                        MainPrivacyConsent.Source.valueOf(prefs.getString("source", "") ?: "")
                    )
                }.getOrNull()

                override fun isAbsent(): Boolean =
                    confirmedEmptyPrivacyPreferences(app, "main_privacy_receipt_v1", prefs)

                override fun write(receipt: MainPrivacyConsent.Receipt): Boolean {
                    // An empty store is only written when its absence is confirmed.
                    if (prefs.all.isEmpty() && !isAbsent()) return false
                    // commit writes synchronously and returns whether it succeeded, and choose
                    // then checks the result by reading it back.
                    return prefs.edit()
                        .putInt("version", receipt.version)
                        .putBoolean("accepted", receipt.accepted)
                        .putString("id", receipt.id)
                        .putLong("at", receipt.atMillis)
                        .putString("source", receipt.source.name)
                        .commit()
                }
            }).also { instance = it }
        }
    }

    fun decision(context: Context): DiagnosticsDecision =
        diagnosticDecision ?: synchronized(this) {
            val app = context.applicationContext
            diagnosticDecision ?: DiagnosticsDecision(object : DiagnosticsDecision.Persistence {
                private val prefs = app.getSharedPreferences("main_privacy_receipt_v1", Context.MODE_PRIVATE)
                // Evaluated once, on first use.
                private val absenceEvidence: Boolean by lazy {
                    if (prefs.all.keys.any {
                            it.startsWith("diagnostics_choice")
                        }) return@lazy false
                    if (get(app).record() == null &&
                        !confirmedEmptyPrivacyPreferences(
                            app, "main_privacy_receipt_v1", prefs)
                    ) return@lazy false
                    true
                }
                override fun read(): DiagnosticsDecision.Record? {
                    if (!prefs.contains("diagnostics_choice")) {
                        // With the main key missing, any leftover diagnostics_choice_id or
                        // diagnostics_choice_at entry makes check throw instead of reading as
                        // absent.
                        check(prefs.all.keys.none {
                            it.startsWith("diagnostics_choice")
                        })
                        return null
                    }
                    // An unrecognized stored choice makes valueOf throw, and this method does not
                    // catch it.
                    return DiagnosticsDecision.Record(DiagnosticsDecision.Value.valueOf(prefs.getString("diagnostics_choice", "") ?: ""),
                        prefs.getString("diagnostics_choice_id", null) ?: return null,
                        prefs.getLong("diagnostics_choice_at", 0L))
                }
                override fun isAbsent(): Boolean = absenceEvidence
                override fun write(record: DiagnosticsDecision.Record): Boolean = prefs.edit()
                    .putString("diagnostics_choice", record.value.name)
                    .putString("diagnostics_choice_id", record.id)
                    .putLong("diagnostics_choice_at", record.atMillis)
                    .commit()
            }).also { diagnosticDecision = it }
        }

    /**
     * Built afresh on each call, so it always sees the current stores and main receipt.
     */
    private fun authorization(context: Context): DiagnosticsAuthorization =
        DiagnosticsAuthorization(DiagnosticsConsentStore.get(context), decision(context)) {
            get(context).record()
        }

    fun permission(context: Context): DiagnosticsAuthorization.Permission =
        runCatching { authorization(context).permission() }.getOrDefault(DiagnosticsAuthorization.Permission.UNKNOWN)

    /**
     * Permission is read before and after the action, and each read falls back to UNKNOWN on
     * error.
     */
    private fun changeDiagnostics(context: Context, action: () -> Boolean): Boolean {
        val before = permission(context)
        // A failed transition counts as no change.
        val changed = runCatching {
            EmasDiagnostics.withIdentityTransition(action)
        }.getOrDefault(false)
        // The signal depends only on the permission moving, so it fires even when the action
        // reports failure.
        if (before != permission(context)) ClientStatusSync.signal()
        return changed
    }

    fun ensureDiagnostics(context: Context): Boolean =
        changeDiagnostics(context) { authorization(context).ensure() }

    fun allowDiagnosticsExplicitly(context: Context): Boolean =
        changeDiagnostics(context) { authorization(context).allowExplicitly() }

    fun withdrawDiagnostics(context: Context): Boolean =
        changeDiagnostics(context) { authorization(context).withdraw() }

    fun restoreLegacyDiagnosticsAtStartup(context: Context): Boolean = runCatching {
        if (!decision(context).allowsDispatch()) return false
        val session = TokenManager(context).restoredSessionForPrivacyMigration() ?: return false
        // Only a usable session whose account gate is open may migrate.
        if (
            session.userId.isBlank() ||
            session.idToken.isBlank() && session.refreshToken.isNullOrBlank() ||
            (session.isExpired() && session.refreshToken.isNullOrBlank()) ||
            !AccountEpochGates.get(context).isOpenFor(
                AccountEpochGates.fingerprintFor(session.userId))
        ) return false
        val stored = DiagnosticsConsentStore.get(context)
        // An existing capture counts as success and skips migration.
        if (stored.capture() != null) return true
        stored.migrateLegacyPrivacy(get(context).isAbsent())
    }.getOrDefault(false)

    fun basis(context: Context): String =
        when {
            // Any capture whose record basis is null or unrecognized reports legacy_explicit.
            DiagnosticsConsentStore.get(context).capture() == null -> "none"
            DiagnosticsConsentStore.get(context).record()?.basis == "main_privacy" -> "main_privacy"
            DiagnosticsConsentStore.get(context).record()?.basis == "legacy_privacy_migration" -> "legacy_privacy_migration"
            DiagnosticsConsentStore.get(context).record()?.basis == "diagnostics_explicit" -> "diagnostics_explicit"
            else -> "legacy_explicit"
        }
}
