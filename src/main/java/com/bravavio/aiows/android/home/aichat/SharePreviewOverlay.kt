package com.bravavio.aiows.android.home.aichat

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import com.bravavio.aiows.android.databinding.ViewSharePreviewCardBinding

/**
 * The preview of the share card shown over the chat while the system chooser is open, so the
 * user still sees what is being shared. [AiShareController] dismisses it once the chooser returns.
 */
class SharePreviewOverlay(private val context: Context) {

    private var dialog: Dialog? = null

    fun show(label: String, title: String, body: String) {
        val binding = ViewSharePreviewCardBinding.inflate(LayoutInflater.from(context))
        binding.sharePreviewLabel.text = label
        binding.sharePreviewHeading.text = title
        binding.sharePreviewBody.text = body
        dialog = Dialog(context).apply {
            setContentView(binding.root)
            setCancelable(true)
            show()
        }
    }

    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
