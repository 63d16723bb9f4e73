/*
 * Exposes ProVoiceActivity.showManusResults() as a no-argument function returning Unit.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class ShowManusResultsReference(private val receiver: ProVoiceActivity) : () -> Unit {
    override fun invoke() {
        receiver.showManusResults()
    }
}
