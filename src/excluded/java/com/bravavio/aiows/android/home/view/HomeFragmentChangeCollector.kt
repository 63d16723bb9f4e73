/*
 * Reacts to each emitted Long by re-rendering the fragment's messages with streaming restarted,
 * then re-evaluating the record-actions guide if one exists.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.home.guide.HomeRecordActionsGuideController

import kotlinx.coroutines.flow.FlowCollector

internal class HomeFragmentChangeCollector(private val fragment: HomeFragment) :
    FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // With no adapter, rendering is skipped but the guide is still evaluated.
        if (fragment.adapter != null) fragment.renderMessages(restartStreaming = true)
        val guide: HomeRecordActionsGuideController? = fragment.recordActionsGuide
        guide?.evaluate()
    }
}
