/*
 * Runs once after the next layout of the view it is attached to. It then picks the initial subtab
 * and starts a transcript search when a query extra was passed.
 */
package com.bravavio.aiows.android.trans.view

import android.view.View

internal class TranscriptQueryLayoutListener(
    private val activity: RecordingDetailV3Activity
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removed first so that later layout passes do not reselect tabs or restart the search.
        view.removeOnLayoutChangeListener(this)
        val query = activity.intent.getStringExtra("extra_transcript_query")?.trim().orEmpty()
        if (!activity.noteSearchNavigationConsumed) {
            activity.selectSubtab(
                when {
                    query.isNotEmpty() -> activity.mBinding.recordingTranscriptTab
                    activity.intent.getBooleanExtra(
                        "extra_prefer_transcript",
                        false
                    ) -> activity.mBinding.recordingTranscriptTab
                    activity.longRecordingContext -> activity.mBinding.recordingTranscriptTab
                    else -> activity.mBinding.recordingSummaryTab
                },
                animate = false
            )
        }
        if (query.isNotEmpty()) {
            activity.transcriptSearchController.enterWithQuery(query)
        }
    }
}
