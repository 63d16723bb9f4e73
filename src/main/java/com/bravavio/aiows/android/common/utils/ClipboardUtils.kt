/*
 * Copies text to the system clipboard with an optional toast, plus a Context extension that copies
 * without one.
 */
package com.bravavio.aiows.android.common.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtils {
    /** Puts [text] on the clipboard as plain text and, when given, shows [toastMessage]. */
    fun copyTextToClipboard(context: Context, text: CharSequence, toastMessage: String? = null) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is always "text", and the new clip replaces whatever was copied before.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
        if (toastMessage != null) ToastHelper.showMessage(context, toastMessage)
    }
}

fun Context.copyTextToClipboard(text: CharSequence) {
    ClipboardUtils.copyTextToClipboard(this, text)
}
