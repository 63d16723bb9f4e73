/*
 * A vertical view, inflated from its layout binding, whose two rows act as a single-choice
 * control. The choice lives in selected, and render redraws both radio icons from it. choose is
 * the only path that calls the listener, and it does nothing while the view is disabled.
 */
package com.bravavio.aiows.android.voiceprint.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.ViewVoiceprintLearningIntentBinding
import com.bravavio.aiows.android.voiceprint.LearningIntent

/**
 * Two radio rows for what a speaker correction teaches: correct this recording only, or also
 * enrol the voice into the linked contact's voiceprint. A tap on a row selects it and reports the
 * new choice; [bind] sets the choice without reporting it.
 */
class LearningIntentSelector @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val binding: ViewVoiceprintLearningIntentBinding
    /**
     * CORRECT_ONLY until bind sets a choice; the render call in init shows it straight away.
     */
    private var selected: LearningIntent = LearningIntent.CORRECT_ONLY
    /**
     * One listener at a time; a later call replaces it, and taps before any is set only update the
     * view.
     */
    private var listener: ((LearningIntent) -> Unit)? = null

    init {
        orientation = VERTICAL
        // Inflating with this as the parent attaches the layout's rows directly to this
        // LinearLayout.
        binding = ViewVoiceprintLearningIntentBinding.inflate(LayoutInflater.from(context), this)
        binding.learningIntentCorrectOnlyRow.setOnClickListener { choose(LearningIntent.CORRECT_ONLY) }
        binding.learningIntentEnrollRow.setOnClickListener { choose(LearningIntent.ENROLL_VOICEPRINT) }
        render()
    }

    fun bind(contactName: String?, current: LearningIntent) {
        // A null contact name fills the label's format with an empty string.
        binding.learningIntentEnrollLabel.text =
            context.getString(R.string.voiceprint_learning_intent_enroll_fmt, contactName.orEmpty())
        selected = current
        render()
    }

    fun setOnSelectedChanged(listener: (LearningIntent) -> Unit) {
        this.listener = listener
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        binding.learningIntentCorrectOnlyRow.isEnabled = enabled
        binding.learningIntentEnrollRow.isEnabled = enabled
        // A disabled selector is shown at half opacity on top of disabling both rows.
        alpha = if (enabled) 1f else 0.5f
    }

    private fun choose(intent: LearningIntent) {
        // Taps while disabled, or on the row already selected, do nothing, so the listener fires
        // only on a real change.
        if (!isEnabled || intent == selected) return
        selected = intent
        render()
        // The listener is called after render, so the view already shows the new choice when it
        // runs.
        listener?.invoke(intent)
    }

    private fun render() {
        // Each radio shows checked only when selected equals its own intent.
        binding.learningIntentCorrectOnlyRadio.setImageResource(radio(selected == LearningIntent.CORRECT_ONLY))
        binding.learningIntentEnrollRadio.setImageResource(radio(selected == LearningIntent.ENROLL_VOICEPRINT))
    }

    private fun radio(checked: Boolean) =
        if (checked) R.drawable.ic_fig_radio_checked else R.drawable.ic_fig_radio_unchecked
}
