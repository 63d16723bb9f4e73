/*
 * Forgets the given headset by delegating straight to the dialog's forget.
 */
package com.bravavio.aiows.android.box.device.prodemo

suspend fun confirmForget(dialog: ProHeadsetDialog, headset: ProHeadset) {
    dialog.forget(headset)
}
