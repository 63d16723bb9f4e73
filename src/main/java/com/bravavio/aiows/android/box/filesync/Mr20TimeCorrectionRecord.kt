/*
 * Bundles what one stopped recording session needs for time correction: the device, the stopped
 * file and stop time, the request, any original result, and the correction state.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionResult

data class Mr20TimeCorrectionRecord(
    val owner: String,
    val mac: String,
    val sessionKey: String,
    val stoppedFile: String,
    val stoppedAtMs: Long,
    val origin: Mr20RecordingOrigin,
    val requestTarget: String,
    val request: RecordingSessionRequest,
    val originalResult: RecordingSessionResult?,
    val state: Mr20TimeCorrectionState
) {
    /**
     * Recomputed on each read from originalResult, so it is null whenever no original result is
     * held.
     */
    val cardId: String? get() = originalResult?.cardId
}
