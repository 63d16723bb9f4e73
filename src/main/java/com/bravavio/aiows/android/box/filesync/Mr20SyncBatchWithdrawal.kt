/*
 * Immutable record of one withdrawal for a session, device file and request fingerprint. All
 * status flags default to false.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20SyncBatchWithdrawal(
    val sessionKey: String,
    val deviceFileKey: String,
    val requestFingerprint: String,
    val sent: Boolean = false,
    val serverCancelled: Boolean = false,
    val obsolete: Boolean = false,
    val closedConflict: Boolean = false,
)
