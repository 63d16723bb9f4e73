/*
 * Bottom sheet that inflates one fixed layout and closes itself from its got-it button; it keeps
 * no state.
 */
package com.bravavio.aiows.android.memory.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.databinding.BottomsheetFigHowPeopleWorksBinding

/**
 * Bottom sheet explaining how the people list works, dismissed by its got-it button.
 */
class HowPeopleWorksSheet : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false; the dialog fragment attaches the returned root itself.
        val binding = BottomsheetFigHowPeopleWorksBinding.inflate(inflater, container, false)
        binding.figHowPeopleWorksGotIt.setOnClickListener { dismiss() }
        return binding.root
    }
}
