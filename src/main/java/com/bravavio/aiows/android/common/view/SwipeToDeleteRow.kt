package com.bravavio.aiows.android.common.view

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.bravavio.aiows.android.R

/**
 * Swipe to delete: the row follows the thumb, a delete background is revealed on the exposed
 * side, and lifting past [DISMISS_FRACTION] of the row width (or flinging) flies the row off and
 * then collapses the gap. The row is only reported as deleted once it is fully gone.
 *
 * An accessibility action offers the same delete without the gesture.
 */
object SwipeToDeleteRow {

    /** Fraction of the row width past which a release dismisses the row. */
    const val DISMISS_FRACTION = 0.35f

    /**
     * Wraps [row] and returns the wrapper view to add to the list container.
     * The wrapper takes over the row's layout params (or full-width LinearLayout params if it
     * has none); the row itself gets full-width MATCH/WRAP params inside the wrapper.
     *
     * @param canSwipe reports whether this row is currently swipeable. Consulted at gesture
     *   start and in the accessibility action.
     * @param onSwiped fired once, after fly-off + collapse.
     */
    fun wrap(row: View, canSwipe: () -> Boolean = { true }, onSwiped: () -> Unit): View {
        val context = row.context

        val wrapper = SwipeToDeleteLayout(context, row, canSwipe, onSwiped)
        // Reuses the row's params so the wrapper takes the row's former place in the list
        // container.
        wrapper.layoutParams = row.layoutParams
            ?: LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        row.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        )
        wrapper.addView(row)

        // Same path as the swipe, behind the same canSwipe gate.
        val deleteLabel = context.getString(R.string.todo_review_delete)
        // Gives screen-reader users the same delete without a swipe.
        ViewCompat.addAccessibilityAction(row, deleteLabel) { _, _ ->
            if (canSwipe()) wrapper.dismiss(direction = 1)
            // The returned value reports to accessibility whether the action was performed.
            canSwipe()
        }
        return wrapper
    }
}
