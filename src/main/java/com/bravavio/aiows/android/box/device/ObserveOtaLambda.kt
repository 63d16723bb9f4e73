/*
 * Suspends while collecting controller.state and hands each emitted state to an
 * ObserveOtaCollector bound to the same activity and component.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.ota.OtaController

private class ObserveOtaLambda(
    private val controller: OtaController,
    private val activity: FirmwareUpgradeActivity,
    private val component: String,
) {
    suspend operator fun invoke() {
        controller.state.collect(ObserveOtaCollector(activity, controller, component))
    }
}
