/*
 * Fetches device file status as a suspending call. It uses the reimport endpoint when v2 is set
 * and falls back to the device endpoint only on a 404.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiService
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.rx3.await
import retrofit2.HttpException

/** Reads file status, using the v2 endpoint when asked, with 404-only legacy fallback. */
internal object ReimportStatusRead {

    suspend fun read(
        api: ApiService,
        request: DeviceFileStatusRequest,
        epoch: AccountEpochToken?,
        v2: Boolean
    ): DeviceFileStatusResponse = try {
        val response = if (v2) {
            api.reimportFileStatus(request, epoch)
        } else {
            api.deviceFileStatus(request, epoch)
        }
        // subscribeOn runs the Rx request on the IO scheduler, and await suspends until it emits
        // or fails.
        response.subscribeOn(Schedulers.io()).await()
    } catch (error: HttpException) {
        // Errors from the legacy path and non-404 v2 errors are rethrown to the caller unchanged.
        if (!v2 || error.code() != 404) throw error
        api.deviceFileStatus(request, epoch).subscribeOn(Schedulers.io()).await()
    }
}
