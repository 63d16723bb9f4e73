/*
 * Holds the card fields that recording-audio loading compares: id, title, owner fingerprint, audio
 * reference, revision and optional duration.
 */
package com.bravavio.aiows.android.trans

import com.bravavio.aiows.android.common.network.bean.AudioRefData

data class CloudAudioCard(
    val cardId: String,
    val title: String,
    val ownerFingerprint: String?,
    val audioRef: AudioRefData?,
    val revision: String?,
    val durationMs: Long? = null,
)
