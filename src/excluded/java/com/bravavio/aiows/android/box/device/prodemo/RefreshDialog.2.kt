package com.bravavio.aiows.android.box.device.prodemo

/**
 * Thin suspending wrapper so code outside the class can call refresh() from a coroutine.
 */
suspend fun ProHeadsetDialog.refreshDialog() {
    refresh()
}
