package com.bravavio.aiows.android.auth

/**
 * Decides whether encrypted credential storage may be opened: protected data
 * requires its master key, and an existing own payload requires complete keysets.
 */
internal object CredentialStoragePolicy {
    /**
     * Protected data with no master key blocks opening, as does an own payload with incomplete
     * keysets; with no data at all, opening is allowed.
     */
    fun mayOpen(
        masterKeyExists: Boolean,
        anyProtectedDataExists: Boolean,
        ownPayloadExists: Boolean,
        ownKeysetsComplete: Boolean,
    ): Boolean =
        (!anyProtectedDataExists || masterKeyExists) &&
            (!ownPayloadExists || ownKeysetsComplete)
}
