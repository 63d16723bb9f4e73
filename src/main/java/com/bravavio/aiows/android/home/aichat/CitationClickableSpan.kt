package com.bravavio.aiows.android.home.aichat

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A [ClickableSpan] that draws no color or underline of its own and runs [onClick]
 * when tapped.
 */
internal class CitationClickableSpan(private val onClick: () -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) = onClick()

    /**
     * Not calling super leaves the paint untouched, so no link color or underline is applied.
     */
    override fun updateDrawState(ds: TextPaint) {
        // Intentionally a no-op: keep the surrounding text's own color/underline,
        // unlike a standard link.
    }
}
