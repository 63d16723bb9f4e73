/*
 * Passes each OTA UI state from the controller's flow to the activity's renderOtaState, together
 * with the controller and component it belongs to.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.ota.OtaController
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveOtaCollector(
    private val activity: FirmwareUpgradeActivity,
    private val controller: OtaController,
    private val component: String,
) : FlowCollector<OtaController.UiState> {
    override suspend fun emit(value: OtaController.UiState) {
        activity.renderOtaState(controller, component, value)
    }
}
