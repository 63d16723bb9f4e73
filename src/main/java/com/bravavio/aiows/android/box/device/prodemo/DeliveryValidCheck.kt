/*
 * Exposes the setup's valid() result as a no-argument Boolean function object.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class DeliveryValidCheck(private val receiver: ProOnboardingSetup) : () -> Boolean {
    override fun invoke(): Boolean = receiver.valid()
}
