package com.bravavio.aiows.android.home.view

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.filter.HomePendingUploads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the import times of the given card tasks via
 * [com.bravavio.aiows.android.home.filter.HomePendingUploads.withImportTimes], scoped to the
 * account's owner fingerprint.
 */
internal suspend fun HomeFragment.loadTimedSource(
    appContext: Context?,
    source: List<HomeCardTask>,
    account: AccountEpochGate.Snapshot,
): List<HomeCardTask> = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher; a null appContext throws NullPointerException here, so callers
    // must pass a context while the fragment is attached.
    HomePendingUploads.withImportTimes(appContext!!, source, account.ownerFingerprint)
}
