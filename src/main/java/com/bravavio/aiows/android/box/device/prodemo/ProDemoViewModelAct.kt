/*
 * Runs one action after the earlier work has ended, preparing the trial or clearing it first, then
 * restarts observation if the UI is visible.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlinx.coroutines.Job

internal suspend fun ProDemoViewModel.runAct(previousOperation: Job?, observer: Job?, trialStart: ProDemoWriteGuard?, action: ProDemoAction) {
        // Waiting on both jobs keeps this action from overlapping the previous operation or the
        // observer.
        previousOperation?.join(); observer?.join()
        if (trialStart != null && action == ProDemoAction.START_CELLULAR) {
            if (!prepareTrial(trialStart)) { if (uiVisible) startObserving(); return }
        } else if (action.startsCapture() && mutableTrial.value.phase != ProTrialPhase.RECEIVED) clearTrial()
        perform(action, trialStart)
        if (uiVisible) startObserving()
    }
