/*
 * Exposes the dialog's refresh both as a plain function and as an extension; JvmName keeps their
 * otherwise identical JVM signatures apart.
 */
package com.bravavio.aiows.android.box.device.prodemo

suspend fun refreshDialog(dialog: ProHeadsetDialog) {
    dialog.refresh()
}

@JvmName("refreshDialogExtension")
suspend fun ProHeadsetDialog.refreshDialog() {
    refresh()
}
