/*
 * Makes a TextView selectable while still turning a plain single tap into a click or a
 * ClickableSpan activation. Each touch goes to the whole-text copy helper (only when a String copy
 * tag is set) and to a GestureDetector. onDown snapshots the generation, the selection and the
 * text, and arms suppression so that the platform's own click after the touch is swallowed. The
 * confirmed single tap later either fires the span under the finger or calls performClick with
 * dispatchingConfirmedClick set, so the click listener lets it through to plainTap. Bumping
 * generation, through a copy or through invalidatePendingTap, cancels a tap whose down has already
 * happened.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.text.Spanned
import android.text.method.ArrowKeyMovementMethod
import android.text.style.ClickableSpan
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.translation.TranslationHoldCopy
import com.bravavio.aiows.android.trans.translation.TranslationReadingBlocks

/**
 * 允许正文选择，同时在未选中文本时保留单击语义。
 */
class SelectableTextTapHandler(
    private val view: TextView,
    private val plainTap: (() -> Unit)? = null,
) {
    /**
     * Bumped by a whole-text copy and by invalidatePendingTap; a tap is confirmed only if this
     * still equals touchGeneration.
     */
    private var generation = 0
    private var touchGeneration = 0
    /**
     * A tap that merely clears an existing selection is not treated as a click.
     */
    private var selectedAtDown = false
    /**
     * Compared by identity, so replacing the text during the gesture cancels the tap even if its
     * content is equal.
     */
    private var textAtDown: CharSequence? = null
    /**
     * Set on every down and cleared by the swallowed click, ACTION_CANCEL, an activation key up,
     * or the delayed reset after ACTION_UP.
     */
    private var suppressNativeTouchClick = false
    /**
     * Lets a delayed reset from an older ACTION_UP skip clearing the flag once a newer touch has
     * started.
     */
    private var touchSequence = 0
    private var dispatchingConfirmedClick = false
    /**
     * Copying bumps generation, so the tap from the same gesture is then rejected and does not
     * also click.
     */
    private val wholeCopy: TranslationHoldCopy = TranslationHoldCopy(view) {
        (view.getTag(R.id.translation_copy_value) as? String)?.let { copiedText ->
            generation += 1
            TranslationReadingBlocks.copy(view.context, copiedText)
        }
    }

    private val detector = GestureDetector(
        view.context,
        object : GestureDetector.SimpleOnGestureListener() {
            // Returning true keeps the detector receiving the rest of the gesture so it can
            // confirm a single tap.
            override fun onDown(event: MotionEvent): Boolean {
                touchGeneration = generation
                touchSequence += 1
                suppressNativeTouchClick = true
                selectedAtDown = view.hasSelection()
                textAtDown = view.text
                return true
            }

            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                // Drops the tap if the view was detached, a copy or invalidation happened since
                // down, or the text was replaced.
                if (!view.isAttachedToWindow ||
                    touchGeneration != generation ||
                    textAtDown !== view.text
                ) return false
                // A selection either at down or now means the tap belonged to selecting text.
                if (selectedAtDown || view.hasSelection()) return false
                val tappedSpan = clickableSpanAt(event)
                if (tappedSpan != null) {
                    tappedSpan.onClick(view)
                } else {
                    // This flag is what lets the click listener pass this performClick through
                    // instead of swallowing it.
                    dispatchingConfirmedClick = true
                    try {
                        view.performClick()
                    } finally {
                        dispatchingConfirmedClick = false
                    }
                }
                // Reports the tap as handled only when something actually acted on it.
                return tappedSpan != null || plainTap != null
            }
        },
    )

    init {
        view.setTextIsSelectable(true)
        view.movementMethod = ArrowKeyMovementMethod.getInstance()
        view.setOnClickListener {
            // Native clicks that follow a touch are swallowed; confirmed taps come through performClick.
            if (suppressNativeTouchClick && !dispatchingConfirmedClick) {
                suppressNativeTouchClick = false
                return@setOnClickListener
            }
            // Confirmed taps and keyboard clicks reach here; with a selection present nothing
            // fires.
            if (!view.hasSelection()) plainTap?.invoke()
        }
        view.setOnTouchListener { _, event ->
            val copyConfigured = view.getTag(R.id.translation_copy_value) is String
            // While copy is configured a long-click listener that always returns true is
            // registered, and it is removed otherwise.
            if (copyConfigured) view.setOnLongClickListener { true } else view.setOnLongClickListener(null)
            // The copy helper's result becomes this listener's return value, so events it consumes
            // skip TextView's own handling.
            val copyConsumed = if (copyConfigured) wholeCopy.touch(event) else false
            // The detector sees every event, even ones the copy helper consumed.
            detector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    val sequenceAtUp = touchSequence
                    // Single taps are confirmed only after the double-tap timeout, so the flag is
                    // held until just past it; after that, clicks not from touch can reach
                    // plainTap.
                    view.postDelayed(
                        { if (touchSequence == sequenceAtUp) suppressNativeTouchClick = false },
                        ViewConfiguration.getDoubleTapTimeout().toLong() + 1,
                    )
                }
                MotionEvent.ACTION_CANCEL -> suppressNativeTouchClick = false
            }
            copyConsumed
        }
        // Releasing an activation key clears suppression so the click it triggers reaches
        // plainTap.
        view.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                keyCode in listOf(
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_SPACE,
                )
            ) suppressNativeTouchClick = false
            // Returning false leaves normal key handling to the TextView.
            false
        }
    }

    /**
     * Makes any tap whose down already happened fail the generation check in onSingleTapConfirmed.
     */
    fun invalidatePendingTap() {
        generation += 1
    }

    private fun clickableSpanAt(event: MotionEvent): ClickableSpan? {
        val spanned = view.text as? Spanned ?: return null
        val layout = view.layout ?: return null
        // Converts view coordinates into layout coordinates by removing padding and adding scroll.
        val x = event.x - view.totalPaddingLeft + view.scrollX
        val y = event.y - view.totalPaddingTop + view.scrollY
        // Taps above or below the laid-out text hit no span.
        if (y < 0f || y >= layout.height) return null
        val line = layout.getLineForVertical(y.toInt())
        // Takes min and max so the bounds work whichever of getLineLeft or getLineRight is
        // smaller.
        val lineLeft = minOf(layout.getLineLeft(line), layout.getLineRight(line))
        val lineRight = maxOf(layout.getLineLeft(line), layout.getLineRight(line))
        // Rejects taps in blank space beside the line, which getOffsetForHorizontal would
        // otherwise snap to the nearest character.
        if (x !in lineLeft..lineRight) return null
        val offset = layout.getOffsetForHorizontal(line, x)
        // Queries spans at that single offset; when several overlap, the first returned wins.
        return spanned.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
    }
}
