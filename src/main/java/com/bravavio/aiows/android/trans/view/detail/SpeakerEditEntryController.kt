/*
 * Wires the pending-speaker banner, its info icon and the insight card's edit-names button to the
 * transcript controller's batch speaker editor. The info icon reaches the editor through an
 * explainer sheet. setup() attaches the click listeners, and bind() is rerun for each card to set
 * what is visible and the banner's count text.
 */
package com.bravavio.aiows.android.trans.view.detail

import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.trans.speaker.SpeakerEditPrompt
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.trans.view.SpeakerEditExplainerSheet

/**
 * Pending-speaker entry points.
 */
internal class SpeakerEditEntryController(
    private val activity: RecordingDetailV3Activity,
    private val binding: ActivityFigRecordingDetailBinding,
) {

    fun setup() {
        binding.recordingSpeakersToEditBanner.setOnClickListener {
            openBatchEditor()
        }
        binding.recordingSpeakersToEditInfo.setOnClickListener {
            showExplainer()
        }
        binding.recordingSpeakerInsightEditNames.setOnClickListener {
            openBatchEditor()
        }
    }

    fun bind(card: CardVo?) {
        // Sample cards hide the edit-names button, and the same flag is passed to bannerCount as
        // showEdit.
        val showEditNames = !activity.isSampleCard
        binding.recordingSpeakerInsightEditNames.isVisible = showEditNames

        val count = SpeakerEditPrompt.bannerCount(
            speakers = card?.payload?.info?.speakers,
            transcribed = DetailDataLoader.isTranscribed(
                card?.payload?.temp?.meetingTaskStatus,
            ),
            showEdit = showEditNames,
        )
        // A null card still reaches bannerCount with null speakers. The text is set only when the
        // count is positive, so a hidden banner keeps whatever text it had before.
        val visible = count > 0
        binding.recordingSpeakersToEditBanner.isVisible = visible
        if (visible) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument, so 2 picks the form for 2 and fills in 2.
            binding.recordingSpeakersToEditText.text =
                AppLocaleResolver.quantityString(
                    activity,
                    R.plurals.fig_speakers_to_edit,
                    count,
                    count,
                )
        }
    }

    private fun showExplainer() {
        val sheet = SpeakerEditExplainerSheet()
        // The sheet's edit action leads to the same batch editor as the banner.
        sheet.onEditSpeakers = { openBatchEditor() }
        sheet.showSafe(
            activity.supportFragmentManager,
            "SpeakerEditExplainerSheet",
        )
    }

    private fun openBatchEditor() {
        activity.transcriptController.showEditSpeakersSheet()
    }
}
