/*
 * Hides the top band of a RecyclerView and swallows touches that start in that band. update sets
 * the band height and the clip. The touch listener reads that height on every event. When it
 * captures a gesture, it stops the parent from intercepting until the gesture ends.
 */
package com.bravavio.aiows.android.home.view

import android.graphics.Rect
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

internal class HomeListToolViewport(private val list: RecyclerView) {
    /**
     * Height in pixels of the hidden band, measured from the list's top. A value of 0 turns off
     * both clipping and touch capture.
     */
    private var top = 0

    init {
        list.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(view: RecyclerView, event: MotionEvent): Boolean {
                // Touches in the clipped area above the viewport are consumed and kept from the parent.
                val outsideViewport = top > 0 && event.y < top
                // An UP inside the band is captured only when the list is not being dragged, so a
                // scroll that ends over the band still finishes normally.
                val capture = (event.actionMasked == MotionEvent.ACTION_DOWN && outsideViewport) ||
                    (
                        event.actionMasked == MotionEvent.ACTION_UP &&
                            outsideViewport &&
                            view.scrollState != RecyclerView.SCROLL_STATE_DRAGGING
                        )
                if (capture) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }
                return capture
            }

            override fun onTouchEvent(view: RecyclerView, event: MotionEvent) {
                if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    // Lifts the parent's intercept block once the captured gesture ends or is
                    // cancelled.
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
        })
    }

    fun update(insetTop: Int) {
        // Clamped to the list height: with height 800, an inset of 1000 gives 800 (everything
        // clipped) and an inset of -5 gives 0.
        top = insetTop.coerceIn(0, list.height)
        val clip = if (top == 0) {
            null
        } else {
            Rect(0, top, list.width, list.height)
        }
        // Rect equality compares coordinates, so an unchanged clip is not assigned again.
        if (list.clipBounds != clip) {
            list.clipBounds = clip
        }
    }
}
