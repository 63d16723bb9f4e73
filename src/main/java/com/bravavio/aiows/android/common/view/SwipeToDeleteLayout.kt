package com.bravavio.aiows.android.common.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

/**
 * The container wearing the swipe gesture. It owns the physics (intercept, track, spring back,
 * flying-off dismiss), while background & icon are painted by [SwipeDeleteBackground] on the
 * same canvas. [SwipeToDeleteRow] creates and wires one per row.
 * Holds no todo-specific data: the delete action is the [onSwiped] callback.
 */
@SuppressLint("ViewConstructor")
internal class SwipeToDeleteLayout(
    context: Context,
    private val row: View,
    private val canSwipe: () -> Boolean,
    private val onSwiped: () -> Unit,
) : FrameLayout(context) {

    private val config = ViewConfiguration.get(context)
    private val touchSlop = config.scaledTouchSlop
    /**
     * Fling threshold is four times the platform minimum, so only a deliberate flick counts; a
     * slow release is judged by distance alone.
     */
    private val minFling = config.scaledMinimumFlingVelocity * 4f

    /**
     * Corner radius is given in dp and converted to pixels with the screen density.
     */
    private val swipeBackground = SwipeDeleteBackground(context, CORNER_PX * resources.displayMetrics.density)

    // True while the row is past the dismiss threshold.
    private var armed = false
    private var velocity: VelocityTracker? = null
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /**
     * Once set, the layout swallows every further touch until it is removed, so a second gesture
     * cannot restart a row already flying off.
     */
    private var finished = false

    init {
        // A FrameLayout skips drawing by default; dispatchDraw must run so the delete background
        // gets painted behind the row.
        setWillNotDraw(false)
        clipChildren = true
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // After dismiss starts, intercepting routes all events to onTouchEvent, which consumes
        // them without acting.
        if (finished) return true
        // Not swipeable right now: let the row handle touches untouched.
        if (!dragging && !canSwipe()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                dragging = false
                track(event, reset = true)
            }
            MotionEvent.ACTION_MOVE -> {
                track(event)
                val dx = event.x - downX
                // Only a clearly horizontal pull takes over, so vertical scrolling stays smooth.
                if (abs(dx) > touchSlop && abs(dx) > abs(event.y - downY) * 1.5f) {
                    startDrag(event.x)
                    return true
                }
            }
            // Gesture ended without a drag: release the tracker so it does not leak into the next
            // gesture.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> recycleVelocity()
        }
        // Never consume here: clicks and long clicks on the row keep working untouched.
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (finished) return true
        if (!dragging) {
            // Not swipeable: fall back to normal FrameLayout handling, so the row keeps its click
            // behavior.
            if (!canSwipe()) return super.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    track(event, reset = true)
                    // Claim the down so later moves arrive here and a drag can still start.
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Event reached us without an interception; take over once the pull is horizontal.
                    track(event)
                    val dx = event.x - downX
                    if (abs(dx) > touchSlop && abs(dx) > abs(event.y - downY) * 1.5f) {
                        startDrag(event.x)
                    } else {
                        // Below the slop, keep consuming moves and wait; the drag branch below
                        // only runs once startDrag has fired.
                        return true
                    }
                }
                else -> {
                    recycleVelocity()
                    return super.onTouchEvent(event)
                }
            }
        }
        track(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                row.translationX = event.x - downX
                updateArmed()
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                val tx = row.translationX
                // A fast fling in the drag direction dismisses even below the distance threshold.
                val fling = velocity?.let {
                    it.computeCurrentVelocity(1000)
                    it.xVelocity
                } ?: 0f
                // Fling dismisses only if it points the same way as the offset (product positive)
                // and the row is already past 15% of the width.
                val flinged = abs(fling) > minFling && fling * tx > 0 && abs(tx) > width * 0.15f
                endDrag()
                // With width 400 the distance threshold is 140 px; the sign of tx picks the
                // fly-off side, and zero counts as rightward.
                if (abs(tx) >= width * SwipeToDeleteRow.DISMISS_FRACTION || flinged) {
                    dismiss(if (tx >= 0) 1 else -1)
                } else {
                    settleBack()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                endDrag()
                settleBack()
            }
        }
        return true
    }

    private fun startDrag(x: Float) {
        dragging = true
        parent?.requestDisallowInterceptTouchEvent(true)
        // Finger-following means the row must be stationary: drop a leftover pressed state, the
        // pending long-press timer must not fire mid-pull, and a running animation must not
        // fight the manual translation.
        row.isPressed = false
        row.cancelLongPress()
        row.animate().cancel()
        // Rebase downX so translation continues from the current offset instead of jumping to the
        // raw finger delta.
        downX = x - row.translationX
    }

    private fun endDrag() {
        dragging = false
        // Give interception back to ancestors so vertical scrolling works again after the drag.
        parent?.requestDisallowInterceptTouchEvent(false)
        recycleVelocity()
    }

    /**
     * Updates [armed] when the row crosses the dismiss threshold in either direction, with an
     * optional haptic tick. [haptic] is false on the settle path.
     */
    private fun updateArmed(haptic: Boolean = true) {
        val now = abs(row.translationX) >= width * SwipeToDeleteRow.DISMISS_FRACTION
        if (now != armed) {
            armed = now
            if (haptic) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
    }

    private fun settleBack() {
        row.animate()
            .translationX(0f)
            .setDuration(SETTLE_MS)
            .setInterpolator(DecelerateInterpolator())
            .setUpdateListener {
                // Keeps the background's armed look in step while the row slides back, without
                // ticking.
                updateArmed(haptic = false)
                invalidate()
            }
            .start()
    }

    /**
     * Flies the row off the edge, then collapses the layout and calls [onSwiped].
     * Also used directly by the accessibility action.
     */
    fun dismiss(direction: Int) {
        if (finished) return
        finished = true
        // Forces the armed look for the fly-off, even when triggered from accessibility below the
        // threshold.
        armed = true
        // Clamped to at least 1 px so an unmeasured layout still moves and the end listener fires.
        val distance = (if (direction < 0) -1 else 1) * width.toFloat().coerceAtLeast(1f)
        row.animate()
            .translationX(distance)
            .setDuration(SETTLE_MS)
            .setInterpolator(DecelerateInterpolator())
            .setUpdateListener { invalidate() }
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Clear listeners on the shared ViewPropertyAnimator so later row animations
                    // do not call collapse again.
                    row.animate().setListener(null).setUpdateListener(null)
                    collapse()
                }
            })
            .start()
    }

    private fun collapse() {
        val startHeight = height
        val lp = layoutParams
        // Margins shrink along with the height only when the params support them, so the gap
        // closes fully.
        val margins = lp as? ViewGroup.MarginLayoutParams
        val startTop = margins?.topMargin ?: 0
        val startBottom = margins?.bottomMargin ?: 0
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration = COLLAPSE_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val fraction = it.animatedValue as Float
                lp.height = (startHeight * fraction).toInt()
                margins?.topMargin = (startTop * fraction).toInt()
                margins?.bottomMargin = (startBottom * fraction).toInt()
                // Reassigning the params triggers a new layout pass on every frame.
                layoutParams = lp
            }
            addListener(object : AnimatorListenerAdapter() {
                // onSwiped runs only after height reaches zero, so the owner removes a row that is
                // already invisible.
                override fun onAnimationEnd(animation: Animator) = onSwiped()
            })
            start()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Background is painted first; the children are drawn on top of it.
        swipeBackground.draw(canvas, 0f, 0f, width.toFloat(), height.toFloat(), row.translationX, armed)
        super.dispatchDraw(canvas)
    }

    /** Feeds [event] to the velocity tracker, creating it lazily; [reset] starts a fresh one. */
    private fun track(event: MotionEvent, reset: Boolean = false) {
        // A reset drops the previous tracker so velocity from an older gesture is not mixed in.
        if (reset) recycleVelocity()
        (velocity ?: VelocityTracker.obtain().also { velocity = it }).addMovement(event)
    }

    private fun recycleVelocity() {
        velocity?.recycle()
        velocity = null
    }

    companion object {
        private const val CORNER_PX = 12f
        private const val SETTLE_MS = 180L
        private const val COLLAPSE_MS = 200L
    }
}
