package com.bravavio.aiows.android.box.filesync

/**
 * 恢复检查结果密封类型
 * @property Resume 从指定断点继续导入
 * @property FromZero 从零开始完整导入
 * @property Rejected 拒绝导入
 */
sealed interface RecordingResumeInspection {
    /**
     * Only this case carries the point that the import continues from.
     */
    data class Resume(val point: RecordingResumePoint) : RecordingResumeInspection

    /**
     * Carries no resume point because the import restarts at byte zero.
     */
    data object FromZero : RecordingResumeInspection

    /** reason: 拒绝原因 */
    data class Rejected(val reason: String) : RecordingResumeInspection
}
