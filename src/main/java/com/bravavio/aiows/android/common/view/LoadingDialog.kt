/*
 * The constructor builds the dialog from its layout. The companion's show both creates and
 * displays it, and returns it so the caller can keep the reference and dismiss it later.
 */
package com.bravavio.aiows.android.common.view

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import com.bravavio.aiows.android.databinding.DialogLoadingBinding

/** A modal spinner with a message; the user cannot cancel it, the caller dismisses it. */
class LoadingDialog private constructor(activity: Activity, message: String) : Dialog(activity) {

    init {
        val binding = DialogLoadingBinding.inflate(LayoutInflater.from(activity))
        binding.loadingText.text = message
        setContentView(binding.root)
        // A transparent window background leaves only the layout's own drawn shape visible around
        // the spinner.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    companion object {
        fun show(activity: Activity, message: String): LoadingDialog =
            LoadingDialog(activity, message).also { it.show() }
    }
}
