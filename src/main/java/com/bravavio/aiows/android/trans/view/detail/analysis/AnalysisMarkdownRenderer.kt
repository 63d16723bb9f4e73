/*
 * Renders analysis Markdown, including tables, into a TextView and removes every clickable span so
 * that links cannot be used. It then queues reading-block binding, which pairs the source with its
 * analysis translation. That translation is present only when the view's context is the recording
 * detail activity.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.widget.TextView

import com.bravavio.aiows.android.trans.translation.TranslationReadingBlocks
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity

import io.noties.markwon.Markwon
import io.noties.markwon.ext.tables.TablePlugin

class AnalysisMarkdownRenderer(context: Context) {

    /**
     * The Markwon instance is built once for each renderer and reused on every render call.
     */
    private val markwon: Markwon = Markwon.builder(context)
        .usePlugin(TablePlugin.create(context))
        .build()

    fun render(textView: TextView, source: String) {
        val spanned = markwon.toMarkdown(source)
        // The spans are copied into a mutable builder so that the clickable ones can be removed
        // before anything is shown.
        val stripped = SpannableStringBuilder(spanned)
        // Links in analysis output must not be clickable.
        stripped.getSpans(0, stripped.length, ClickableSpan::class.java).forEach(stripped::removeSpan)
        // setParsedMarkdown shows the already-stripped spans without parsing the source a second
        // time.
        markwon.setParsedMarkdown(textView, stripped)
        // Turning off auto-linking and the movement method stops the view from adding new links or
        // sending clicks to links.
        textView.disableAnalysisLinkInteraction()
        // Any other host context gives a null translation to bind.
        val activity = textView.context as? RecordingDetailV3Activity
        // Posting the bind makes it run on a later pass of the UI thread, after the text has been
        // set.
        textView.post {
            TranslationReadingBlocks.bind(
                original = textView,
                source = source,
                translation = activity?.translationController?.translation("analysis", source),
                markdown = true,
                copyWholeBlock = false,
            )
        }
    }
}
