/*
 * Hands the finished batch result, with its operation id, epoch token and generation, to the
 * weakly held controller's presentLocalBatchResult; nothing happens once that controller is gone.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.auth.AccountEpochToken
import java.lang.ref.WeakReference
import java.util.UUID

internal fun HomeMultiSelectController.deleteSelectedLocalResultPresenter(
    ui: WeakReference<HomeMultiSelectController>,
    operation: UUID,
    result: HomeLocalRecordingBatchResult,
    epoch: AccountEpochToken,
    generation: Int,
) {
    ui.get()?.presentLocalBatchResult(
        operation = operation,
        result = result,
        epoch = epoch,
        generation = generation,
    )
}
