/*
 * Builds a vertical panel with a bold heading, an optional summary line, and a row that puts an
 * indeterminate spinner beside a tappable action label. The panel starts hidden. Callers pass a
 * State to render, which sets every text and works out visibility, enabled state and alpha from
 * the visible, enabled and loading flags. A tap reaches the onView callback only while the action
 * label is shown on screen and enabled, so the callback does not run while the panel is hidden or
 * loading.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.bravavio.aiows.android.R
import kotlin.math.roundToInt

internal class HomeDeleteRecoverySection(
    context: Context,
    onView: () -> Unit,
) : LinearLayout(context) {
    /**
     * Each render applies all of these fields together. enabled defaults to true, so callers pass
     * it only when they want to block the action while the panel is visible and idle.
     */
    data class State(
        val title: String,
        val summary: String,
        val action: String,
        val loading: Boolean,
        val visible: Boolean,
        val enabled: Boolean = true,
    )

    private val titleView = AppCompatTextView(context).apply {
        textSize = 14f
        setTextColor(ContextCompat.getColor(context, R.color.fig_import_title))
        setTypeface(typeface, Typeface.BOLD)
        ViewCompat.setAccessibilityHeading(this, true)
    }

    private val summaryView = AppCompatTextView(context).apply {
        textSize = 13f
        setTextColor(ContextCompat.getColor(context, R.color.fig_import_subtitle))
    }

    /**
     * Hidden from accessibility so screen readers skip the spinner. render shows it only when the
     * panel is visible and loading.
     */
    private val loadingView = ProgressBar(context).apply {
        isIndeterminate = true
        indeterminateTintList =
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_blue))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        visibility = View.GONE
    }

    private val actionView = AppCompatTextView(context).apply {
        tag = "home_delete_recovery_view"
        textSize = 14f
        setTextColor(ContextCompat.getColor(context, R.color.color_blue))
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // Gives the action a touch target of at least 48 by 48 dp, even when its text is short.
        minHeight = dp(48)
        minWidth = dp(48)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        val value = TypedValue()
        // Adds press feedback from the theme's selectableItemBackground when the theme resolves
        // it. Otherwise the label has no background.
        if (context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                value,
                true
            )
        ) {
            setBackgroundResource(value.resourceId)
        }
        isFocusable = true
        setOnClickListener {
            // Rechecks visibility and enabled state at click time, so a tap that arrives after
            // render hid or disabled the action does nothing.
            if (isShown && isEnabled) onView()
        }
    }

    init {
        tag = "home_delete_recovery_section"
        orientation = VERTICAL
        // Stays GONE until render receives a state with visible set to true.
        visibility = View.GONE
        setPadding(dp(12), dp(12), dp(12), dp(8))
        setBackgroundResource(R.drawable.bg_fig_import_bar)
        addView(
            titleView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ),
        )
        addView(
            summaryView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(4) },
        )
        // The spinner has a fixed 24 dp size and an 8 dp gap after it. The action has zero width
        // and weight 1, so it fills the rest of the row.
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    loadingView,
                    LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(8) },
                )
                addView(
                    actionView,
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
                )
            },
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(4) },
        )
    }

    fun render(state: State) {
        titleView.text = state.title
        summaryView.text = state.summary
        // An empty summary is collapsed, so the panel shows no blank summary line.
        summaryView.visibility =
            if (state.summary.isEmpty()) View.GONE else View.VISIBLE
        actionView.text = state.action
        // For example, visible, enabled and loading all true gives a disabled action at alpha 0.5
        // with the spinner shown. The same state with loading false gives an enabled action at
        // alpha 1.
        actionView.isEnabled = state.visible && state.enabled && !state.loading
        actionView.alpha = if (actionView.isEnabled) 1f else 0.5f
        loadingView.visibility =
            if (state.visible && state.loading) View.VISIBLE else View.GONE
        visibility = if (state.visible) View.VISIBLE else View.GONE
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 12 dp at density 2.75
     * gives 33 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).roundToInt()
}
