/*
 * Helps the user when the device rejects a binding key. One function opens the support web page
 * under the help-feedback title, and the other builds and shows a dialog whose primary action
 * calls it.
 */
package com.bravavio.aiows.android.box.device

import android.app.Activity
import android.content.Context

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.feedback.FailureFeedback
import com.bravavio.aiows.android.common.web.WebPageActivity

internal fun openDevicePairingSupport(context: Context) {
    WebPageActivity.start(
        context,
        "https://vendor.example/support",
        context.getString(R.string.my_help_feedback),
    )
}

/**
 * Returns the dialog after show(). The secondary cancel action has no handler of its own.
 */
internal fun showDeviceBindingRejected(context: Context): FigDialog =
    FigDialog.Builder(context)
        .setTitle(context.getString(R.string.device_binding_key_rejected_title))
        .setMessage(context.getString(R.string.device_binding_key_rejected))
        .apply {
            // FailureFeedback.entry needs an Activity, so a plain Context gets the dialog without
            // the feedback entry.
            if (context is Activity) {
                setCustomContent(
                    FailureFeedback.entry(
                        activity = context,
                        key = "binding-rejected",
                        page = "device-connect",
                        operation = "connect",
                        stage = "verification",
                        errorCode = "verification_rejected",
                    ),
                )
            }
        }
        .setPrimaryAction(context.getString(R.string.pairing_contact_support)) {
            openDevicePairingSupport(context)
        }
        .setSecondaryAction(context.getString(R.string.cancel))
        .show()
