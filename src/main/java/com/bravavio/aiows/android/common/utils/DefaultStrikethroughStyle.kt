/*
 * Adds, removes or toggles a strikethrough over the whole text of a TextView or a Spannable. It
 * picks the path from the target's runtime type and throws IllegalArgumentException for any other
 * type. TextView targets wrap their text in a SpannableString, run the same Spannable helpers on
 * it and set it back, so both paths share one span logic.
 */
package com.bravavio.aiows.android.common.utils

import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.widget.TextView

class DefaultStrikethroughStyle : StrikethroughStyle {
    
    override fun apply(target: Any) {
        when (target) {
            is TextView -> applyToTextView(target)
            is Spannable -> applyToSpannable(target)
            else -> throw IllegalArgumentException("Unsupported target type")
        }
    }

    override fun remove(target: Any) {
        when (target) {
            is TextView -> removeFromTextView(target)
            is Spannable -> removeFromSpannable(target)
            else -> throw IllegalArgumentException("Unsupported target type")
        }
    }

    override fun toggle(target: Any) {
        when (target) {
            is TextView -> toggleTextView(target)
            is Spannable -> toggleSpannable(target)
            else -> throw IllegalArgumentException("Unsupported target type")
        }
    }

    private fun applyToTextView(textView: TextView) {
        // The result is assigned back through the text setter, so the view shows it; changing only
        // the local spannable would leave the view unchanged.
        val spannable = SpannableString(textView.text)
        applyToSpannable(spannable)
        textView.text = spannable
    }

    private fun removeFromTextView(textView: TextView) {
        val spannable = SpannableString(textView.text)
        removeFromSpannable(spannable)
        textView.text = spannable
    }

    private fun toggleTextView(textView: TextView) {
        val spannable = SpannableString(textView.text)
        // Any strikethrough span anywhere counts as present, so a partly struck text is cleared
        // rather than fully struck.
        if (hasStrikethrough(spannable)) {
            removeFromSpannable(spannable)
        } else {
            applyToSpannable(spannable)
        }
        textView.text = spannable
    }

    private fun toggleSpannable(target: Spannable) {
        if (hasStrikethrough(target)) {
            removeFromSpannable(target)
        } else {
            applyToSpannable(target)
        }
    }

    private fun applyToSpannable(spannable: Spannable) {
        // The span covers the length at call time with SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted
        // later at either end is not struck; applying twice stacks a second span.
        spannable.setSpan(
            StrikethroughSpan(),
            0,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun removeFromSpannable(spannable: Spannable) {
        // Every StrikethroughSpan in range is removed, including ones set by other code, so one
        // remove undoes any number of applies.
        spannable.getSpans(0, spannable.length, StrikethroughSpan::class.java)
            .forEach { span ->
                spannable.removeSpan(span)
            }
    }

    private fun hasStrikethrough(spannable: Spannable): Boolean {
        return spannable.getSpans(0, spannable.length, StrikethroughSpan::class.java)
            .isNotEmpty()
    }
}
