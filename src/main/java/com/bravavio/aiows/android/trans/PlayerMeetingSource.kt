/*
 * Holds a card's identity and owner fingerprint, plus optional device and object keys.
 */
package com.bravavio.aiows.android.trans

data class PlayerMeetingSource(
    val identity: String,
    val cardId: String,
    val ownerFingerprint: String,
    val deviceFileKey: String? = null,
    val objectKey: String? = null,
)
