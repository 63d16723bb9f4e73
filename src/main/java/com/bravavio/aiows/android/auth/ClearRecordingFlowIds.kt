/*
 * Clears the recording flow IDs kept for telemetry through RecordingFlowIds.clearAll.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.common.telemetry.RecordingFlowIds

suspend fun clearRecordingFlowIds() {
    RecordingFlowIds.clearAll()
}
