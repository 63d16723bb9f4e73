/*
 * Shows a help bottom sheet whose done button dismisses it. View creation inflates the layout and
 * keeps the root's padding clear of the system bars, recomputing it from the insets and the root's
 * screen position; onStart then expands the dialog.
 */
package com.bravavio.aiows.android.fignote.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.databinding.SheetNotesHelpBinding

class NotesHelpSheet : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = SheetNotesHelpBinding.inflate(inflater, container, false)
        binding.notesHelpDone.setOnClickListener { dismiss() }

        // Pad the root by the system-bar insets it overlaps, on top of its XML paddings.
        val scroll = binding.root
        // Captured once, so each insets pass adds to the XML padding instead of stacking on the
        // previous result.
        val baseTop = scroll.paddingTop
        val baseBottom = scroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val loc = IntArray(2).also { view.getLocationOnScreen(it) }
            // Only the part of the top bar the view sits under counts: a bar top of 60 with the
            // view at y=40 gives 20, and a view at y=100 gives 0.
            val topInset = (bars.top - loc[1]).coerceAtLeast(0)
            view.setPadding(
                view.paddingLeft,
                baseTop + topInset,
                view.paddingRight,
                baseBottom + bars.bottom
            )
            insets
        }
        // Re-apply insets on every layout change so the padding follows the on-screen position.
        scroll.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            ViewCompat.requestApplyInsets(view)
        }
        // Asks for a first insets pass so the padding is set before any layout change triggers
        // one.
        ViewCompat.requestApplyInsets(scroll)
        return scroll
    }

    // Open fully expanded.
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.state =
            BottomSheetBehavior.STATE_EXPANDED
    }
}
