/*
 * Maps firmware update stages to a title string, a detail string and an optional percent, and
 * picks the buttons for the result screen. Callers build a state with downloading for the fetch
 * step or with phase for each state machine phase. The dialog's renderer shows a progress bar only
 * when percent is not null.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.ota.OtaFraming
import com.bravavio.aiows.android.box.ota.OtaStateMachine

/** Presentation state for one firmware OTA attempt. */
data class FirmwareOtaProgress(
    val title: Int,
    val detail: Int,
    val percent: Int? = null,
) {
    /**
     * Tells the result screen whether to offer a check action and which string labels the exit
     * action.
     */
    data class ResultActions(val showCheck: Boolean, val exitTitle: Int)

    companion object {
        /** A check action is offered only after a failure outside the notification page. */
        fun resultActions(success: Boolean, notificationPage: Boolean): ResultActions =
            ResultActions(
                showCheck = !success && !notificationPage,
                exitTitle = if (success) R.string.firmware_done else R.string.firmware_return_to_device,
            )

        /**
         * Clamps out-of-range input, so 130 shows as 100 and -4 shows as 0.
         */
        fun downloading(percent: Int) = FirmwareOtaProgress(
            R.string.firmware_stage_downloading,
            R.string.firmware_detail_downloading,
            percent.coerceIn(0, 100),
        )

        fun phase(phase: OtaStateMachine.Phase, sent: Int = 0, total: Int = 0): FirmwareOtaProgress =
            when (phase) {
                // Percent is null when total is 0 or less, which switches the dialog to its wait
                // indicator. A negative sent counts as 0, and the result is clamped to 0..100.
                OtaStateMachine.Phase.SENDING -> FirmwareOtaProgress(
                    R.string.firmware_stage_sending,
                    R.string.firmware_detail_sending,
                    percent = if (total > 0) OtaFraming.progressPercent(sent.coerceAtLeast(0), total).coerceIn(0, 100) else null,
                )
                // Finishing and upgrading show the same installing text.
                OtaStateMachine.Phase.FINISHING,
                OtaStateMachine.Phase.UPGRADING ->
                    FirmwareOtaProgress(R.string.firmware_stage_installing, R.string.firmware_detail_installing)
                OtaStateMachine.Phase.REBOOT_WAIT ->
                    FirmwareOtaProgress(R.string.firmware_stage_restarting, R.string.firmware_detail_restarting)
                OtaStateMachine.Phase.RECOVERING_PRE_BURN ->
                    FirmwareOtaProgress(R.string.firmware_stage_recovering, R.string.firmware_detail_recovering)
                OtaStateMachine.Phase.VERIFYING ->
                    FirmwareOtaProgress(R.string.firmware_stage_verifying, R.string.firmware_detail_verifying)
                else ->
                    FirmwareOtaProgress(R.string.firmware_stage_preflight, R.string.firmware_detail_preflight)
            }
    }
}
