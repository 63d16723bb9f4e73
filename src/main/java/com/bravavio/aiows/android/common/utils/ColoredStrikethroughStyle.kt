/*
 * Draws a strikethrough across the whole text in a chosen color and stroke width, on either a
 * TextView or a Spannable. Each public call picks the private path by the target's runtime type
 * and throws IllegalArgumentException for anything else. The TextView paths copy its text into a
 * new SpannableString, change that copy, and assign it back, while the Spannable paths change the
 * given object in place.
 */
package com.bravavio.aiows.android.common.utils

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import android.widget.TextView

class ColoredStrikethroughStyle(
    private val color: Int = Color.BLACK,
    private val strokeWidth: Float = 1f
) : StrikethroughStyle {

    override fun apply(target: Any) {
        when {
            target is TextView -> applyToTextView(target)
            target is Spannable -> applyToSpannable(target)
            else -> throw IllegalArgumentException("Unsupported target type")
        }
    }

    override fun remove(target: Any) {
        when {
            target is TextView -> removeFromTextView(target)
            target is Spannable -> removeFromSpannable(target)
            else -> throw IllegalArgumentException("Unsupported target type")
        }
    }

    override fun toggle(target: Any) {
        when {
            target is TextView -> toggleTextView(target)
            target is Spannable -> toggleSpannable(target)
            else -> throw IllegalArgumentException("Unsupported target type")
        }
    }

    private fun applyToTextView(textView: TextView) {
        // The span is set on the copy, so the view only shows it once the copy is assigned back.
        val spannable = SpannableString(textView.text)
        applyToSpannable(spannable)
        textView.text = spannable
    }

    private fun removeFromTextView(textView: TextView) {
        val spannable = SpannableString(textView.text)
        removeFromSpannable(spannable)
        textView.text = spannable
    }

    private fun toggleSpannable(target: Spannable) {
        // Presence is judged only by spans of the private span class, so a platform
        // StrikethroughSpan does not count and toggling would add this one on top.
        if (hasStrikethrough(target)) {
            removeFromSpannable(target)
        } else {
            applyToSpannable(target)
        }
    }

    private fun toggleTextView(textView: TextView) {
        val spannable = SpannableString(textView.text)
        if (hasStrikethrough(spannable)) {
            removeFromSpannable(spannable)
        } else {
            applyToSpannable(spannable)
        }
        textView.text = spannable
    }

    private fun applyToSpannable(spannable: Spannable) {
        // The span covers 0 to length with EXCLUSIVE_EXCLUSIVE flags, so text inserted later at
        // either end is not struck. Applying twice adds a second span rather than replacing the
        // first.
        spannable.setSpan(
            CustomStrikethroughSpan(color, strokeWidth),
            0,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun removeFromSpannable(spannable: Spannable) {
        // This removes every span of the shared private class, including ones added by instances
        // with another color or width.
        val spans = spannable.getSpans(0, spannable.length, CustomStrikethroughSpan::class.java)
        for (span in spans) {
            spannable.removeSpan(span)
        }
    }

    private fun hasStrikethrough(spannable: Spannable): Boolean {
        val spans = spannable.getSpans(0, spannable.length, CustomStrikethroughSpan::class.java)
        return spans.isNotEmpty()
    }

    private class CustomStrikethroughSpan(
        private val color: Int,
        private val strokeWidth: Float
    ) : CharacterStyle(), UpdateAppearance {
        /**
         * As an UpdateAppearance span it changes only how the text is painted.
         */
        override fun updateDrawState(tp: TextPaint) {
            // The platform draws the strike line in the text color, so the text and its line both
            // take the given color; the line height is left as the font gives it.
            tp.isStrikeThruText = true
            tp.color = color
            tp.strokeWidth = strokeWidth
        }
    }
}
