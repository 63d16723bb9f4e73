/*
 * Forwards one local-deletion progress update to the weakly held controller; once that controller
 * has been collected, the update is silently dropped.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.auth.AccountEpochToken
import java.lang.ref.WeakReference
import java.util.UUID

internal fun HomeMultiSelectController.deleteSelectedLocalProgressPresenter(
    ui: WeakReference<HomeMultiSelectController>,
    operation: UUID,
    epoch: AccountEpochToken,
    done: Int,
    total: Int,
) {
    ui.get()?.presentLocalBatchProgress(operation, epoch, done, total)
}
