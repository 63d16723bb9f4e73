package com.bravavio.aiows.android.box.device

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.TOP

import com.bravavio.aiows.android.R

/**
 * Device-page content that switches to a stacked arrangement when the font scale is at least
 * 1.3× or the width is under 300dp: the action is placed below the status line and the MAC,
 * status and current marker stretch to the parent's end. The constraints are rebuilt from the
 * original XML constraints, captured once, and only reapplied when the mode changes.
 */
class DeviceRosterContentLayout
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : ConstraintLayout(context, attrs) {
        // Null until the first measure, so the first pass always differs from needStack and
        // applies a set.
        private var stacked: Boolean? = null
        // Captured from the inflated XML on the first pass and never recaptured, so later applyTo
        // calls don't feed stacked constraints back into the base.
        private var original: ConstraintSet? = null

        override fun onMeasure(
            widthMeasureSpec: Int,
            heightMeasureSpec: Int,
        ) {
            val density = resources.displayMetrics.density
            // The width is converted to dp, so a 900px spec at density 3 gives 300dp and does not
            // stack.
            val needStack =
                resources.configuration.fontScale >= 1.3f ||
                    View.MeasureSpec
                        .getSize(widthMeasureSpec) / density < 300f
            if (needStack != stacked) {
                val base = original ?: ConstraintSet().also { it.clone(this).also { _ -> original = it } }
                // Each mode change starts from a fresh clone of the base, so switching back to
                // unstacked restores the XML constraints exactly.
                val cs = ConstraintSet().also { it.clone(base) }
                if (needStack) {
                    cs.clear(R.id.action, TOP)
                    // The margin is 8dp converted to pixels, for example 24px at density 3.
                    cs.connect(R.id.action, TOP, R.id.status, BOTTOM, (8 * density).toInt())
                    cs.clear(R.id.status, BOTTOM)
                    cs.connect(R.id.status, BOTTOM, R.id.action, TOP)

                    cs.connect(R.id.mac, END, PARENT_ID, END)
                    cs.connect(R.id.status, END, PARENT_ID, END)
                    cs.connect(R.id.current_marker, END, PARENT_ID, END)
                    cs.connect(R.id.artwork, BOTTOM, R.id.status, BOTTOM)
                }
                // These views keep their runtime visibility when the set is applied.
                for (id in listOf(R.id.action, R.id.switch_progress, R.id.current_marker)) {
                    cs.setVisibilityMode(id, ConstraintSet.VISIBILITY_MODE_IGNORE)
                }
                // Applied before super.onMeasure, so this pass already measures with the new
                // constraints.
                cs.applyTo(this)
                stacked = needStack
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
