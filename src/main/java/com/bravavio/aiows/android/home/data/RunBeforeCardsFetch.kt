/*
 * Makes sure read state is initialized, then uploads pending reads, in that order.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.home.data.AccountReadGuideSync.FetchScope

suspend fun AccountReadGuideSync.runBeforeCardsFetch(request: FetchScope) {
    ensureInitialized(request)
    flush(request)
}
