package com.bravavio.aiows.android.common.utils

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ColoredStrikethroughStyleTest {

    /** The paint [text]'s character styles draw its first letter with. */
    private fun paintOf(text: CharSequence): TextPaint = TextPaint().also { paint ->
        (text as Spanned).getSpans(0, 1, CharacterStyle::class.java).forEach { it.updateDrawState(paint) }
    }

    /** A text view's text struck with a blue style is drawn struck through, in blue. */
    @Test
    fun applyStrikesTheTextInItsColor() {
        val view = TextView(RuntimeEnvironment.getApplication()).apply { text = "Buy milk" }
        view.applyStrikethrough(ColoredStrikethroughStyle(Color.BLUE, 2f))
        val paint = paintOf(view.text)
        assertTrue(paint.isStrikeThruText)
        assertEquals(Color.BLUE, paint.color)
    }

    /** Toggling a plain spannable strikes it through; toggling it again leaves it plain. */
    @Test
    fun toggleOnASpannableStrikesAndThenClears() {
        val text = SpannableString("Buy milk")
        val style = ColoredStrikethroughStyle(Color.BLUE)
        style.toggle(text)
        assertTrue(paintOf(text).isStrikeThruText)
        style.toggle(text)
        assertEquals(0, text.getSpans(0, text.length, Any::class.java).size)
    }
}
