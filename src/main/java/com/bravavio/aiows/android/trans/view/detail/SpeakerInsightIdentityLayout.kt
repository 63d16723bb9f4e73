/*
 * Rearranges a speaker insight row's identity block based on whether the badge and chevron are
 * visible and on the font scale. It reads their visibility, so it must run after they are set, as
 * buildRow does. A visible badge at a large font scale stacks the name above the status area at
 * full width. Otherwise the name shares one line with the status area.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.dpToPx

internal object SpeakerInsightIdentityLayout {

    fun bind(root: View) {
        val badge = root.findViewById<View>(R.id.speakerInsightAiBadge)
        val badgeVisible = badge.visibility == View.VISIBLE
        val chevronVisible = root.findViewById<View>(R.id.speakerInsightChevron).visibility ==
            View.VISIBLE
        // For example, a font scale of 1.3 with a visible badge gives the compact vertical layout,
        // while 1.2, or no badge, keeps it horizontal.
        val compact = badgeVisible && root.resources.configuration.fontScale >= 1.3f
        val identity = root.findViewById<LinearLayout>(R.id.speakerInsightIdentity)
        identity.orientation =
            if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        identity.layoutParams = identity.layoutParams.apply {
            width = if (compact) {
                ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        val name = root.findViewById<View>(R.id.speakerInsightName)
        name.layoutParams = (name.layoutParams as LinearLayout.LayoutParams).apply {
            // A width of 0 with weight 1 makes the name fill whatever space the status area
            // leaves.
            width = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else 0
            weight = if (compact) 0f else 1f
        }
        root.findViewById<View>(R.id.speakerInsightStatus).apply {
            // The status area is hidden only when both the badge and the chevron are hidden.
            visibility = if (badgeVisible || chevronVisible) View.VISIBLE else View.GONE
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                // An 8dp start gap separates a visible badge from the name only in the horizontal
                // layout. The compact layout uses a 4dp top gap instead.
                marginStart = if (compact || !badgeVisible) 0 else 8.dpToPx(root.context)
                topMargin = if (compact) 4.dpToPx(root.context) else 0
            }
        }
    }
}
