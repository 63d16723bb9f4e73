/*
 * Decides the next step for an import task from evidence the caller has already gathered, with no
 * side effects. The caller runs judgeFile on each file's evidence and collects the resulting
 * states into a TaskInput. judgeTask first checks the connection and the old transport. It then
 * maps those states and the trigger to an Outcome.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * 导入任务的裁决：逐文件归类（[judgeFile]）+ 任务级判定（[judgeTask]）→
 * 下一步动作。纯判定，不产生副作用。
 */
object ImportTaskReconciler {

    const val RECONCILE_TIMEOUT_MS: Long = 15_000

    /** 触发源：决定有未完成文件时是直接续传还是等待用户确认。 */
    enum class Trigger(val userInitiated: Boolean = false, val automaticResume: Boolean = false) {
        APP_START,
        BLE_RECONNECT,
        OTA_FINISHED,
        RECORDING_STOPPED,
        /**
         * No flags are set here, but judgeTask names this trigger explicitly, so it resumes
         * directly.
         */
        CARD_RECORDING_RESUME,
        FOREGROUND_RECOVERY(automaticResume = true),
        USER_REQUEST(userInitiated = true),
    }

    data class FileEvidence(
        val fileKey: String,
        val ledgerRowPresent: Boolean,
        val localAudioPath: String?,
        val localFileExists: Boolean,
        val localFileLengthBytes: Long,
        val authoritativeSizeBytes: Long?,
        val durationEstimateBytes: Long,
        /** 设备端该文件是否仍在列表。 */
        val presentOnDevice: Boolean,
        val verifiedPlayableLoss: Mr20PlayableLossAcceptance? = null,
    )

    /**
     * DONE is checked first. An incomplete file still listed on the device is WAITING. One gone
     * from the device is OUTCOME_UNKNOWN.
     */
    fun judgeFile(evidence: FileEvidence): ImportFileState = when {
        isDone(evidence) -> ImportFileState.DONE
        evidence.presentOnDevice -> ImportFileState.WAITING
        else -> ImportFileState.OUTCOME_UNKNOWN
    }

    /**
     * Needs a ledger row, a non-blank existing local path and a known authoritative size; any one
     * missing means not done.
     */
    private fun isDone(e: FileEvidence): Boolean {
        if (!e.ledgerRowPresent) return false
        val path = e.localAudioPath
        if (path.isNullOrBlank() || !e.localFileExists) return false
        val authoritative = e.authoritativeSizeBytes ?: return false
        val verified = e.verifiedPlayableLoss
        // An accepted playable loss replaces the size check but must match exactly. For example,
        // declared 1000, authoritative 1000, received 900 and local 900 counts as done.
        if (verified != null) {
            return verified.valid &&
                verified.declaredBytes == authoritative &&
                verified.receivedBytes == e.localFileLengthBytes
        }
        // Without an acceptance, a zero or negative authoritative size is never done.
        if (authoritative <= 0L) return false
        return FileIntegrityChecker.isCompleteWithBaseline(
            actualBytes = e.localFileLengthBytes,
            deviceReportedSize = authoritative,
            durationEstimateBytes = e.durationEstimateBytes,
        )
    }

    sealed interface Outcome {
        /** 未连接或已连接设备与任务 MAC 不符：保持中断。 */
        data object KeepInterrupted : Outcome

        /** 有未完成文件且由用户、自动续传或卡录恢复触发：立即续传。 */
        data object ResumeNow : Outcome

        /** 有未完成文件但触发源不允许直接续传：等待用户确认。 */
        data object AwaitUserAck : Outcome

        /** 存在 OUTCOME_UNKNOWN 的文件：进入复核。 */
        data object NeedsReview : Outcome

        /** 所有文件均已完成。 */
        data object AllDone : Outcome

        /** 前提不满足。 */
        data class Blocked(val reason: String) : Outcome
    }

    data class TaskInput(
        val trigger: Trigger,
        /** 任务所属设备的 MAC。 */
        val taskDeviceMac: String,
        /** 判定时刻当前已连接设备 MAC；未连接传 null / 空串。 */
        val connectedDeviceMac: String?,
        /** 旧传输已退出。 */
        val oldTransportExited: Boolean,
        val fileOutcomes: List<ImportFileState>,
    )

    /** 任务级判定：先校验连接与前提，再按逐文件归类结果（见 [judgeFile]）决定下一步。 */
    fun judgeTask(input: TaskInput): Outcome {
        val connected = input.connectedDeviceMac
        /**
         * A blank MAC counts as disconnected, and MACs are compared ignoring case.
         */
        if (connected.isNullOrBlank() || !connected.equals(input.taskDeviceMac, ignoreCase = true)) {
            return Outcome.KeepInterrupted
        }
        if (!input.oldTransportExited) return Outcome.Blocked("old transport not proven exited")
        /**
         * This guard comes first because all() on an empty list is true and would otherwise report
         * AllDone.
         */
        if (input.fileOutcomes.isEmpty()) return Outcome.Blocked("no file outcome collected")
        if (input.fileOutcomes.all { it == ImportFileState.DONE }) return Outcome.AllDone
        /**
         * Runs after the all-DONE check. A single unknown file, as in [DONE, WAITING,
         * OUTCOME_UNKNOWN], forces review whatever the trigger.
         */
        if (input.fileOutcomes.any { it == ImportFileState.OUTCOME_UNKNOWN }) return Outcome.NeedsReview
        // 用户触发、自动续传或卡录恢复可直接续传，其余触发源等待用户确认。
        if (input.trigger.userInitiated || input.trigger.automaticResume || input.trigger == Trigger.CARD_RECORDING_RESUME) {
            return Outcome.ResumeNow
        }
        /**
         * Reached only when some files are WAITING and none are unknown.
         */
        return Outcome.AwaitUserAck
    }
}
