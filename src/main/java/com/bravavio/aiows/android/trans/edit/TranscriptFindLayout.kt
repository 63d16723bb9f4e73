/*
 * Stacks the transcript search footer vertically when font scale exceeds 1.3 or screen width is
 * under 360dp, and otherwise lays it out in a row; configure needs both views already present
 * under root.
 */
package com.bravavio.aiows.android.trans.edit

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bravavio.aiows.android.R

object TranscriptFindLayout {
    fun configure(root: View) {
        val configuration = root.resources.configuration
        // Example: fontScale of exactly 1.3 at 400dp keeps a row, since the font test is strictly
        // greater.
        val stack = configuration.fontScale > 1.3f || configuration.screenWidthDp < 360
        root.findViewById<LinearLayout>(R.id.transcriptSearchFooter).orientation =
            if (stack) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        root.findViewById<LinearLayout>(R.id.transcriptSearchNavigation).layoutParams =
            LinearLayout.LayoutParams(
                if (stack) ViewGroup.LayoutParams.MATCH_PARENT else 0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                if (stack) 0f else 1f
            )
    }
}
