package com.bravavio.aiows.android.common.utils

import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import com.bravavio.aiows.android.R

class ClickEffectUtils {
    companion object {

        /**
         * Apply a Bouncy click effect to the view.
         * @param view The view to apply the effect to.
         * @param scaleDown The scale value to reduce to when pressed. Defaults to 0.7f.
         */
        fun playClickEffect(view: View, scaleDown: Float = 0.7f) {
            // Prevent adding the listener multiple times
            if (view.getTag(R.id.tag_click_effect_attached) == null) {
                view.setTag(R.id.tag_click_effect_attached, true)
                view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {}
                    // Detaching mid-press skips ACTION_UP. This listener cancels the animation and
                    // restores the scale so the view does not come back shrunk.
                    override fun onViewDetachedFromWindow(v: View) {
                        v.animate().cancel()
                        v.scaleX = 1f
                        v.scaleY = 1f
                    }
                })
            }
            // This replaces any touch listener already set on the view. Only the most recent
            // call's scaleDown takes effect.
            view.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Only play effect when the view is clickable and enabled
                        if (view.isClickable && view.isEnabled) {
                            view.animate()
                                .scaleX(scaleDown)
                                .scaleY(scaleDown)
                                .setDuration(150)
                                .setInterpolator(OvershootInterpolator())
                                .start()
                        }
                    }
                    // The scale is restored even when the view is disabled or not clickable. It
                    // returns to 1f over 450 ms with a softer overshoot than the press.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Restore to original size
                        view.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(150 * 3)
                            .setInterpolator(OvershootInterpolator(0.5f))
                            .start()
                    }
                }
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // and click still run.
                false // Return false so the onClick listener still triggers
            }
        }

        fun playClickEffect90(view: View) {
            playClickEffect(view, 0.9f)
        }
    }
}
