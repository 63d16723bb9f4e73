/*
 * Decides whether a recording with a byte shortfall, or one ended by an end signal, can be
 * accepted, and keeps that decision as a record whose valid property checks its own fields again.
 * Version 1 records come from assess and are handed out by decide only when valid. They pass only
 * if the estimated missing playback fits an allowance of one part in 3600 of the source duration.
 * Version 2 records come from endMarker with every duration zero. deletionSourceSize gives a byte
 * size only for a record that passes valid.
 */
package com.bravavio.aiows.android.box.filesync

import kotlin.math.max
import kotlin.math.min

data class Mr20PlayableLossAcceptance(
    val version: Int,
    val declaredBytes: Long,
    val receivedBytes: Long,
    val sourceDurationMilliseconds: Long,
    val decodedDurationMilliseconds: Long,
    val estimatedMissingMilliseconds: Long,
    val allowedMissingMilliseconds: Long,
    val sha256: String,
    val completionSignal: String? = null,
    val declaredBytesKnown: Boolean = true,
    val currentSourceFact: Mr20CurrentSourceFact? = null,
) {
    val isEndMarkerCompletion: Boolean
        get() = version == END_MARKER_VERSION

    val valid: Boolean
        get() = when (version) {
            // End-marker records need a known signal, zero durations and a lowercase 64-hex
            // digest; they may have no byte shortfall at all.
            END_MARKER_VERSION ->
                declaredBytes >= 0L &&
                    receivedBytes >= 0L &&
                    (currentSourceFact == null || currentSourceFact.valid) &&
                    completionSignal in validEndMarkerCompletionSignals &&
                    sourceDurationMilliseconds == 0L &&
                    decodedDurationMilliseconds == 0L &&
                    estimatedMissingMilliseconds == 0L &&
                    allowedMissingMilliseconds == 0L &&
                    sha256.matches(Regex("[0-9a-f]{64}"))
            // This recomputes the assess bounds from stored fields, so a hand-built version 1
            // record with inflated allowance or understated loss fails. For example, one hour of
            // source (3,600,000 ms) allows 1000 ms, and 400 missing bytes give at least 100 + 72 =
            // 172 ms.
            LEGACY_VERSION ->
                declaredBytes > receivedBytes &&
                    receivedBytes > 0L &&
                    declaredBytes <= 1_152_921_504_606_842L &&
                    sourceDurationMilliseconds in 1L until 86_400_001L &&
                    decodedDurationMilliseconds in 1L until 86_400_001L &&
                    sourceDurationMilliseconds <= declaredBytes * 8000L / 32000L &&
                    allowedMissingMilliseconds == sourceDurationMilliseconds / 3600L &&
                    allowedMissingMilliseconds > 0L &&
                    estimatedMissingMilliseconds in 1L..allowedMissingMilliseconds &&
                    estimatedMissingMilliseconds >=
                        ((declaredBytes - receivedBytes) * 8000L + 31999L) / 32000L + 72L &&
                    sha256.matches(Regex("[0-9a-f]{64}"))
            else -> false
        }

    /**
     * Returns null for any invalid record; an end marker with an unknown declared size falls back
     * to the current source fact, if that is valid.
     */
    fun deletionSourceSize(): Long? {
        if (!valid) return null
        if (isEndMarkerCompletion && !declaredBytesKnown) {
            return currentSourceFact?.takeIf(Mr20CurrentSourceFact::valid)?.sizeBytes
        }
        return declaredBytes
    }

    companion object {
        private const val LEGACY_VERSION = 1
        private const val END_MARKER_VERSION = 2
        private val validEndMarkerCompletionSignals = setOf("wifi_end_marker", "ble_file_end")

        /**
         * Returns null either when assess rejects the inputs or when the built record fails valid,
         * for example when the loss exceeds the allowance.
         */
        fun decide(
            declared: Long,
            received: Long,
            recordingSeconds: Int,
            decodedFrames: Long,
            sampleRate: Int,
            resynchronizations: Int,
            metadataBytes: Long,
            sha256: String,
        ): Mr20PlayableLossAcceptance? {
            val assessment = assess(
                declared = declared,
                received = received,
                recordingSeconds = recordingSeconds,
                decodedFrames = decodedFrames,
                sampleRate = sampleRate,
                resynchronizations = resynchronizations,
                metadataBytes = metadataBytes,
                sha256 = sha256,
            ) ?: return null
            return assessment.takeIf(Mr20PlayableLossAcceptance::valid)
        }

        /**
         * require throws IllegalArgumentException when the signal is not one of the two accepted
         * values or the digest or sizes are malformed.
         */
        fun endMarker(
            declared: Long,
            received: Long,
            sha256: String,
            signal: String,
            declaredKnown: Boolean = true,
            currentSourceFact: Mr20CurrentSourceFact? = null,
        ): Mr20PlayableLossAcceptance = Mr20PlayableLossAcceptance(
            version = END_MARKER_VERSION,
            declaredBytes = declared,
            receivedBytes = received,
            sourceDurationMilliseconds = 0L,
            decodedDurationMilliseconds = 0L,
            estimatedMissingMilliseconds = 0L,
            allowedMissingMilliseconds = 0L,
            sha256 = sha256,
            completionSignal = signal,
            declaredBytesKnown = declaredKnown,
            currentSourceFact = currentSourceFact,
        ).also { require(it.valid) }

        internal fun assess(
            declared: Long,
            received: Long,
            recordingSeconds: Int,
            decodedFrames: Long,
            sampleRate: Int,
            resynchronizations: Int,
            metadataBytes: Long,
            sha256: String,
        ): Mr20PlayableLossAcceptance? {
            // The declared cap keeps declared * 8000 + 31999 within Long range; the other ranges
            // cap inputs at one day of 16 kHz audio and received must exceed the metadata bytes.
            if (declared <= received ||
                received <= metadataBytes ||
                recordingSeconds !in 1 until 86_401 ||
                decodedFrames !in 1L until 1_382_400_001L ||
                sampleRate != 16000 ||
                resynchronizations !in 0 until 10_001 ||
                metadataBytes < 0 ||
                declared > 1_152_921_504_606_842L
            ) {
                return null
            }

            // Byte counts convert to playback time at 4 bytes per millisecond; the +31999 rounds up.
            val sourceBytes = declared - metadataBytes
            val declaredDurationMilliseconds = (sourceBytes * 8000L + 31999L) / 32000L
            // Source duration is the shorter of the recorded length and the playable length of the
            // declared bytes.
            val sourceDurationMilliseconds = min(
                recordingSeconds * 1000L,
                sourceBytes * 8000L / 32000L,
            )
            val decodedDurationMilliseconds =
                decodedFrames * 1000L / sampleRate
            // Loss is the larger of the missing-byte time and the gap between declared and decoded
            // durations, so a decode shortfall counts even when bytes arrived.
            val missingPlaybackMilliseconds = max(
                ((declared - received) * 8000L + 31999L) / 32000L,
                declaredDurationMilliseconds - decodedDurationMilliseconds,
            )
            // Each resynchronization is charged 180 ms, and 72 ms is always added on top; so 10 ms
            // of loss with 3 resyncs gives 540 + 72 = 612 ms.
            val packetAllowanceMilliseconds =
                resynchronizations * 180L
            val estimatedMissingMilliseconds = max(
                missingPlaybackMilliseconds,
                packetAllowanceMilliseconds,
            ) + 72L
            return Mr20PlayableLossAcceptance(
                version = LEGACY_VERSION,
                declaredBytes = declared,
                receivedBytes = received,
                sourceDurationMilliseconds = sourceDurationMilliseconds,
                decodedDurationMilliseconds = decodedDurationMilliseconds,
                estimatedMissingMilliseconds = estimatedMissingMilliseconds,
                allowedMissingMilliseconds = sourceDurationMilliseconds / 3600L,
                sha256 = sha256,
            )
        }
    }
}
