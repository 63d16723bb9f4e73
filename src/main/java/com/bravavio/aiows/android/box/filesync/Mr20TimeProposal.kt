/*
 * Pairs the RTC to report with its derived meeting instant and the sync id used.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSessionRtc

data class Mr20TimeProposal(
    val rtc: RecordingSessionRtc,
    val meetingTimeMs: Long,
    val clockSyncId: String,
)
