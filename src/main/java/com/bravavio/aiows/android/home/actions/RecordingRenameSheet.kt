/*
 * Shows a bottom-sheet dialog for renaming a recording, with the text field filled with the
 * current title. Save trims the input, warns when it is empty, and closes the sheet when the name
 * is unchanged. Otherwise it passes the new name to onConfirm together with a finish callback. A
 * local saving flag and setSaving lock the sheet until finish reports the result. On show the
 * sheet opens fully expanded with the keyboard up. An observer dismisses it when the nearest
 * lifecycle-owning context is destroyed, and the dismiss listener removes that observer again.
 */
package com.bravavio.aiows.android.home.actions

import android.content.Context
import android.content.ContextWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.SheetRecordingRenameBinding

/** 历史记录重命名半屏表单 */
object RecordingRenameSheet {

    /**
     * The sheet stays locked in its saving state until onConfirm calls finish. finish(true) closes
     * the sheet, and finish(false) unlocks it so the user can retry.
     */
    fun show(
        context: Context,
        initialTitle: String,
        onConfirm: (name: String, finish: (Boolean) -> Unit) -> Unit,
    ) {
        val binding = SheetRecordingRenameBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet)
        // 提交中禁止关闭/重复触发
        var saving = false

        binding.recordingRenameInput.setText(initialTitle)
        // Puts the cursor after the last character, so a title of "Meeting" gives selection 7.
        binding.recordingRenameInput.setSelection(initialTitle.length)

        binding.recordingRenameClose.setOnClickListener {
            if (!saving) dialog.dismiss()
        }

        binding.recordingRenameSave.setOnClickListener {
            if (saving) return@setOnClickListener
            // Null text becomes an empty string. Input made only of spaces trims to empty and
            // triggers the warning toast.
            val name = binding.recordingRenameInput.text?.toString()?.trim().orEmpty()
            when {
                name.isEmpty() -> ToastHelper.showMessage(
                    context,
                    R.string.recording_rename_empty,
                )
                // The check uses the trimmed initial title, so "Meeting " against "Meeting" counts
                // as unchanged and onConfirm is never called.
                name == initialTitle.trim() -> dialog.dismiss()
                else -> {
                    // The flag is set before onConfirm runs, so a finish that is called
                    // synchronously can still clear it.
                    saving = true
                    setSaving(binding, dialog, true)
                    // If the sheet is already gone when finish arrives, for example after the host
                    // was destroyed, the result is ignored.
                    onConfirm(name) { success ->
                        if (!dialog.isShowing) return@onConfirm
                        if (success) {
                            dialog.dismiss()
                        } else {
                            saving = false
                            // On failure the sheet becomes editable and cancelable again, and the
                            // text the user typed is kept.
                            setSaving(binding, dialog, false)
                        }
                    }
                }
            }
        }

        dialog.setContentView(binding.root)
        // The keyboard opens with the window, and the window resizes so the sheet stays above the
        // keyboard.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )

        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet,
            )
            bottomSheet?.let { sheet ->
                val behavior = BottomSheetBehavior.from(sheet)
                // With skipCollapsed, a downward drag hides the sheet instead of stopping at the
                // peek height.
                behavior.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            binding.recordingRenameInput.requestFocus()
            // Showing the keyboard is posted to run after the focus request. The isShowing check
            // skips it if the sheet closed in the meantime.
            binding.recordingRenameInput.post {
                if (dialog.isShowing) {
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as? InputMethodManager
                    imm?.showSoftInput(
                        binding.recordingRenameInput,
                        InputMethodManager.SHOW_IMPLICIT,
                    )
                }
            }
        }

        // Dismiss the sheet when the nearest lifecycle-owning host context is destroyed.
        val hostLifecycle = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<LifecycleOwner>()
            .firstOrNull()
        // runCatching swallows any exception that dismiss throws while the host is being torn
        // down.
        val closeWithActivity = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                if (dialog.isShowing) {
                    runCatching { dialog.dismiss() }
                }
            }
        }
        hostLifecycle?.lifecycle?.addObserver(closeWithActivity)
        // Removing the observer here means a closed sheet is not kept referenced by the host
        // lifecycle.
        dialog.setOnDismissListener {
            hostLifecycle?.lifecycle?.removeObserver(closeWithActivity)
        }

        dialog.show()
    }

    /**
     * While saving, back presses and outside taps cannot cancel the sheet. The save button is
     * disabled and its label cleared so the progress indicator shows in its place.
     */
    private fun setSaving(binding: SheetRecordingRenameBinding, dialog: BottomSheetDialog, saving: Boolean) {
        dialog.setCancelable(!saving)
        dialog.setCanceledOnTouchOutside(!saving)
        binding.recordingRenameSave.isEnabled = !saving
        binding.recordingRenameSave.text = if (saving) "" else binding.root.context.getString(R.string.recording_rename_save)
        binding.recordingRenameProgress.visibility = if (saving) View.VISIBLE else View.GONE
    }
}
