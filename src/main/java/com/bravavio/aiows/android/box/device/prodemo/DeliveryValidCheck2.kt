package com.bravavio.aiows.android.box.device.prodemo

/**
 * Same check as the other validity wrappers: delegates straight to the setup's valid().
 */
internal class DeliveryValidCheck2(private val receiver: ProOnboardingSetup) : () -> Boolean {
    override fun invoke(): Boolean = receiver.valid()
}
