package com.bravavio.aiows.android.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Touch hook for subtle UI effects that must not consume touches
 * and still stay alive if a child consumes ACTION_DOWN.
 */
class TouchInterceptFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    var onPreDispatchDown: ((MotionEvent) -> Unit)? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // Runs before children see the down, so the hook fires even if a child consumes it;
            // the result is ignored and dispatch continues unchanged.
            onPreDispatchDown?.invoke(ev)
        }
        return super.dispatchTouchEvent(ev)
    }
}
