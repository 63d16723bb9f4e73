/*
 * Runs a suspend step whose only action is calling confirmIdle on the control.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class RedeliverIfEnabledStep : suspend (ProAgentControl) -> Unit {
    override suspend fun invoke(control: ProAgentControl) = control.confirmIdle()
}
