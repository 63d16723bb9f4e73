/*
 * Models the three results of preparing a resume after BLE reconnects: resume directly, verify
 * candidate data first, or reject.
 */
package com.bravavio.aiows.android.box.filesync

/** BLE 重连后的断点准备结果：直接续传、先校验候选数据后续传，或拒绝 */
sealed interface RecordingBleResumePreparation {
    data class Direct(
        val point: RecordingResumePoint,
    ) : RecordingBleResumePreparation

    data class Verify(
        val point: RecordingResumePoint,
        val requestOffsetBytes: Long,
        val verifier: BleCandidateVerifier,
    ) : RecordingBleResumePreparation

    data class Rejected(val reason: String) : RecordingBleResumePreparation
}
