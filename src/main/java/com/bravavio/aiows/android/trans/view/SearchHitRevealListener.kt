/*
 * One-shot layout listener: after the next layout of the view, it asks the list row that holds a
 * search hit to reveal it.
 */
package com.bravavio.aiows.android.trans.view

import androidx.recyclerview.widget.RecyclerView

import com.bravavio.aiows.android.trans.view.detail.TranscriptSearchHit

internal class SearchHitRevealListener(
    private val list: RecyclerView,
    private val hit: TranscriptSearchHit,
) : android.view.View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: android.view.View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removed first so it runs only once. A row that is not bound, or that has another holder
        // type, is skipped.
        view.removeOnLayoutChangeListener(this)
        // Adapter position is offset by one for the header row.
        (list.findViewHolderForAdapterPosition(hit.segmentIndex + 1) as? EditRecordingActivity.SpeakerViewHolder)
            ?.revealSearchHit(hit)
    }
}
