package com.bravavio.aiows.android.box.device

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.SheetBindDeviceRequiredBinding

/**
 * Bottom sheet shown when a bound device is required: it offers to scan for a device or to open
 * the buy page, or can be dismissed.
 */
object BindDeviceRequiredSheet {

    private const val TAG = "BindDeviceRequiredSheet"

    private const val BUY_URL = "https://store.example"

    /** Shows the not-bound sheet. */
    fun show(context: Context) {
        val binding = SheetBindDeviceRequiredBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet)
        dialog.setContentView(binding.root)
        binding.bindSheetClose.setOnClickListener { dialog.dismiss() }
        binding.bindSheetPrimary.setOnClickListener {
            // The dialog is dismissed before navigating so it does not stay on top of the started
            // screen.
            dialog.dismiss()
            // Starting an activity from a non-activity context would need FLAG_ACTIVITY_NEW_TASK,
            // so the caller should pass an activity context.
            context.startActivity(Intent(context, DeviceScanActivity::class.java))
        }
        binding.bindSheetSecondary.setOnClickListener {
            dialog.dismiss()
            openBuyPage(context)
        }
        dialog.show()
    }

    private fun openBuyPage(context: Context) {
        try {
            // This path has no browser check, so a missing handler is caught below.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BUY_URL)))
        } catch (e: ActivityNotFoundException) {
            // With no browser the failure is only logged, and the sheet is already dismissed.
            Log.w(TAG, "no browser to open buy page", e)
        }
    }
}
