/*
 * Wraps the four recording sync batch endpoints for one account epoch and turns each Rx Single
 * response into an Mr20SyncBatchRemote. Every endpoint goes through call. call asks the token
 * provider first, awaits the request, and maps HTTP and other errors to Failure codes. list maps
 * its envelope inline, while get, create and finish share batch. A 401 leads to one more loop turn
 * with forceRefresh set, so the provider is asked again before the request is rebuilt.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiService
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchCreateRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchFinishRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchSummary
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.CancellationException
import kotlinx.coroutines.rx3.await
import retrofit2.HttpException

/**
 * The recording sync batch endpoints, called for one account epoch. A call is made only while
 * [token] still has an access token for [account]; a 401 is retried once with a refreshed token.
 */
internal class Mr20SyncBatchApi(
    private val api: ApiService,
    private val account: AccountEpochToken,
    private val token: suspend (AccountEpochToken, Boolean) -> String?,
) : Mr20SyncBatchTransport {
    /**
     * Success carries only the batches list of data. An unsuccessful envelope, or one with null
     * data, becomes a Failure with the error's http_status and code; both are null when error is
     * absent.
     */
    override suspend fun list(): Mr20SyncBatchRemote<List<RecordingSyncBatchSummary>> =
        call { api.listRecordingSyncBatches(account).map { response ->
            if (response.success && response.data != null) {
                Mr20SyncBatchRemote.Success(response.data.batches)
            } else {
                Mr20SyncBatchRemote.Failure(response.error?.http_status, response.error?.code)
            }
        } }

    override suspend fun get(batchId: String): Mr20SyncBatchRemote<RecordingSyncBatch> =
        call { api.getRecordingSyncBatch(batchId, account).map(::batch) }

    override suspend fun create(
        request: RecordingSyncBatchCreateRequest
    ): Mr20SyncBatchRemote<RecordingSyncBatch> =
        call { api.createRecordingSyncBatch(request, account).map(::batch) }

    override suspend fun finish(
        batchId: String,
        request: RecordingSyncBatchFinishRequest
    ): Mr20SyncBatchRemote<RecordingSyncBatch> =
        call { api.finishRecordingSyncBatch(batchId, request, account).map(::batch) }

    /**
     * Shared envelope mapping for get, create and finish. It follows the same rule as list, but
     * Success carries the whole data object.
     */
    private fun batch(
        response: com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchResponse
    ): Mr20SyncBatchRemote<RecordingSyncBatch> =
        if (response.success && response.data != null) {
            Mr20SyncBatchRemote.Success(response.data)
        } else {
            Mr20SyncBatchRemote.Failure(response.error?.http_status, response.error?.code)
        }

    /**
     * request is a factory rather than a Single, so each loop turn builds a fresh Single after the
     * token check. Example: the first attempt gets a 401, so forceRefresh becomes true and the
     * loop repeats; a second 401 then returns Failure(401, business code).
     */
    private suspend fun <T> call(
        request: () -> Single<Mr20SyncBatchRemote<T>>
    ): Mr20SyncBatchRemote<T> {
        var forceRefresh = false
        while (true) {
            // Without a token the account has changed: nothing is sent for it.
            token(account, forceRefresh) ?: return Mr20SyncBatchRemote.Failure(null, "account_changed")
            try {
                return request().await()
            } catch (error: CancellationException) {
                throw error
            } catch (error: HttpException) {
                if (error.code() == 401 && !forceRefresh) {
                    forceRefresh = true
                    continue
                }
                // Any other HTTP code, and a second 401, keeps the status and whatever business
                // code HttpErrors.peekBusinessCode reads from the error.
                return Mr20SyncBatchRemote.Failure(error.code(), HttpErrors.peekBusinessCode(error))
            } catch (error: Exception) {
                // Every other exception collapses to code "network" with no status.
                return Mr20SyncBatchRemote.Failure(null, "network")
            }
        }
    }
}
