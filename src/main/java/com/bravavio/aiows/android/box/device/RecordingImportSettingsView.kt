/*
 * Builds a vertical form of three two-option radio groups for import trigger, processing and
 * retention, followed by a closing note, and maps them to and from RecordingImportChoices. In each
 * group the second button means true, except processing, where the second button means upload, so
 * localOnly is its inverse. User changes mark a group as edited, but changes made through select
 * do not. This lets the hydrate methods refresh loaded values without overwriting user edits, and
 * restoreDraft brings back both the values and the edit flags.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R

class RecordingImportSettingsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private companion object {
        const val EDITED_TRIGGER = 1
        const val EDITED_PROCESSING = 2
        const val EDITED_RETENTION = 4
    }

    /**
     * True while select changes a group, so the change listener does not count it as a user edit.
     */
    private var selecting = false
    private var processingEdited = false
    private var retentionEdited = false
    var triggerEdited = false
        private set
    private val trigger: RadioGroup
    private val processing: RadioGroup
    private val retention: RadioGroup

    var choices: RecordingImportChoices
        get() = RecordingImportChoices(
            automatic = trigger.selected(),
            localOnly = !processing.selected(),
            deleteAfterImport = retention.selected(),
        )
        set(value) {
            trigger.select(value.automatic)
            processing.select(!value.localOnly)
            retention.select(value.deleteAfterImport)
        }

    /**
     * Bit mask of edited groups: trigger 1, processing 2, retention 4. E.g. trigger and retention
     * edited gives 5.
     */
    internal val editedAxes: Int
        get() = (if (triggerEdited) EDITED_TRIGGER else 0) or
            (if (processingEdited) EDITED_PROCESSING else 0) or
            (if (retentionEdited) EDITED_RETENTION else 0)

    /**
     * The default 7 marks all three groups edited. The flags come only from editedAxes; e.g. 2
     * leaves only processing edited, so later hydration may change the other two.
     */
    fun restoreDraft(value: RecordingImportChoices, editedAxes: Int = 7) {
        choices = value
        triggerEdited = editedAxes and EDITED_TRIGGER != 0
        processingEdited = editedAxes and EDITED_PROCESSING != 0
        retentionEdited = editedAxes and EDITED_RETENTION != 0
    }

    /**
     * Applies loaded values only to groups the user has not edited.
     */
    fun hydrateChoices(value: RecordingImportChoices) {
        hydrateTrigger(value.automatic)
        if (!processingEdited) processing.select(!value.localOnly)
        if (!retentionEdited) retention.select(value.deleteAfterImport)
    }

    fun hydrateTrigger(automatic: Boolean) {
        if (!triggerEdited) trigger.select(automatic)
    }

    /**
     * Enables or disables each radio button individually in all three groups.
     */
    internal fun setEditingEnabled(enabled: Boolean) {
        for (group in listOf(trigger, processing, retention)) {
            for (index in 0 until group.childCount) {
                group.getChildAt(index).isEnabled = enabled
            }
        }
    }

    init {
        orientation = VERTICAL
        trigger = group(
            R.string.recording_import_trigger, R.string.recording_import_trigger_desc,
            R.string.device_auto_import_state_off, R.string.device_auto_import_state_on,
            R.id.option_import_manual, R.id.option_import_automatic,
        )
        processing = group(
            R.string.recording_import_processing, R.string.device_import_processing_desc,
            R.string.device_import_local_only, R.string.device_import_upload_transcribe,
            R.id.import_processing_local, R.id.import_processing_cloud,
        )
        processing.id = R.id.import_processing_group
        retention = group(
            R.string.recording_import_source, R.string.recording_import_source_desc,
            R.string.device_retention_value_keep, R.string.recording_import_delete,
            R.id.option_keep, R.id.option_delete,
        )
        retention.id = R.id.retention_options
        TextView(context).apply {
            setText(R.string.long_recording_saved_rule)
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.dd_text_sub))
            setPadding(0, dp(16), 0, dp(8))
        }.also(::addView)
    }

    /**
     * Adds the title and description text to this view, then fills a RadioGroup with two buttons
     * carrying the given ids and adds it too. The first button starts checked.
     */
    private fun group(
        title: Int,
        description: Int,
        first: Int,
        second: Int,
        firstId: Int,
        secondId: Int,
    ) = RadioGroup(context).apply {
        TextView(context).apply {
            setText(title)
            textSize = 18f
            setTextColor(ContextCompat.getColor(context, R.color.color_text_title))
            setPadding(0, dp(20), 0, dp(8))
            setTypeface(typeface, Typeface.BOLD)
        }.also { this@RecordingImportSettingsView.addView(it) }
        TextView(context).apply {
            setText(description)
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.dd_text_sub))
        }.also { this@RecordingImportSettingsView.addView(it) }
        orientation = VERTICAL
        listOf(first, second).forEachIndexed { index, value ->
            RadioButton(context).apply {
                id = if (index == 0) firstId else secondId
                setText(value)
                textSize = 16f
                minHeight = dp(48)
                setPadding(dp(8), dp(8), dp(8), dp(8))
                layoutParams = RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }.also(::addView)
        }
        this@RecordingImportSettingsView.addView(
            this,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        // Checked before the listener is attached, so the initial choice is not counted as an
        // edit.
        check(getChildAt(0).id)
        setOnCheckedChangeListener { _, _ ->
            if (!selecting) {
                when (this) {
                    trigger -> triggerEdited = true
                    processing -> processingEdited = true
                    retention -> retentionEdited = true
                }
            }
        }
    }

    /**
     * True only when the second button is checked; with none checked it is false.
     */
    private fun RadioGroup.selected(): Boolean =
        checkedRadioButtonId == getChildAt(1).id

    /**
     * Checks the second button when second is true, otherwise the first. The selecting flag is
     * reset in finally even if check throws.
     */
    private fun RadioGroup.select(second: Boolean) {
        selecting = true
        try {
            check(getChildAt(if (second) 1 else 0).id)
        } finally {
            selecting = false
        }
    }

    /**
     * Converts dp to pixels with the screen density, truncating. E.g. 48 at density 2.75 gives
     * 132.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
