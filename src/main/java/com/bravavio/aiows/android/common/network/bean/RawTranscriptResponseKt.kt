@file:JvmName("RawTranscriptResponseKt")

package com.bravavio.aiows.android.common.network.bean

/**
 * Get the effective speaker ID from a segment.
 * Priority: speaker_id_override > speaker_id > speaker (blank values are skipped)
 */
val RawTranscriptSegment.effectiveSpeakerId: String?
    get() = speakerIdOverride?.takeIf { it.isNotBlank() }
        ?: speakerId?.takeIf { it.isNotBlank() }
        ?: speaker?.takeIf { it.isNotBlank() }

/** Callers' function forms of [effectiveSpeakerId]. */
@JvmName("effectiveSpeakerIdOf")
fun RawTranscriptSegment.getEffectiveSpeakerId(): String? = effectiveSpeakerId

@JvmName("effectiveSpeakerIdFor")
fun getEffectiveSpeakerId(segment: RawTranscriptSegment): String? = segment.effectiveSpeakerId
