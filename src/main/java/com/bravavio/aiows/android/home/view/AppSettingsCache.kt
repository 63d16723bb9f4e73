/*
 * Holds display data (identities, plan tier, display name) for one account token at a time,
 * checked against the gate on every access. read is the single entry point: it clears state whose
 * owner the gate no longer accepts, returns null for an invalid caller token, and restarts from an
 * empty snapshot when the caller's token differs from the owner. Every put method goes through
 * read, so a write under a new valid token first wipes the previous owner's fields; false means
 * the write was refused.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.IdentitiesData
import com.bravavio.aiows.android.subscription.SubscriptionPlanTier

/**
 * Account-scoped display cache. Every read or write is fenced through [AccountEpochGate];
 * switching owner discards the superseded snapshot before new data can be admitted.
 */
class AppSettingsCache(private val gate: AccountEpochGate) {
    /** Immutable display state for the current owner. */
    data class Snapshot(
        val identities: IdentitiesData? = null,
        val tier: SubscriptionPlanTier? = null,
        val displayName: String? = null,
    ) {
        /**
         * Blank fields count as absent; e.g. blank email and phone "555 12" pass email as null, so
         * without a display name the result is the phone's last digit "2".
         */
        fun avatarInitials(): String {
            val email = identities?.email?.takeIf { it.isNotBlank() }
            val phone = identities?.phone?.takeIf { it.isNotBlank() }
            val googleEmail = identities?.googleEmail?.takeIf { it.isNotBlank() }
            // The Google email is only used when neither email nor phone is present.
            return AvatarInitials.from(
                email = email ?: if (phone == null) googleEmail else null,
                phone = phone,
                displayName = displayName,
            )
        }
    }

    private var owner: AccountEpochToken? = null
    private var snapshot: Snapshot = Snapshot()

    fun clearDisplayCache() {
        owner = null
        snapshot = Snapshot()
    }

    fun read(token: AccountEpochToken): Snapshot? {
        val current = owner
        // The stored owner is checked first, so an expired owner is cleared even when the caller's
        // token is also rejected.
        if (current != null && gate.isTokenValid(current).not()) {
            owner = null
            snapshot = Snapshot()
        }
        if (gate.isTokenValid(token).not()) return null
        if (owner != token) {
            owner = token
            snapshot = Snapshot()
        }
        return snapshot
    }

    fun putIdentities(
        token: AccountEpochToken,
        identities: IdentitiesData,
    ): Boolean {
        val current = read(token) ?: return false
        snapshot = current.copy(identities = identities)
        return true
    }

    fun putTier(
        token: AccountEpochToken,
        tier: SubscriptionPlanTier,
    ): Boolean {
        val current = read(token) ?: return false
        snapshot = current.copy(tier = tier)
        return true
    }

    fun putProfileName(
        token: AccountEpochToken,
        names: List<String>?,
    ): Boolean {
        val current = read(token) ?: return false
        // Only the first entry counts, trimmed; null, an empty list or a blank first entry store
        // null, e.g. [" Ann ", "B"] stores "Ann".
        val display = names?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        snapshot = current.copy(displayName = display)
        return true
    }
}
