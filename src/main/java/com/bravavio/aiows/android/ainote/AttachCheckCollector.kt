/*
 * Re-checks one title binding on every Long emission and ignores the value itself. It stops when
 * the view now maps to a different binding instance, and shows access denied for a denied card.
 * Otherwise it rebinds the field only when the scope has changed.
 */
package com.bravavio.aiows.android.ainote

import com.bravavio.aiows.android.ainote.RecordingTitleProjection.Binding
import com.bravavio.aiows.android.ainote.RecordingTitleProjection.bindField
import com.bravavio.aiows.android.ainote.RecordingTitleProjection.bindings
import com.bravavio.aiows.android.ainote.RecordingTitleProjection.denied
import com.bravavio.aiows.android.ainote.RecordingTitleProjection.resolved
import com.bravavio.aiows.android.ainote.RecordingTitleProjection.scope

import kotlinx.coroutines.flow.FlowCollector

internal class AttachCheckCollector(
    private val binding: Binding
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (bindings[binding.view]?.get() !== binding) return
        if (denied(binding.view.context, binding.card)) {
            binding.showAccessDenied()
            return
        }
        // Equal scopes mean nothing changed. A new non-null scope is recorded in resolved before
        // bindField runs.
        if (scope(binding.view.context, binding.card) == binding.scope) return
        scope(binding.view.context, binding.card)?.let {
            // Evict the oldest remembered scope once 256 are held
            if (resolved.size >= 256) resolved.remove(resolved.keys.first())
            resolved[it] = Unit
        }
        bindField(binding.view, binding.card, binding.field, binding.includeMeetingPreview)
    }
}
