/*
 * Calls the supplied onSaved callback from a suspend function, passing no result value.
 */
package com.bravavio.aiows.android.box.device

internal class SaveDeviceClockResultNotifier(
    private val onSaved: () -> Unit
) {
    suspend fun notifySaved() {
        onSaved()
    }
}
