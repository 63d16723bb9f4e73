/*
 * Carries one PCM chunk with sequence, ack token and capture time; data-class equality compares
 * pcm by array reference.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal data class ProAudioFrame(
    val sequence: Long,
    val ackToken: String,
    val captureMs: Long,
    val pcm: ByteArray,
)
