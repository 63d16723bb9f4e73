package com.bravavio.aiows.android.common.network

import com.bravavio.aiows.android.common.network.bean.TrashedCardBean
import kotlinx.coroutines.rx3.await

/**
 * Trash listing calls in the status/data shape the trash screen reads: status 200 for a successful
 * answer, otherwise the error's HTTP status (500 when it names none). HTTP and network errors are
 * thrown to the caller.
 */
object RequestCenter {
    data class Result<T>(val status: Int, val data: T?)

    data class TrashedCardsPage(
        val cardModelsList: List<TrashedCardBean>,
        val total: Int,
        val nextCursor: String?,
    )

    data class TrashedCardsPageData(val page: TrashedCardsPage?)

    data class TrashedCardsCountData(val count: Int)

    /** One page of trashed recordings; an empty [cursor] asks for the first page. */
    suspend fun getTrashedCardsPage(cursor: String): Result<TrashedCardsPageData> {
        val resp = ApiClient.apiService.getTrashedCards(cursor = cursor.ifEmpty { null }).await()
        if (!resp.success) return Result(resp.error?.http_status ?: 500, null)
        val next = resp.nextCursor?.takeIf { resp.hasMore }
        return Result(200, TrashedCardsPageData(TrashedCardsPage(resp.data, resp.total, next)))
    }

    /** How many recordings are in the trash, from the listing's total. */
    suspend fun getTrashedCardsCount(): Result<TrashedCardsCountData> {
        val resp = ApiClient.apiService.getTrashedCards(limit = 1).await()
        if (!resp.success) return Result(resp.error?.http_status ?: 500, null)
        return Result(200, TrashedCardsCountData(resp.total))
    }
}
