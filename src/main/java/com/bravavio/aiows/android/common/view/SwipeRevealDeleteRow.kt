/*
 * Wraps a content view in a frame with a hidden tray of two buttons, "more" and "trash", on the
 * right. A mostly horizontal leftward drag is intercepted, and the content's right margin is grown
 * to reveal the tray. On release the row snaps fully open or closes. Rows that share a `Scope`
 * keep at most one row open at a time. `bind` supplies the enable check and the callbacks, and
 * mirrors them as accessibility actions. `close` resets every piece of state, and it runs on
 * rebind, cancel, loss of window focus and detach.
 */
package com.bravavio.aiows.android.common.view

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.bravavio.aiows.android.R
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.roundToInt

class SwipeRevealDeleteRow(
    val content: View,
    private val scope: Scope = Scope()
) : FrameLayout(content.context) {

    class Scope {
        /**
         * A weak reference, so a remembered row can still be garbage-collected.
         */
        private var open: WeakReference<SwipeRevealDeleteRow>? = null

        fun claim(row: SwipeRevealDeleteRow) {
            // Re-claiming the row that is already open is a no-op, so a drag on an open row does
            // not close it.
            if (open?.get() === row) {
                return
            }

            close()
            open = WeakReference(row)
        }

        /**
         * Forgets the row only if it is the one recorded, so closing some other row leaves the
         * current entry intact.
         */
        fun clear(row: SwipeRevealDeleteRow) {
            if (open?.get() === row) {
                open = null
            }
        }

        fun close() {
            open?.get()?.close()
            open = null
        }
    }

    /**
     * The tray is 128 dp wide, which fits the two 60 dp buttons plus a 2 dp gap.
     */
    private val actionWidth = dp(128)
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val more = action(R.string.cd_more, R.drawable.ic_home_swipe_more, Color.rgb(116, 122, 131))
    private val trash = action(R.string.my_trash, R.drawable.ic_home_swipe_trash, Color.rgb(225, 78, 85))
    private val tray = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        orientation = LinearLayout.HORIZONTAL
        visibility = GONE
        addView(more, LinearLayout.LayoutParams(dp(60), LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(2) })
        addView(trash, LinearLayout.LayoutParams(dp(60), LayoutParams.WRAP_CONTENT))
    }

    /**
     * Defaults to false, so an unbound row never reveals its tray or fires an action.
     */
    private var enabledForRow: () -> Boolean = { false }
    private var onDelete: () -> Unit = {}
    private var onMore: () -> Unit = {}
    private var menuAccessibilityID: Int? = null
    private var downX = 0f
    private var downY = 0f
    private var startsInSystemEdge = false
    private var dragging = false
    private var expanded = false

    init {
        // The row takes over the content's layout params so it occupies the content's place in its
        // parent.
        content.layoutParams?.let(::setLayoutParams)
        // The tray is added first so the content draws over it. The tray shows only once the
        // content's right margin makes room.
        addView(tray, LayoutParams(actionWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        more.setOnClickListener { invoke(onMore, requiresExpanded = true) }
        trash.setOnClickListener { invoke(onDelete, requiresExpanded = true) }
    }

    fun bind(
        canReveal: () -> Boolean,
        requestDelete: () -> Unit,
        offersAccessibilityAction: Boolean = true,
        requestMore: () -> Unit = {}
    ) {
        // Closing first means a recycled row never shows a reveal left over from its previous
        // binding.
        close()
        enabledForRow = canReveal
        onDelete = requestDelete
        onMore = requestMore
        // The previous custom "more" action is removed by its id, so repeated binds do not stack
        // duplicate actions.
        menuAccessibilityID?.let { ViewCompat.removeAccessibilityAction(content, it) }
        menuAccessibilityID = null

        if (offersAccessibilityAction) {
            // Delete is exposed as the standard dismiss action. It calls `invoke` without
            // `requiresExpanded`, so it also works while the row is closed.
            ViewCompat.replaceAccessibilityAction(
                content,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_DISMISS,
                context.getString(R.string.my_trash)
            ) { _, _ -> invoke(onDelete) }
            menuAccessibilityID = ViewCompat.addAccessibilityAction(
                content,
                context.getString(R.string.cd_more)
            ) { _, _ -> invoke(onMore) }
        } else {
            ViewCompat.removeAccessibilityAction(
                content,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_DISMISS.id
            )
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent) = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            downX = event.x
            downY = event.y
            // Touches starting inside the system back-gesture zones are left to the system.
            val gestures = ViewCompat.getRootWindowInsets(this)
                ?.getInsets(WindowInsetsCompat.Type.systemGestures())
            // Raw screen x is compared against the system gesture insets. If the insets are
            // unavailable, no touch counts as an edge touch.
            startsInSystemEdge = gestures != null &&
                (event.rawX < gestures.left || event.rawX >= rootView.width - gestures.right)
            if (!enabledForRow()) {
                close()
            }
            false
        }

        MotionEvent.ACTION_MOVE -> {
            val distanceX = event.x - downX
            if (startsInSystemEdge || !enabledForRow()) {
                false
            } else if ((distanceX >= 0f && !expanded) || abs(distanceX) <= slop ||
                abs(distanceX) <= abs(event.y - downY) * 1.5f
            ) {
                false
            } else {
                // Claiming closes any other open row. The disallow call keeps a scrolling parent
                // from taking the gesture mid-drag.
                scope.claim(this)
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
                true
            }
        }

        MotionEvent.ACTION_UP -> {
            // A tap on the content area left of the tray, while the row is open, closes the row
            // and consumes the tap.
            if (expanded && event.x < width - actionWidth) {
                close()
                true
            } else {
                false
            }
        }

        MotionEvent.ACTION_CANCEL -> {
            close()
            false
        }

        else -> false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!dragging) {
            return super.onTouchEvent(event)
        }
        // The value is positive when the finger has moved left, which is the revealing direction.
        val distanceX = downX - event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // An open row starts from full width. With `actionWidth` at 256 px, dragging 100
                // px right gives 156 px. The result is clamped to 0 through 256.
                val revealed = ((if (expanded) actionWidth else 0) + distanceX)
                    .roundToInt()
                    .coerceIn(0, actionWidth)
                applyReveal(revealed)
            }

            MotionEvent.ACTION_UP -> {
                // Snapping open needs at least a quarter of the tray width leftward (64 px of 256)
                // and the same 1.5× horizontal dominance.
                val shouldExpand = distanceX >= actionWidth / 4f &&
                    distanceX > abs(event.y - downY) * 1.5f
                // An already-open row that is released without a net rightward move stays open.
                val settleOpen = expanded && distanceX >= 0f
                if (enabledForRow() && (shouldExpand || settleOpen)) {
                    parent?.requestDisallowInterceptTouchEvent(false)
                    dragging = false
                    expanded = true
                    applyReveal(actionWidth)
                } else {
                    close()
                }
            }

            MotionEvent.ACTION_CANCEL -> close()
        }
        return true
    }

    private fun applyReveal(width: Int) {
        // The cast relies on the `FrameLayout.LayoutParams` given to the content in `init`.
        val params = content.layoutParams as LayoutParams
        // The params are reassigned only on a change, which avoids a layout request on every
        // unchanged move.
        if (params.rightMargin != width) {
            params.rightMargin = width
            content.layoutParams = params
        }
        // The tray appears only at full reveal, and is hidden for every partial offset.
        tray.visibility = if (width == actionWidth) VISIBLE else GONE
        // The buttons accept taps only once the row has settled open, never during a drag.
        more.isEnabled = expanded && !dragging
        trash.isEnabled = more.isEnabled
    }

    private fun invoke(action: () -> Unit, requiresExpanded: Boolean = false) =
        if (enabledForRow() && (!requiresExpanded || expanded && !dragging)) {
            close()
            action()
            true
        } else {
            false
        }

    private fun close() {
        // The parent's disallow flag is released only if this row set it, which happens only while
        // dragging.
        if (dragging) {
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        dragging = false
        expanded = false
        applyReveal(0)
        scope.clear(this)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Losing window focus, for example to a dialog, collapses an open row.
        if (!hasWindowFocus) {
            close()
        }
    }

    override fun onDetachedFromWindow() {
        close()
        super.onDetachedFromWindow()
    }

    /**
     * Builds one tray button: a 44 dp tinted circle with a ripple over a caption. Only the
     * focusable container carries the label for accessibility, so it is not announced twice.
     */
    private fun action(label: Int, icon: Int, color: Int) = LinearLayout(context).apply {
        val accessibilityLabel = context.getString(label)
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        minimumHeight = dp(48)
        isFocusable = true
        contentDescription = accessibilityLabel
        addView(
            ImageView(context).apply {
                setImageResource(icon)
                setPadding(dp(10), dp(10), dp(10), dp(10))
                background = RippleDrawable(
                    ColorStateList.valueOf(0x44ffffff),
                    GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(color)
                    },
                    null
                )
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(dp(44), dp(44))
        )
        addView(
            TextView(context).apply {
                text = accessibilityLabel
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(Color.rgb(51, 56, 63))
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(5)
            }
        )
    }

    /**
     * Converts dp to px and rounds, for example 128 dp at density 2.0 gives 256 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
}
