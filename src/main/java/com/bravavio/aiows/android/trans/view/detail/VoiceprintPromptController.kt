/*
 * Drives the voiceprint entry button and a one-time prompt on the recording detail screen. setup
 * makes the button open recording, and bind shows or hides it. maybeOfferAfterSelfNamed shows a
 * dialog when the policy accepts the saved names, and onDestroy dismisses it. The dialog field is
 * the only state these calls share.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.voiceprint.VoiceprintPreferences
import com.bravavio.aiows.android.voiceprint.VoiceprintPromptPolicy
import com.bravavio.aiows.android.voiceprint.view.VoiceprintRecordActivity

/** 录音详情页声纹 UI 控制器：入口按钮 + 自命名后一次性引导弹窗。 */
class VoiceprintPromptController(
    private val activity: RecordingDetailV3Activity,
    private val binding: ActivityFigRecordingDetailBinding
) {

    /**
     * Holds the dialog while it is shown. It is cleared by the dismiss listener and by onDestroy,
     * and it stops a second prompt from stacking.
     */
    private var dialog: FigDialog? = null

    fun setup() {
        binding.recordingVoiceprintEntry.setOnClickListener {
            VoiceprintRecordActivity.start(activity)
        }
    }

    fun bind(card: CardVo?) {
        // A null card or any missing link gives a null status, which is passed to isTranscribed
        // unchanged.
        val meetingTaskStatus = card?.payload?.temp?.meetingTaskStatus
        // The button shows only when the policy approves self-enrollment, transcription state and
        // the sample-card flag together.
        binding.recordingVoiceprintEntry.visibility =
            if (VoiceprintPromptPolicy.shouldShowEntry(
                    VoiceprintPreferences.selfEnrolled,
                    DetailDataLoader.isTranscribed(meetingTaskStatus),
                    activity.isSampleCard
                )
            ) View.VISIBLE else View.GONE
    }

    fun maybeOfferAfterSelfNamed(savedNames: Collection<String>) {
        // No dialog is built for an activity that is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        // A prompt already on screen is not replaced or duplicated.
        if (dialog?.isShowing == true) return
        if (VoiceprintPromptPolicy.shouldOfferAfterSelfNamed(
                savedNames = savedNames,
                meKey = activity.meName,
                isSelfEnrolled = VoiceprintPreferences.selfEnrolled,
                alreadyPrompted = VoiceprintPreferences.selfNamedPromptShown
            )
        ) {
            // The flag is set before the dialog is shown, so the prompt counts as offered even if
            // it is dismissed.
            VoiceprintPreferences.selfNamedPromptShown = true
            dialog = FigDialog.Builder(activity)
                .setTitle(R.string.voiceprint_self_named_title)
                .setMessage(R.string.voiceprint_self_named_message)
                .setPrimaryAction(R.string.voiceprint_self_named_record) {
                    VoiceprintRecordActivity.start(activity)
                }
                .setSecondaryAction(R.string.voiceprint_self_named_later)
                .setOnDismissListener { dialog = null }
                .show()
        }
    }

    fun onDestroy() {
        dialog?.dismiss()
        dialog = null
    }
}
