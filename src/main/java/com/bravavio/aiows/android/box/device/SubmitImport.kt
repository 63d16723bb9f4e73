/*
 * Waits for an import admission result and publishes it as a finished submission state. Any
 * failure other than cancellation becomes a rejection, so a failed await still ends in a finished
 * state.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log
import com.bravavio.aiows.android.box.filesync.DeviceImportStartResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred

internal class SubmitImport {
    suspend fun DeviceFileManagerViewModel.awaitImportSubmission(
        admission: Deferred<DeviceImportStartResult>
    ) {
        val result = try {
            admission.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("DeviceFileManagerVM", "manual admission observation failed", e)
            DeviceImportStartResult.Rejected("manual admission failed")
        }
        _importSubmission.value = DeviceFileManagerViewModel.ImportSubmissionState.Finished(result)
    }
}
