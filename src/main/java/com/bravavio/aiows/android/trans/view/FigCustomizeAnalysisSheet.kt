/*
 * A bottom sheet that collects a title and a custom prompt, then passes them with a save flag to
 * onGenerate, which the caller must set before the view is created. Both text fields share one
 * watcher that sets the Generate button enabled only when both trimmed inputs are non-empty. The
 * save row toggles the check's selected state, which is read when Generate is tapped.
 */
package com.bravavio.aiows.android.trans.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.BottomSheetScroll
import com.bravavio.aiows.android.databinding.SheetFigCustomizeAnalysisBinding

class FigCustomizeAnalysisSheet : BottomSheetDialogFragment() {

    private var _binding: SheetFigCustomizeAnalysisBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so use it only while the view
     * exists.
     */
    private val binding get() = _binding!!

    var onBack: (() -> Unit)? = null

    /**
     * Receives the trimmed title, the trimmed prompt and whether the save check was selected.
     */
    var onGenerate: ((String, String, Boolean) -> Unit)? = null

    override fun getTheme(): Int = R.style.Theme_AIOws_BottomSheet

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SheetFigCustomizeAnalysisBinding.inflate(inflater, container, false)
        return BottomSheetScroll.wrap(binding.root)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        BottomSheetScroll.expand(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no generate callback nothing could use the input, so the sheet closes at once.
        if (onGenerate == null) {
            dismissAllowingStateLoss()
            return
        }
        binding.customizeBack.setOnClickListener {
            onBack?.invoke()
            dismiss()
        }
        binding.customizeSaveRow.setOnClickListener {
            binding.customizeSaveCheck.isSelected = !binding.customizeSaveCheck.isSelected
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                refreshGenerateEnabled()
            }
        }
        binding.customizeTitleInput.addTextChangedListener(watcher)
        binding.customizeCustomInput.addTextChangedListener(watcher)
        binding.customizeGenerateBtn.setOnClickListener {
            val title = binding.customizeTitleInput.text?.toString()?.trim().orEmpty()
            val prompt = binding.customizeCustomInput.text?.toString()?.trim().orEmpty()
            // The button's enabled state is only refreshed after an edit, so the inputs are
            // checked again here; for example "  " trims to empty and returns without calling
            // back.
            if (title.isEmpty() || prompt.isEmpty()) return@setOnClickListener
            onGenerate?.invoke(title, prompt, binding.customizeSaveCheck.isSelected)
            dismiss()
        }
    }

    private fun refreshGenerateEnabled() {
        val t = binding.customizeTitleInput.text?.toString()?.trim().orEmpty()
        val p = binding.customizeCustomInput.text?.toString()?.trim().orEmpty()
        binding.customizeGenerateBtn.isEnabled = t.isNotEmpty() && p.isNotEmpty()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the binding holds no views after the view is destroyed.
        _binding = null
    }
}
