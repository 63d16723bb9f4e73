/*
 * Closed set of recording precheck outcomes: allow, wait, await a group, or hold with a text
 * reason.
 */
package com.bravavio.aiows.android.box.filesync

internal sealed interface DeviceRecordingPrecheckResult {
    data object Allow : DeviceRecordingPrecheckResult

    data object Waiting : DeviceRecordingPrecheckResult

    data object AwaitingGroup : DeviceRecordingPrecheckResult

    data class Hold(val reason: String) : DeviceRecordingPrecheckResult
}
