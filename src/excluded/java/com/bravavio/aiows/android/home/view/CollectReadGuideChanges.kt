/*
 * Collects read-guide change emissions into a collector bound to this fragment.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.home.data.AccountReadGuideSync

internal suspend fun HomeFragment.collectReadGuideChanges(
    accountReadGuideSync: AccountReadGuideSync
) {
    // Suspends for as long as the changes flow keeps running.
    accountReadGuideSync.changes.collect(HomeFragmentChangeCollector(this))
}
