/*
 * Launches each startup step and each state collector in its own coroutine on the given scope.
 * They run at the same time and stop when that scope is cancelled. Step 2 starts only on a first
 * trial.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the screen's collectors as children of the given scope.
internal fun ProDemoActivity.startFlows(scope: CoroutineScope, target: CellularUploadTarget) {
    scope.launch { runStartupStep1(this@startFlows) }
    if (firstTrial) {
        scope.launch { runStartupStep2(this@startFlows) }
    }
    scope.launch { runStartupStep3(this@startFlows, target) }
    scope.launch { runStartupStep4(this@startFlows) }
    scope.launch {
        model.meetings.state.collect(::renderMeeting)
    }
    scope.launch {
        model.cloud.state.collect(::renderCloud)
    }
    scope.launch {
        // Ingress status and notice carry no cloud data themselves, so each change redraws from
        // the current cloud state value.
        model.ingress.status.collect { renderCloud(model.cloud.state.value) }
    }
    scope.launch {
        model.ingress.notice.collect { renderCloud(model.cloud.state.value) }
    }
}
