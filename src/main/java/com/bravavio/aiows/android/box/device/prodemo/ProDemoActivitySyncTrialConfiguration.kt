/*
 * Runs the trial configuration sync for a ProDemoActivity against a cellular upload target and
 * shows a toast for success, timeout or failure. The ProOnboardingSetup built from the activity
 * and target goes to the model and is closed in finally, whatever the outcome.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.widget.Toast
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

internal suspend fun ProDemoActivity.syncTrialConfigurationWith(uploadTarget: CellularUploadTarget) {
    val dispatcher = ProOnboardingSetup(this, uploadTarget)
    try {
        model.syncTrialConfiguration(dispatcher)
        Toast.makeText(this, R.string.pro_cellular_synced, Toast.LENGTH_SHORT).show()
    } catch (_: TimeoutCancellationException) {
        Toast.makeText(this, R.string.pro_cellular_timeout, Toast.LENGTH_LONG).show()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        Toast.makeText(this, R.string.pro_cellular_sync_failed, Toast.LENGTH_LONG).show()
    } finally {
        dispatcher.close()
    }
}
