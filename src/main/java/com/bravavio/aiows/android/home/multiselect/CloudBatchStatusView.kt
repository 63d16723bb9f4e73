/*
 * Compact status card for a batch operation. It inflates its own layout into a vertical
 * LinearLayout and exposes the child views as fields for callers to fill and wire. All lookups
 * happen once in init, so every field is set before any caller can reach it.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bravavio.aiows.android.R

class CloudBatchStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    val summary: View
    val icon: ImageView
    val iconWrap: View
    val title: TextView
    val viewAction: TextView
    val message: TextView
    val dismiss: View
    val history: TextView

    init {
        orientation = VERTICAL
        inflate(context, R.layout.view_cloud_batch_status, this)
        summary = findViewById(R.id.cloud_batch_summary)
        icon = findViewById(R.id.cloud_batch_icon)
        iconWrap = findViewById(R.id.cloud_batch_icon_wrap)
        title = findViewById(R.id.cloud_batch_compact_title)
        viewAction = findViewById(R.id.cloud_batch_view)
        message = findViewById(R.id.cloud_batch_message)
        dismiss = findViewById(R.id.cloud_batch_dismiss)
        history = findViewById(R.id.cloud_batch_history)
        // Above a 1.3 font scale, the summary row is stacked vertically. The information block
        // takes full width, and the actions wrap their content and align to the end, replacing the
        // layout params from the inflated layout.
        if (resources.configuration.fontScale > 1.3f) {
            (summary as LinearLayout).orientation = LinearLayout.VERTICAL
            findViewById<View>(R.id.cloud_batch_information).layoutParams =
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            findViewById<View>(R.id.cloud_batch_actions).layoutParams =
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.END
                }
        }
    }
}
