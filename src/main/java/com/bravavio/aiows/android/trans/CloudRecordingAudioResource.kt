/*
 * Holds the resolved playback data for one cloud recording: the path to play, an optional complete
 * local file, the audio's source label, the owning account token, and internal reference and
 * revision data.
 */
package com.bravavio.aiows.android.trans

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.DeviceImportProof
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import java.io.File

data class CloudRecordingAudioResource(
    val cardId: String,
    val title: String,
    val playbackPath: String,
    val completeLocalFile: File?,
    val sourceLabel: CloudRecordingAudioSourceLabel,
    val owner: AccountEpochToken,
    internal val audioRef: AudioRefData,
    internal val cardRevision: String?,
    internal val originalParts: List<DeviceImportProof> = emptyList(),
)
