/*
 * Runs a suspend step that returns the ordinary setup obtained from control.ordinaryDefaults().
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class ConfirmOrdinaryDefaultsStep : suspend (ProAgentControl) -> ProOrdinarySetup {
    override suspend fun invoke(control: ProAgentControl): ProOrdinarySetup = control.ordinaryDefaults()
}
