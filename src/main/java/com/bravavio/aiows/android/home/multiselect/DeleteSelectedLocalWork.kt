/*
 * Runs a batch deletion of selected local recordings and reports its outcome.
 * HomeLocalRecordingBatch.execute receives three callbacks: an epoch-validity gate, a progress
 * callback that reaches the UI on the main dispatcher, and a per-item deleter. After the batch,
 * the result is presented on the main thread.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeMultiSelectController.deleteSelectedLocalWork(
    sources: List<HomeLocalRecordingIdentity>,
    epoch: AccountEpochToken,
    app: Context,
    ui: WeakReference<HomeMultiSelectController>,
    operation: UUID,
    generation: Int,
) {
    // requireNotNull throws IllegalArgumentException when the token has no owner fingerprint, so
    // the batch never starts without an owner.
    val ownerFingerprint = requireNotNull(epoch.ownerFingerprint)
    // The gate re-reads AccountEpochGates on every call, so each answer reflects the token's
    // validity at that moment.
    val gate: () -> Boolean =
        { AccountEpochGates.get(app).isTokenValid(epoch) }
    val progress: suspend (Int, Int) -> Unit =
        { done, total -> deleteSelectedLocalProgress(ui, operation, epoch, done, total) }
    val deleter: suspend (HomeLocalRecordingIdentity) -> Boolean =
        { identity -> deleteSelectedLocalDeleter(app, epoch, identity) }
    val result = HomeLocalRecordingBatch.execute(
        sources = sources,
        owner = ownerFingerprint,
        isCurrent = gate,
        progress = progress,
        delete = deleter,
    )
    // Refresh cards only while the epoch that started the deletion is still valid
    if (result.deleted.isNotEmpty() && AccountEpochGates.get(app).isTokenValid(epoch)) {
        EventBusUtils.post(AppEvent.RefreshCardEvent)
    }
    // The result is presented even when nothing was deleted or the epoch is no longer valid;
    // generation is passed through unchanged.
    withContext(Dispatchers.Main) {
        deleteSelectedLocalResultPresenter(ui, operation, result, epoch, generation)
    }
}
