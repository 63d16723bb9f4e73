/*
 * Wraps a row so that a single delete button sits behind it on the leading side. wrap moves the
 * row's layout params onto a LeadingSwipeLayout. It then builds a 72 dp strip parked off-screen to
 * the left, adds the strip under the row, and passes both views to the wrapper through setRow and
 * setActions. Tapping the button animates the row and the strip back to their closed positions and
 * calls onDelete.
 */
package com.bravavio.aiows.android.common.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R

/** Leading swipe wrapper: drag the row right to expose a fixed delete action on the leading side. */
object TodoDeleteSwipe {
    fun wrap(
        row: View,
        onDelete: () -> Unit,
    ): View {
        val context = row.context
        // The same pixel width sets the strip size, its hidden offset and the offset it returns to
        // on click.
        val width = dp(context, 72)
        val wrapper = LeadingSwipeLayout(context, width)
        wrapper.layoutParams = row.layoutParams ?: LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        wrapper.clipChildren = true
        val actions = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START)
            // The strip starts shifted left by its own full width, so it is fully outside the
            // wrapper's clipped bounds.
            translationX = -width.toFloat()
            addView(
                action(
                    context,
                    row,
                    this,
                    width,
                    R.string.todo_review_delete,
                    R.drawable.bg_todo_swipe_delete,
                    R.color.fig_my_logout_text,
                ) { onDelete() },
            )
        }
        // The strip is added before the row, so the row draws on top of it.
        wrapper.addView(actions)
        row.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        )
        wrapper.addView(row)
        wrapper.setRow(row)
        wrapper.setActions(actions)
        return wrapper
    }

    private fun action(
        context: android.content.Context,
        child: View,
        actions: LinearLayout,
        width: Int,
        labelRes: Int,
        backgroundRes: Int,
        textColorRes: Int,
        onClick: () -> Unit,
    ): TextView = TextView(context).apply {
        // The button width is 72 dp, computed separately from the strip width but with the same
        // conversion, so it fills the strip.
        layoutParams = LinearLayout.LayoutParams(dp(context, 72), LinearLayout.LayoutParams.MATCH_PARENT)
        minHeight = dp(context, 56)
        gravity = Gravity.CENTER
        setText(labelRes)
        setTextColor(ContextCompat.getColor(context, textColorRes))
        setBackgroundResource(backgroundRes)
        textSize = 14f
        isClickable = true
        isFocusable = true
        // The close animations are only started here, so onClick runs right away rather than after
        // the 150 ms slide.
        setOnClickListener {
            child.animate().translationX(0f).setDuration(150).start()
            actions.animate().translationX(-width.toFloat()).setDuration(150).start()
            onClick()
        }
    }

    /**
     * The result is truncated to an int. For example, 72 dp at density 2.625 gives 189 px.
     */
    private fun dp(context: android.content.Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
