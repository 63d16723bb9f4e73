/*
 * Switches to the main dispatcher, then hands one progress update (done of total) to the progress
 * presenter, so presentation runs on the main thread whichever thread calls this.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.auth.AccountEpochToken
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeMultiSelectController.deleteSelectedLocalProgress(
    ui: WeakReference<HomeMultiSelectController>,
    operation: UUID,
    epoch: AccountEpochToken,
    done: Int,
    total: Int,
) {
    withContext(Dispatchers.Main) {
        deleteSelectedLocalProgressPresenter(ui, operation, epoch, done, total)
    }
}
