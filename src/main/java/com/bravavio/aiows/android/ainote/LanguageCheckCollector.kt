/*
 * Rebinds the title field on each Long emission, ignoring the value, while the binding is still
 * the view's current one. It does so once its scope, app language or account token no longer
 * matches the current value.
 */
package com.bravavio.aiows.android.ainote

import com.bravavio.aiows.android.ainote.RecordingTitleProjection.Binding
import com.bravavio.aiows.android.ainote.RecordingTitleProjection.bindField
import com.bravavio.aiows.android.ainote.RecordingTitleProjection.bindings
import com.bravavio.aiows.android.ainote.RecordingTitleProjection.scope
import com.bravavio.aiows.android.common.network.ApiClient

import kotlinx.coroutines.flow.FlowCollector

internal class LanguageCheckCollector(
    private val binding: Binding
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Any single mismatch is enough, and unlike the attach check, nothing is recorded in
        // resolved.
        val changed = scope(binding.view.context, binding.card) != binding.scope ||
            binding.appLanguage != ApiClient.currentLanguageTag() ||
            binding.account != AiNoteLanguageRepository.token(binding.view.context)
        if (bindings[binding.view]?.get() === binding && changed) {
            bindField(binding.view, binding.card, binding.field, binding.includeMeetingPreview)
        }
    }
}
