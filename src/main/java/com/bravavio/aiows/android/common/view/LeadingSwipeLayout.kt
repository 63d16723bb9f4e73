/*
 * Moves the row and the action strip together, keeping the strip actionWidth to the left of the
 * row. At offset 0 the strip sits fully beyond the leading edge; at actionWidth it is fully shown.
 * Interception decides whether a gesture is a swipe, and only then does onTouchEvent drive the
 * offsets. Without setRow and setActions, nothing is translated.
 */
package com.bravavio.aiows.android.common.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Wrapper that lets its row be dragged right by up to [actionWidth] to uncover an action strip on
 * the leading side; on release it settles fully open when dragged past half the width, else closed.
 */
class LeadingSwipeLayout(
    context: Context,
    private val actionWidth: Int,
) : FrameLayout(context) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var row: View? = null
    private var actions: View? = null
    private var downX = 0f
    private var downY = 0f
    private var startOffset = 0f
    private var dragging = false

    fun setRow(row: View) {
        this.row = row
    }

    fun setActions(actions: View) {
        this.actions = actions
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            downX = event.x
            downY = event.y
            // The drag starts from the row's current offset, so dragging an already open row
            // continues from actionWidth.
            startOffset = row?.translationX ?: 0f
            dragging = false
            false
        }
        MotionEvent.ACTION_MOVE -> {
            val distanceX = event.x - downX
            // Only a mostly horizontal drag past the touch slop becomes a swipe.
            if (abs(distanceX) > slop && abs(distanceX) > abs(event.y - downY) * 1.5f) {
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            // Once dragging, interception returns true, and the rest of the gesture reaches
            // onTouchEvent. Short or mostly vertical moves leave the touch with the child.
            dragging
        }
        else -> false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When no swipe was recognised, touches that reach here get FrameLayout's default
        // handling.
        if (!dragging) return super.onTouchEvent(event)
        when (event.actionMasked) {
            // With actionWidth 200, an open row dragged 80 left sits at 120. The clamp keeps the
            // row from moving left of rest or past fully open.
            MotionEvent.ACTION_MOVE -> offset((startOffset + event.x - downX).coerceIn(0f, actionWidth.toFloat()), animate = false)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // The settle target comes from the row's current translation: 120 > 100 opens to
                // 200, and 90 closes to 0.
                val open = (row?.translationX ?: 0f) > actionWidth / 2f
                offset(if (open) actionWidth.toFloat() else 0f, animate = true)
            }
        }
        return true
    }

    private fun offset(x: Float, animate: Boolean) {
        // The strip is offset by x - actionWidth: -actionWidth when closed, 0 when fully open.
        val strip = x - actionWidth
        if (animate) {
            row?.animate()?.translationX(x)?.setDuration(150)?.start()
            actions?.animate()?.translationX(strip)?.setDuration(150)?.start()
        } else {
            row?.translationX = x
            actions?.translationX = strip
        }
    }
}
