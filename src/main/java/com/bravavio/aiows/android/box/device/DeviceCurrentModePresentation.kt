/*
 * Maps a device's runtime status to a string resource naming its current recording mode. It
 * returns null when there is no session or when the status identity differs from the session's
 * type, normalized MAC and transport epoch. The top-level function is a null-tolerant wrapper
 * exported under a distinct JVM name.
 */
package com.bravavio.aiows.android.box.device

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

@StringRes
@JvmName("currentModeLabelResOf")
fun currentModeLabelRes(status: DeviceRuntimeStatus?, session: DeviceSession?, model: DeviceModel): Int? =
    status?.currentModeLabelRes(session, model)

@StringRes
fun DeviceRuntimeStatus.currentModeLabelRes(
    session: DeviceSession?,
    model: DeviceModel
): Int? {
    // A status left over from an earlier transport epoch of the same MAC fails this identity
    // check. It yields null, so a stale mode is not shown.
    if (session == null || identity != DeviceSessionIdentity.of(
            session.ref.type,
            session.ref.normalizedMac,
            session.transportEpoch
        )
    ) {
        return null
    }
    return when (session.ref.type) {
        DeviceType.MR20 -> when (recordingMode) {
            Mr20DeviceRecordingMode.SMART -> R.string.recording_mode_auto
            Mr20DeviceRecordingMode.MANUAL -> R.string.recording_mode_manual
            null -> null
        }

        DeviceType.HERA_CLIP -> {
            // A card mode recorded under a different session also yields null, even when the model
            // is HERA_CARD.
            if (model != DeviceModel.HERA_CARD ||
                cardRecordingMode?.session != session
            ) {
                null
            } else {
                when (cardRecordingMode?.mode) {
                    CardDeviceRecordingMode.ROOM -> R.string.mode_room_title
                    CardDeviceRecordingMode.CALL -> R.string.mode_call_title
                    null -> null
                }
            }
        }

        else -> null
    }
}
