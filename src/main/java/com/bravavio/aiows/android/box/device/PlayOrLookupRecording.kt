/*
 * Opens playback for a device file row. It tries a local recording for the owner first, then the
 * supplied cloud card id, then a cloud lookup if lookupCloud is set, and otherwise shows a
 * missing-recording toast. The suspend calls are followed by a check that the page scope and
 * account are still current before anything is shown. Cancellation is rethrown, and other failures
 * show a permission or network toast only while still current.
 */
package com.bravavio.aiows.android.box.device

import android.widget.Toast

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity

import java.util.concurrent.CancellationException

import retrofit2.HttpException

internal suspend fun DeviceFileManagerActivity.playOrLookupRecording(
    row: DeviceFileRow,
    owner: AccountEpochToken,
    cloudCardId: String?,
    lookupCloud: Boolean,
    openLocal: Boolean
) {
    try {
        val entity = viewModel.localRecordingForPlayback(row.file, owner)
        // A local entity wins, so no cloud id is used or looked up when one exists.
        val cardId = if (entity != null) {
            null
        } else if (cloudCardId != null) {
            cloudCardId
        } else if (lookupCloud) {
            viewModel.refreshCloudReference(row.file, owner)
        } else {
            null
        }
        // The page or account may have changed while loading; show nothing then.
        if (!currentPageScopeMatches() || !RecordingAudioSource.isCurrent(this, owner)) return
        when {
            entity != null -> startActivity(
                AudioPlayV3Activity.newInstanceForReadOnlyLocal(this, entity, owner)
            )

            cardId != null -> startActivity(
                AudioPlayV3Activity.newInstanceForCloudRecording(this, cardId, owner)
            )

            else -> Toast.makeText(
                this,
                if (openLocal) R.string.device_file_phone_missing else R.string.device_file_cloud_lookup_missing,
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into an error toast by the handler
        // below.
        throw cause
    } catch (cause: Exception) {
        if (currentPageScopeMatches() && RecordingAudioSource.isCurrent(this, owner)) {
            // Only HTTP 401 or 403 counts as a permission denial; every other failure, including
            // non-HTTP errors, gets the network message.
            val permissionDenied = cause is HttpException && cause.code() in listOf(401, 403)
            Toast.makeText(
                this,
                if (permissionDenied) R.string.playback_cloud_permission_denied
                else R.string.device_file_cloud_lookup_network,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
