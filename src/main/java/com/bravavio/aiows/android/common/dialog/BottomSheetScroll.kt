/*
 * Helpers for bottom sheet content: wrap places a view inside a NestedScrollView that fills the
 * viewport, and expand opens the sheet fully.
 */
package com.bravavio.aiows.android.common.dialog

import android.app.Dialog
import android.view.View
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

internal object BottomSheetScroll {

    fun wrap(content: View): View =
        NestedScrollView(content.context).apply {
            isFillViewport = true
            addView(content)
        }

    /**
     * A null dialog or one that is not a BottomSheetDialog is ignored.
     */
    fun expand(dialog: Dialog?) {
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // Skipping the collapsed state keeps the sheet from stopping half-open.
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
