/*
 * Saves the voice web search choice through the setup and records it on the activity, then always
 * clears the job and progress.
 */
package com.bravavio.aiows.android.box.device.cellular

import com.bravavio.aiows.android.box.device.prodemo.ProOnboardingSetup
import java.util.concurrent.CancellationException

private suspend fun CellularUploadOptInActivity.confirmAndContinue(
    setup: ProOnboardingSetup,
    enabled: Boolean,
) = try {
    setup.saveVoiceWebSearch(enabled)
    savedVoiceSearch = enabled
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    // A failed save leaves no stored choice and marks the failure.
    logSetupFailure(error)
    savedVoiceSearch = null
    voiceSearchSaveFailed = true
} finally {
    voiceSearchJob = null
    setProgress(null)
}.also {
    // After a failure savedVoiceSearch is null, so setup continues only after a successful save.
    if (savedVoiceSearch == enabled) {
        continueSetup()
    }
}
