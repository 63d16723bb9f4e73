/*
 * Shows a bottom sheet that explains speaker editing, and expects the host to set onEditSpeakers
 * before it is shown. The action button closes the sheet and then runs that callback. The close
 * button only closes it. A sheet that reaches onViewCreated without a callback dismisses itself
 * and wires no buttons.
 */
package com.bravavio.aiows.android.trans.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.databinding.BottomsheetFigSpeakerEditExplainerBinding

/** 修改说话人前的说明面板 */
class SpeakerEditExplainerSheet : BottomSheetDialogFragment() {
  private var _binding: BottomsheetFigSpeakerEditExplainerBinding? = null
  private val binding: BottomsheetFigSpeakerEditExplainerBinding
    get() = checkNotNull(_binding)

  var onEditSpeakers: (() -> Unit)? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    _binding =
      BottomsheetFigSpeakerEditExplainerBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // A plain var like this is not saved anywhere, so a sheet rebuilt by the framework has no
    // callback and closes at once.
    if (onEditSpeakers == null) {
      dismissAllowingStateLoss()
      return
    }
    binding.figSpeakerEditExplainerClose.setOnClickListener { dismiss() }
    binding.figSpeakerEditExplainerAction.setOnClickListener {
      dismiss()
      onEditSpeakers?.invoke()
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Dropping the binding here makes any later access through binding throw until the next
    // onCreateView.
    _binding = null
  }
}
