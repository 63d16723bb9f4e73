package com.bravavio.aiows.android.auth

/**
 * What the session-expiry dialog checks a notice against: whether credentials could be read,
 * the current account epoch generation, and the fingerprints of the signed-in and last users.
 */
data class SessionExpiryUiSnapshot(
    val credentialsReadable: Boolean,
    val generation: Long,
    val currentOwnerFingerprint: String?,
    val lastOwnerFingerprint: String?,
) {
    /**
     * A notice still applies only while nobody is signed in, no epoch change happened since it was
     * issued, and the last user is the one whose session expired.
     */
    fun accepts(notice: SessionExpiryNotice): Boolean =
        credentialsReadable &&
            currentOwnerFingerprint == null &&
            generation == notice.generation &&
            lastOwnerFingerprint == notice.ownerFingerprint
}
