package com.bravavio.aiows.android.trans.view.detail

import android.content.Context
import android.graphics.Paint
import android.text.SpannableString
import android.text.Spanned
import android.text.style.LineHeightSpan
import android.widget.TextView
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.html.HtmlPlugin

/**
 * Markwon renderer for meeting notes with inline HTML and table support,
 * plus extra spacing between paragraphs.
 */
internal object MeetingMarkdownRenderer {
    fun create(context: Context): Markwon =
        Markwon.builder(context)
            .usePlugin(HtmlPlugin.create())
            .usePlugin(TablePlugin.create(context))
            // Give the character after each "\n\n" a fixed-height line so
            // paragraphs are separated by a small vertical gap.
            .usePlugin(
                object : AbstractMarkwonPlugin() {
                    override fun afterSetText(textView: TextView) {
                        // Copies the rendered text so existing spans are kept and new ones can be
                        // added.
                        val text = SpannableString(textView.text)
                        // 8dp gap, scaled with the user's font size.
                        val gapPx =
                            (8f * context.resources.displayMetrics.density * context.resources.configuration.fontScale)
                                .toInt()
                        // Starts at 1 because each check looks at the previous character.
                        var i = 1
                        while (i < text.length) {
                            // Marks the second newline of each pair, which is the empty line
                            // between paragraphs. Three newlines in a row mark two characters.
                            if (text[i - 1] == '\n' && text[i] == '\n') {
                                text.setSpan(ParagraphGap(gapPx), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            i++
                        }
                        // Setting the text again is needed for the new spans to take effect.
                        textView.text = text
                    }
                },
            )
            .build()

    /**
     * Forces the line holding the span to exactly [height] pixels.
     */
    private class ParagraphGap(private val height: Int) : LineHeightSpan {
        override fun chooseHeight(
            text: CharSequence,
            start: Int,
            end: Int,
            spanstartv: Int,
            v: Int,
            fm: Paint.FontMetricsInt,
        ) {
            // With ascent at -height and descent at 0, the line is exactly height pixels tall,
            // regardless of font size.
            fm.ascent = -height
            fm.descent = 0
            fm.top = fm.ascent
            fm.bottom = 0
        }
    }
}
