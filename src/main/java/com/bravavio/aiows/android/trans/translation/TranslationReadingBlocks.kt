/*
 * Binds a translation to a detail TextView whose parent is a LinearLayout. While the activity's
 * translation controller is hidden, the original view's text is swapped for the translation.
 * Otherwise a section holding a divider, an optional language line and a selectable body is
 * inserted after the original, with an optional label above it. Added views carry tags built from
 * the original's id, so each bind finds and removes them first instead of stacking copies. The
 * value to copy lives in a view tag that long-press handlers read, and syncStyle mirrors later
 * style changes onto the body.
 */
package com.bravavio.aiows.android.trans.translation

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.trans.view.detail.MeetingMarkdownRenderer
import com.bravavio.aiows.android.trans.view.detail.SelectableTextTapHandler
import io.noties.markwon.Markwon

/** Shows translations either in place of a detail text block or as a section below it. */
object TranslationReadingBlocks {

    fun bind(original: TextView, source: String, translation: String?, markdown: Boolean = false, copyWholeBlock: Boolean = true) {
        // This is set before any early return, so long-press copies the current source even when
        // the rest of the bind is skipped.
        if (copyWholeBlock) original.setTag(R.id.translation_copy_value, source)
        val parent = original.parent as? LinearLayout ?: return
        // The group tags below embed the id, so a view without an id gets a generated one.
        if (original.id == View.NO_ID) original.id = View.generateViewId()
        val languages = (original.context as? RecordingDetailV3Activity)?.translationController?.labelsFor(source)
        // Source, translation and language labels together form the bound-state key; when the key
        // is equal, rebinding is skipped.
        val state = Triple(source, translation, languages)
        // An in-place translation is always rebound, even when the bound state is unchanged.
        val contentChanged = (original.context as? RecordingDetailV3Activity)?.let {
            !it.translationController.visible && translation != null
        } == true
        if (original.getTag(R.id.translation_bound_text) == state && !contentChanged) return
        original.setTag(R.id.translation_bound_text, state)
        val group = "translation.${original.id}"
        // The previous section and label are removed before rebuilding, so repeated binds never
        // add duplicates.
        parent.findViewWithTag<View>(group)?.let(parent::removeView)
        parent.findViewWithTag<View>("original.$group")?.let(parent::removeView)
        if (copyWholeBlock) original.setOnLongClickListener {
            // The tag is read at press time, so this copies whatever the latest bind stored, with
            // the source as fallback.
            copy(original.context, original.getTag(R.id.translation_copy_value) as? String ?: source)
            true
        }
        // With no translation, or with the original not visible, only the old views are cleared
        // and nothing is added.
        if (translation == null || original.visibility != View.VISIBLE) return
        val controller = (original.context as? RecordingDetailV3Activity)?.translationController
        if (controller != null && !controller.visible) {
            // The figure summary body is rendered as markdown regardless of the markdown flag.
            if (markdown || original.id == R.id.figSummaryBody) MeetingMarkdownRenderer.create(original.context).setMarkdown(original, translation) else original.text = translation
            if (copyWholeBlock) original.setTag(R.id.translation_copy_value, translation)
            // Clearing the key ensures that the next bind, for example after the controller
            // becomes visible, is not skipped as unchanged.
            original.setTag(R.id.translation_bound_text, null)
            return
        }
        languages?.let {
            val label = TextView(original.context).apply {
                tag = "original.$group"
                // The label reads "base · first" only when the first language label differs from
                // the base string; otherwise it reads just the base string.
                text = context.getString(R.string.meeting_translation_original).let { base ->
                    if (it.first != base) "$base · ${it.first}" else base
                }
                textSize = 11f
                setTextColor(ContextCompat.getColor(context, R.color.color_text2))
            }
            // Inserting at the original's index puts the label above it; -1 and -2 are
            // match-parent width and wrap-content height.
            parent.addView(label, parent.indexOfChild(original), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = original.dp(6) })
        }
        val section = LinearLayout(original.context).apply {
            orientation = LinearLayout.VERTICAL
            tag = group
        }
        View(original.context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.color_fig_sheet_divider))
        }.also {
            section.addView(
                it,
                LinearLayout.LayoutParams(-1, 1).apply {
                    topMargin = original.dp(12)
                    bottomMargin = original.dp(10)
                }
            )
        }
        languages?.let {
            section.addView(
                TextView(original.context).apply {
                    text = it.second
                    textSize = 11f
                    setTextColor(ContextCompat.getColor(context, R.color.color_text2))
                },
                LinearLayout.LayoutParams(
                    -1,
                    -2
                ).apply { bottomMargin = original.dp(6) }
            )
        }
        section.addView(
            TextView(original.context).apply {
                setTextColor(original.currentTextColor)
                // textSize returns pixels, so dividing by scaledDensity converts back to sp; for
                // example, 42px at 3.0 gives 14sp.
                textSize = original.textSize / resources.displayMetrics.scaledDensity
                tag = "translation.body.${original.id}"
                typeface = original.typeface
                paintFlags = original.paintFlags
                if (markdown) {
                    val markdownText = SpannableStringBuilder(Markwon.create(context).toMarkdown(translation))
                    // Clickable spans are removed, so links in the translated markdown do not
                    // react to taps.
                    markdownText.getSpans(0, markdownText.length, ClickableSpan::class.java).forEach(markdownText::removeSpan)
                    text = markdownText
                } else text = translation
                setTextIsSelectable(true)
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        parent.addView(section, parent.indexOfChild(original) + 1)
        // The body is the last child added to the section.
        val body = section.getChildAt(section.childCount - 1) as TextView
        if (copyWholeBlock) {
            body.setTag(R.id.translation_copy_value, translation)
            // Taps on the body are forwarded to the original's click, and its long press is
            // consumed.
            SelectableTextTapHandler(body) { original.performClick() }
            body.setOnLongClickListener { true }
        } else {
            // In per-part copy mode the body is not selectable, and its hold action triggers the
            // original's long click.
            body.setTextIsSelectable(false)
            TranslationHoldCopy.installAction(body) { original.performLongClick() }
        }
    }

    /**
     * Call this after changing the original's paint flags or text color so the inserted body
     * matches; it does nothing when there is no parent or body.
     */
    fun syncStyle(original: TextView) {
        val parent = original.parent as? ViewGroup ?: return
        parent.findViewWithTag<TextView>("translation.body.${original.id}")?.apply {
            paintFlags = original.paintFlags
            setTextColor(original.currentTextColor)
        }
    }

    fun copy(context: Context, text: String) {
        // Blank text is ignored. The toast shows only when both getting the clipboard and setting
        // the clip succeed without throwing.
        if (text.isBlank()) return
        if (runCatching { context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
                .mapCatching { it.setPrimaryClip(ClipData.newPlainText("", text)) }.isSuccess) {
            Toast.makeText(context, R.string.meeting_translation_copied, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Converts dp to pixels and truncates the result; for example, 6dp at 2.75 density gives 16px.
     */
    private fun View.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
