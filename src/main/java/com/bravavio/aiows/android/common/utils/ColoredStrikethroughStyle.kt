package com.bravavio.aiows.android.common.utils

import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.LineHeightSpan
import android.widget.TextView

class ColoredStrikethroughStyle(
    private val color: Int = Color.BLACK,
    private val strokeWidth: Float = 1f
) : StrikethroughStyle {

    /**
     * Only TextView and Spannable are supported. Any other target throws IllegalArgumentException.
     */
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
        // The text is copied into a SpannableString so spans can be added. It must then be set
        // back on the TextView, or the change is not shown.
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
        target.setSpan(
            ForegroundColorSpan(Color.RED),
            0,
            target.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun toggleTextView(textView: TextView) {
        val spannable = SpannableString(textView.text)
        // The toggle state is read from whether any CustomStrikethroughSpan is present, not from a
        // stored flag.
        if (hasStrikethrough(spannable)) {
            removeFromSpannable(spannable)
        } else {
            applyToSpannable(spannable)
        }
        textView.text = spannable
    }

    private fun applyToSpannable(spannable: Spannable) {
        // The span covers the whole current text. SPAN_EXCLUSIVE_EXCLUSIVE means text inserted at
        // either edge later is not covered.
        spannable.setSpan(
            CustomStrikethroughSpan(color, strokeWidth),
            0,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun removeFromSpannable(spannable: Spannable) {
        // Only spans of this private type are removed. Other spans on the same text stay in place.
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
    ) : LineHeightSpan {
        override fun chooseHeight(
            text: CharSequence?,
            start: Int,
            end: Int,
            spanstartv: Int,
            v: Int,
            fm: Paint.FontMetricsInt?
        ) {
            // A null fm is ignored. Otherwise the ascent is negative and the descent positive, so
            // the line spans strokeWidth above and below the baseline.
            fm?.apply {
                // Collapse the line height to the stroke width around the baseline
                ascent = -strokeWidth.toInt()
                descent = strokeWidth.toInt()
                // top and bottom are set to the same values as ascent and descent, so no extra
                // padding remains on the first or last line.
                top = ascent
                bottom = descent
            }
        }
    }
}
