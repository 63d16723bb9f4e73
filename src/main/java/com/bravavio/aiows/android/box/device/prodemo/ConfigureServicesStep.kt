/*
 * Runs a suspend step that applies the fixed profile list, then calls confirmIdle on the same
 * control.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class ConfigureServicesStep(private val profiles: List<ProServerProfilesControl.Profile>,) : suspend (ProAgentControl) -> Unit {
    override suspend fun invoke(control: ProAgentControl) {
        control.configureServices(profiles)
        // Runs only after configureServices returns.
        control.confirmIdle()
    }
}
