/*
 * Exposes ProVoiceActivity.valid() as a no-argument Boolean function object.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class ProVoiceValidReference(private val receiver: ProVoiceActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        return receiver.valid()
    }
}
