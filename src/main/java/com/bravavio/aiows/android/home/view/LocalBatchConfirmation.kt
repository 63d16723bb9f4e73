package com.bravavio.aiows.android.home.view

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.service.PendingPhoneCard
import com.bravavio.aiows.android.upload.PhoneUploadDiscard
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sequentially discards [entries] that still belong to [epoch], reporting progress and the
 * final result to [ui] on the main thread.
 *
 * An entry is skipped when the epoch is no longer valid or its owner does not match the epoch's
 * owner; skipped entries do not trigger a progress update. Entries whose discard fails are
 * collected and passed to the final result.
 */
internal suspend fun confirmLocalBatch(
  app: Context,
  entries: List<PendingPhoneCard>,
  epoch: AccountEpochToken,
  ui: WeakReference<HomePendingPhoneRecordings>,
  operation: UUID,
) {
  val coordinator = PhoneUploadDiscard(app)
  val gate = AccountEpochGates.get(app)
  var deleted = 0
  var failed = 0
  var skipped = 0
  val retainedFailures = ArrayList<PendingPhoneCard>()

  for (entry in entries) {
    // Re-checked for every entry, so an epoch that becomes invalid mid-batch stops all remaining
    // discards.
    val matches = gate.isTokenValid(epoch) && entry.owner == epoch.ownerFingerprint
    if (!matches) {
      skipped++
      continue
    }
    val succeeded = try {
      val confirmation = coordinator.preparePending(entry)
      // A confirmation tied to another epoch counts as a failure, and the entry is kept for the
      // result.
      if (confirmation != null && confirmation.epoch == epoch) {
        coordinator.discardPending(confirmation, false)
      } else {
        false
      }
    } catch (throwable: CancellationException) {
      throw throwable
    } catch (throwable: Exception) {
      false
    }
    if (succeeded) {
      deleted++
    } else {
      failed++
      retainedFailures.add(entry)
    }
    // Skips are included in the count. For example, with 3 entries where the first is skipped and
    // the second is deleted, the reported progress is 2 of 3.
    val processed = deleted + failed + skipped
    withContext(Dispatchers.Main) {
      ui.get()?.updateLocalBatchProgress(operation, epoch, processed, entries.size)
    }
  }

  // A refresh is posted only if something was removed and the epoch is still current.
  if (deleted > 0 && gate.isTokenValid(epoch)) {
    EventBusUtils.post(AppEvent.RefreshCardEvent)
  }
  withContext(Dispatchers.Main) {
    ui.get()?.showLocalBatchResult(operation, epoch, deleted, failed, skipped, retainedFailures)
  }
}
