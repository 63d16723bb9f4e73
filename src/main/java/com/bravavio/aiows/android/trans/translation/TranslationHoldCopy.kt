package com.bravavio.aiows.android.trans.translation

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Press-and-hold copy: a touch held for the long-press timeout without moving past the touch slop
 * runs [action] once. [touch] is fed from a touch listener and returns true once the hold fired,
 * so the rest of that gesture is consumed.
 */
class TranslationHoldCopy(
    private val view: View,
    private val action: () -> Unit,
) {
    private var downX = 0f
    private var downY = 0f
    private var fired = false
    private val slop = ViewConfiguration.get(view.context).scaledTouchSlop
    private val trigger = Runnable {
        fired = true
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        action()
    }

    fun touch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                fired = false
                downX = event.x
                downY = event.y
                view.removeCallbacks(trigger)
                view.postDelayed(trigger, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_MOVE ->
                if (abs(event.x - downX) > slop || abs(event.y - downY) > slop) view.removeCallbacks(trigger)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.removeCallbacks(trigger)
        }
        return fired
    }

    companion object {
        /** A long press on [view] copies the text [copyTask] gives at that moment. */
        fun install(view: View, copyTask: () -> String) =
            installAction(view) { TranslationReadingBlocks.copy(view.context, copyTask()) }

        /** A long press on [view] runs [action] and is consumed. */
        fun installAction(view: View, action: () -> Unit) {
            view.isLongClickable = true
            view.setOnLongClickListener {
                action()
                true
            }
        }
    }
}
