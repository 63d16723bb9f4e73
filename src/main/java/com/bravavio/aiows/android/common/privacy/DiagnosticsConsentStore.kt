/*
 * Holds one process-wide DiagnosticsConsent, created on the first get under double-checked
 * locking, whose validity checks consult MainPrivacyConsentStore.
 */
package com.bravavio.aiows.android.common.privacy

import android.content.Context

object DiagnosticsConsentStore {
    /**
     * Volatile lets the unlocked first check see an instance that another thread has published.
     */
    @Volatile
    private var instance: DiagnosticsConsent? = null

    fun get(context: Context): DiagnosticsConsent =
        instance ?: synchronized(this) {
            val app = context.applicationContext
            // The instance is checked again under the lock so that concurrent callers share one
            // object. A record with no basisReference matches only when its grantId and
            // sinceMillis equal the receipt's id and atMillis.
            instance ?: DiagnosticsConsent(
                persistence = DiagnosticsConsentPrefs(context),
                // The separate opt-in holds only while it refers to the currently accepted main grant.
                mainReceiptValid = {
                    val receipt = MainPrivacyConsentStore.get(app).record()
                    receipt != null && receipt.accepted && (
                        receipt.id == it.basisReference ||
                            it.basisReference == null && receipt.id == it.grantId && receipt.atMillis == it.sinceMillis
                    )
                },
                authorizationValid = {
                MainPrivacyConsentStore.decision(app).allowsDispatch()
                }
            ).also { instance = it }
        }
}
