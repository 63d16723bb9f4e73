package com.bravavio.aiows.android.trans.edit

import android.app.Activity
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.CheckBox
import android.widget.LinearLayout
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog

/**
 * Replace-all preview: one checked row per hit, labelled with its speaker row and the text around
 * the match, so single hits can be left out before the replacement is applied. Applying with no
 * row checked does nothing.
 */
object TranscriptReplacementPreviewDialog {
    private const val CONTEXT_CHARS = 20

    fun show(
        activity: Activity,
        preview: TranscriptReplacementPreview,
        speakerRows: List<String>,
        onApply: (Set<Int>) -> Unit,
    ): FigDialog {
        val selected = preview.hits.indices.toMutableSet()
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        preview.hits.forEachIndexed { index, hit ->
            list.addView(CheckBox(activity).apply {
                text = rowText(preview, hit, speakerRows.getOrNull(hit.segment).orEmpty())
                isChecked = true
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selected += index else selected -= index
                }
            })
        }
        return FigDialog.Builder(activity)
            .setTitle(R.string.transcript_find_replace)
            .setMessage("${preview.query} → ${preview.replacement} (${preview.hits.size})")
            .setCustomContent(list)
            .setPrimaryAction(R.string.transcript_find_replace) {
                if (selected.isNotEmpty()) onApply(selected.toSet())
            }
            .setSecondaryAction(android.R.string.cancel)
            .show()
    }

    /** "speaker row" then "…before match after…" with the match in bold. */
    private fun rowText(
        preview: TranscriptReplacementPreview,
        hit: TranscriptReplacementHit,
        speakerRow: String,
    ): CharSequence {
        val body = preview.bodies.getOrNull(hit.segment).orEmpty()
        val from = (hit.start - CONTEXT_CHARS).coerceAtLeast(0)
        val to = (hit.end + CONTEXT_CHARS).coerceAtMost(body.length)
        val text = SpannableStringBuilder(speakerRow).append('\n')
        if (from > 0) text.append('…')
        text.append(body, from, hit.start)
        val matchStart = text.length
        text.append(body, hit.start, hit.end)
        text.setSpan(StyleSpan(Typeface.BOLD), matchStart, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.append(body, hit.end, to)
        if (to < body.length) text.append('…')
        return text
    }
}
