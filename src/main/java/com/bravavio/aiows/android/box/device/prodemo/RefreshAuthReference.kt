/*
 * Exposes ProVoiceActivity.refreshAuth() as a no-argument suspend function object.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class RefreshAuthReference(private val receiver: ProVoiceActivity) : suspend () -> Unit {
    override suspend fun invoke() {
        receiver.refreshAuth()
    }
}
