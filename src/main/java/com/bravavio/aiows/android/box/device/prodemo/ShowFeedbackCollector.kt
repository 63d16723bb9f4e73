package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.BleDeviceManager
import kotlinx.coroutines.flow.FlowCollector

// FILE: ShowFeedbackCollector.kt
// PURPOSE: Drop headset notifications outside the current dialog attachment.
// - 旧 callback 不能越过 manager session 或 dialog attachment 改界面。
internal class ShowFeedbackCollector(
    private val manager: BleDeviceManager,
    private val dialog: ProHeadsetDialog,
) : FlowCollector<ProHeadsetFeedback?> {
    override suspend fun emit(value: ProHeadsetFeedback?) {
        // Drops stale feedback whose manager session or dialog attachment no longer matches, and
        // anything arriving while detached.
        if (
            value == null ||
            value.session != manager.currentDeviceControlSession() ||
            dialog.attachment == null ||
            dialog.transport.observationEpoch() != dialog.attachment
        ) {
            return
        }
        // Feedback never overwrites the screen while an action job is still active.
        if (dialog.job?.isActive != true && dialog.available) {
            dialog.stage = ProHeadsetStage(value.stage, value.reason, null)
            // Forget results stay visible until the headset turns busy.
            when {
                (dialog.message != R.string.pro_headset_forget_done &&
                    dialog.message != R.string.pro_headset_forget_retained &&
                    dialog.message != R.string.pro_headset_forget_changed) ||
                    value.stage in 2..6 -> dialog.message = null
            }
            // Renders even when the message is unchanged, so the new stage shows.
            dialog.render(dialog.message, false)
        }
    }
}
