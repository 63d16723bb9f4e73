/*
 * Keeps per-account receipts for finished long-recording reviews in private SharedPreferences,
 * stored as a JSON array of batches under the owner fingerprint. Lifecycle writes (begin, attempt,
 * accepted, finish, close, displayed) go through update, which reads, transforms, compacts and
 * commits while holding the object lock inside AccountEpochGates.commitIfCurrent. The list changes
 * themselves mostly come from LongRecordingCompletionPolicy. refresh polls the server for
 * attempted candidates that still lack a raw transcript id, cross-checks task, card and transcript
 * against the local review ledger, then records the result. The readers filter receipts against
 * that ledger and return empty or null once the token is no longer valid.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object LongRecordingCompletions {
  private const val PrefsName = "long_recording_completions_v1"
  private val gson = Gson()
  /**
   * Serializes refresh calls, so two polls never walk the same waiting candidates at the same
   * time.
   */
  private val polling = Mutex()

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)

  /**
   * Locks on the object, the same monitor update takes, so a read never sees half of a
   * read-modify-write.
   */
  @Synchronized
  internal fun read(context: Context, owner: String): List<LongRecordingCompletionBatch> {
    // A missing key means no receipts yet. A malformed value makes Gson throw, and callers see
    // that exception.
    val raw = prefs(context).getString(owner, null) ?: return emptyList()
    return gson.fromJson(raw, Array<LongRecordingCompletionBatch>::class.java).toList()
  }

  internal fun update(
    context: Context,
    epoch: AccountEpochToken,
    transform: (List<LongRecordingCompletionBatch>) -> List<LongRecordingCompletionBatch>,
  ) {
    // commitIfCurrent receives the write as a lambda. A false result, meaning the token is stale,
    // is reported to the caller as an IOException rather than ignored.
    if (
      !AccountEpochGates.get(context).commitIfCurrent(epoch) {
        synchronized(this) {
          // Compaction runs after every transform, so the stored list is always in compacted form.
          val next = LongRecordingCompletionPolicy.compact(transform(read(context, epoch.ownerFingerprint)))
          // commit() is synchronous and returns false on failure, which is turned into an
          // IOException so the caller knows the receipt was not saved.
          if (!prefs(context).edit().putString(epoch.ownerFingerprint, gson.toJson(next)).commit()) {
            throw IOException("Completion receipt could not be saved")
          }
        }
      }
    ) throw IOException("Completion account changed")
  }

  @Synchronized
  fun clearOwner(context: Context, owner: String) {
    // Bypasses the epoch gate. A failed commit throws IllegalStateException through check.
    check(prefs(context).edit().remove(owner).commit())
  }

  fun begin(
    context: Context,
    epoch: AccountEpochToken,
    entries: List<LongRecordingReviewEntry>,
    origins: Map<String, LongRecordingReviewOrigin>,
  ) {
    // Rejects the whole call with IllegalArgumentException before anything is written if any entry
    // belongs to a different owner.
    require(entries.all { it.owner == epoch.ownerFingerprint })
    // Each begin call creates a new batch id. When origins has no value for an entry, its origin
    // falls back to one built only from the entry's recording source.
    update(context, epoch) { current ->
      LongRecordingCompletionPolicy.begin(
        current,
        UUID.randomUUID().toString(),
        entries.map { entry ->
          LongRecordingCompletionCandidate(
            entry.key,
            entry.lifecycle,
            entry.cardId,
            entry.objectKey,
            entry.taskId,
            entry.title,
            entry.durationSeconds,
            origins[entry.key] ?: LongRecordingReviewOrigin(entry.recordingSource),
            deviceFileKeys = entry.deviceFileKeys,
          )
        },
      )
    }
  }

  fun attempt(context: Context, epoch: AccountEpochToken, entry: LongRecordingReviewEntry) {
    update(context, epoch) { current ->
      LongRecordingCompletionPolicy.attempt(current, entry.key, entry.lifecycle)
    }
  }

  /**
   * Marks the candidate with the same key and lifecycle as accepted and refreshes its card id,
   * duration and device keys. Every other candidate is left as it was.
   */
  fun accepted(context: Context, epoch: AccountEpochToken, entry: LongRecordingReviewEntry) {
    update(context, epoch) { current ->
      current.map { batch ->
        batch.copy(
          entries = batch.entries.map { candidate ->
            if (candidate.key == entry.key && candidate.lifecycle == entry.lifecycle) {
              candidate.copy(
                cardId = entry.cardId,
                durationSeconds = entry.durationSeconds,
                accepted = true,
                deviceFileKeys = entry.deviceFileKeys,
              )
            } else {
              candidate
            }
          },
        )
      }
    }
  }

  /**
   * Candidates are selected by (key, lifecycle) pairs, so a newer lifecycle of the same key is
   * treated as a separate candidate.
   */
  fun finish(context: Context, epoch: AccountEpochToken, selected: List<LongRecordingReviewEntry>) {
    update(context, epoch) { current ->
      LongRecordingCompletionPolicy.finish(current, selected.map { it.key to it.lifecycle }.toSet())
    }
  }

  /**
   * Returns the entries that no stored receipt with a raw id covers yet. Entries owned by another
   * account pass through unchanged.
   */
  fun awaitingPresentation(
    context: Context,
    entries: List<LongRecordingReviewEntry>,
  ): List<LongRecordingReviewEntry> {
    val owner = LongRecordingReviews.owner(context) ?: return emptyList()
    // Receipts that cannot be read count as none, so every entry of this owner stays awaiting.
    val receipts = runCatching {
      read(context, owner.ownerFingerprint).flatMap { it.entries }.filter { it.rawId != null }
    }.getOrDefault(emptyList())
    return entries
      .filter { entry ->
        entry.owner != owner.ownerFingerprint ||
          receipts.none { receipt ->
            receipt.key == entry.key &&
              receipt.lifecycle == entry.lifecycle &&
              receipt.cardId == entry.cardId &&
              if (entry.objectKey != null) {
                receipt.objectKey == entry.objectKey
              } else {
                receipt.objectKey == null &&
                  entry.deviceFileKeys.isNotEmpty() &&
                  receipt.deviceFileKeys == entry.deviceFileKeys
              }
          }
      }
      .takeIf { AccountEpochGates.get(context).isTokenValid(owner) }
      .orEmpty()
  }

  fun resultCardId(
    context: Context,
    epoch: AccountEpochToken,
    entry: LongRecordingReviewEntry,
  ): String? {
    if (!AccountEpochGates.get(context).isTokenValid(epoch)) return null
    // Only a live ledger entry (not discarded or restored) whose object key and device keys
    // exactly match the given entry qualifies.
    val current = LongRecordingReviews.ledger(context).entries(epoch.ownerFingerprint).firstOrNull { item ->
      item.key == entry.key &&
        item.lifecycle == entry.lifecycle &&
        !item.discarded &&
        !item.restored &&
        item.objectKey == entry.objectKey &&
        item.deviceFileKeys == entry.deviceFileKeys
    } ?: return null
    // The receipt must carry a raw id and the same card id. Object keys are compared only when the
    // ledger entry has one.
    val receipt = read(context, epoch.ownerFingerprint)
      .flatMap { it.entries }
      .firstOrNull { item ->
        item.key == current.key &&
          item.lifecycle == current.lifecycle &&
          item.rawId != null &&
          item.cardId == current.cardId &&
          (current.objectKey == null || current.objectKey == item.objectKey)
      }
    // The token is checked again, so an account change during the reads returns null.
    return receipt?.cardId?.takeIf { AccountEpochGates.get(context).isTokenValid(epoch) }
  }

  fun visible(
    context: Context,
    epoch: AccountEpochToken,
    scope: LongRecordingReviewScope,
  ): List<LongRecordingCompletionBatch> =
    if (AccountEpochGates.get(context).isTokenValid(epoch)) {
      // Receipt candidates without a live ledger entry are dropped. Batches stay in the list even
      // if they end up empty, and policy decides what is shown.
      val ledger = LongRecordingReviews.ledger(context).entries(epoch.ownerFingerprint)
        .filter { !it.discarded && !it.restored }
      val entries = read(context, epoch.ownerFingerprint).map { batch ->
        batch.copy(
          entries = batch.entries.filter { candidate ->
            ledger.any { it.key == candidate.key && it.lifecycle == candidate.lifecycle }
          },
        )
      }
      LongRecordingCompletionPolicy.visible(entries, scope)
    } else {
    emptyList()
  }

  fun close(
    context: Context,
    epoch: AccountEpochToken,
    ids: Set<String>,
    scope: LongRecordingReviewScope,
  ) {
    update(context, epoch) { current -> LongRecordingCompletionPolicy.close(current, ids, scope) }
  }

  fun displayed(
    context: Context,
    epoch: AccountEpochToken,
    cardId: String,
    rawId: String,
  ) {
    // Candidates whose live ledger entry is completed and approved for this card take the card id
    // before policy records the raw id. The ledger is read inside update, so under the lock.
    update(context, epoch) { current ->
      val ledger = LongRecordingReviews.ledger(context).entries(epoch.ownerFingerprint)
        .filter { entry ->
          entry.cardId == cardId &&
            entry.completed &&
            entry.approved &&
            !entry.discarded &&
            !entry.restored
        }
      val entries = current.map { batch ->
        batch.copy(
          entries = batch.entries.map { candidate ->
            if (ledger.any { it.key == candidate.key && it.lifecycle == candidate.lifecycle }) {
              candidate.copy(cardId = cardId)
            } else {
              candidate
            }
          },
        )
      }
      LongRecordingCompletionPolicy.displayed(entries, cardId, rawId)
    }
  }

  suspend fun refresh(
    context: Context,
    epoch: AccountEpochToken,
  ) {
    polling.withLock {
      withContext(Dispatchers.IO) {
        if (!AccountEpochGates.get(context).isTokenValid(epoch)) return@withContext
        val ledger = LongRecordingReviews.ledger(context).entries(epoch.ownerFingerprint)
        // Waiting means the result was attempted but no raw transcript id has been recorded.
        val waiting = read(context, epoch.ownerFingerprint)
          .flatMap { it.entries }
          .filter { it.attempted && it.rawId == null }
        for (candidate in waiting) {
          try {
            refreshCandidate(context, epoch, ledger, candidate)
          } catch (cancelled: CancellationException) {
            throw cancelled
          } catch (_: Exception) {
            // A failing candidate is skipped; the remaining ones are still polled.
          }
        }
      }
    }
  }

  private suspend fun refreshCandidate(
    context: Context,
    epoch: AccountEpochToken,
    ledger: List<LongRecordingReviewEntry>,
    candidate: LongRecordingCompletionCandidate,
  ) {
    // A candidate whose ledger entry is gone, discarded or restored is not polled.
    val current = ledger.firstOrNull { entry ->
      entry.key == candidate.key &&
        entry.lifecycle == candidate.lifecycle &&
        !entry.discarded &&
        !entry.restored
    } ?: return
    // The ledger's card id wins over the receipt's. A blank id counts as missing.
    val cardId = (current.cardId ?: candidate.cardId)?.takeIf(String::isNotBlank) ?: return
    if (candidate.cardId != null && cardId != candidate.cardId) return
    if (candidate.objectKey != null && current.objectKey != candidate.objectKey) return
    if (candidate.taskId != null && current.taskId != candidate.taskId) return
    // Without a task id, object key or device keys there is nothing to verify the server data
    // against.
    if (current.taskId == null && current.objectKey == null && current.deviceFileKeys.isEmpty()) return

    // With a task id, the server task must echo the same task and card, and object key when known,
    // and must be "completed". An unsuccessful response ends the poll for this candidate quietly.
    current.taskId?.let { taskId ->
      val task = ApiClient.apiService.getLongRecordingTask(taskId, epoch).await()
        .takeIf { it.success }?.data ?: return
      if (
        task.taskId != taskId ||
        task.cardId != cardId ||
        task.status != "completed" ||
        (current.objectKey != null && task.objectKey != current.objectKey)
      ) return
    }

    val response = ApiClient.apiService.getCard(cardId, epoch).await()
      .takeIf { it.success } ?: return
    val card = response.data ?: return
    // The card must belong to the same owner fingerprint as the token.
    if (
      card.card_id != cardId ||
      AccountEpochGates.fingerprintFor(card.user_id) != epoch.ownerFingerprint
    ) return
    // Without a task id, the card's own meetingTaskStatus must be 2 instead.
    if (current.taskId == null && card.payload.temp?.meetingTaskStatus != 2) return
    if (card.payload.temp?.transcriptionReview?.state == "awaiting_review") return
    val expectedObject = current.objectKey
    if (expectedObject != null && card.payload.info.audioRef?.objectKey != expectedObject) return
    // Every local device key must be persisted on the card. Local [a, b] against link a and
    // segments [b, c] gives [a, b, c], which contains both.
    if (current.objectKey == null && current.deviceFileKeys.isNotEmpty()) {
      val persisted = listOfNotNull(card.payload.links?.deviceFileKey) +
        (card.payload.info.audioManifest?.segments ?: emptyList()).mapNotNull { it.deviceFileKey }
      if (!persisted.containsAll(current.deviceFileKeys)) return
    }
    val rawId = card.payload.links?.rawTranscriptId?.takeIf(String::isNotBlank) ?: return
    val transcript = ApiClient.apiService.getRawTranscripts(rawId, epoch).await()
      .takeIf { it.success == true }?.data ?: return
    // Null transcript fields are tolerated, but set fields must match. A transcript with no
    // segments also fails, because all() on an empty list is true.
    if (
      transcript.rawTranscriptId != rawId ||
      transcript.resultingCardId?.let { it != cardId } == true ||
      transcript.userId?.let { AccountEpochGates.fingerprintFor(it) != epoch.ownerFingerprint } == true ||
      expectedObject != null && transcript.audioRef?.objectKey?.let { it != expectedObject } == true ||
      transcript.segments.orEmpty().all { it.content.isNullOrBlank() }
    ) return
    val deviceKeys = listOfNotNull(card.payload.links?.deviceFileKey) +
      (card.payload.info.audioManifest?.segments ?: emptyList()).mapNotNull { it.deviceFileKey }
    // Meeting time is dropped when its time quality is "unknown" or "unconfirmed".
    val origin = LongRecordingReviewOrigin(
      card.recordingSource ?: current.recordingSource,
      LongRecordingReviewPresentation.deviceMac(deviceKeys),
      card.payload.info.meetingTime?.takeUnless {
        card.payload.info.recordingContext?.timeQuality in setOf("unknown", "unconfirmed")
      },
      card.payload.info.resolvedRecordingMode,
    )
    update(context, epoch) { batches ->
      LongRecordingCompletionPolicy.ready(
        batches,
        candidate.key,
        candidate.lifecycle,
        cardId,
        current.taskId,
        rawId,
        origin,
        current.objectKey,
      )
    }
  }
}
