/*
 * Deletes home cards one at a time or in batches, and applies finished cloud batch results for
 * recordings to local state. A single delete captures the current account as an epoch token, then
 * runs submittedCardDeletion on the deletion coordinator's scope and reports the result through
 * reportCardDeletion on the activity's lifecycle scope. A batch delete checks the expected epoch,
 * prepares any device-source selection, and calls deleteOneSilently for each card in turn while
 * the account stays the same. It then adds offline-scheduling notices, wakes the coordinator and
 * posts one refresh. All paths rely on the account epoch gate, the coordinator's repository and
 * CardCacheReadRevision to stop work once the account changes.
 */
package com.bravavio.aiows.android.common.utils

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.filesync.CardDeviceDeletionSelection
import com.bravavio.aiows.android.box.filesync.DeviceDeletionAccount
import com.bravavio.aiows.android.box.filesync.DeviceDeletionChange
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPhase
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.CardCacheReadRevision
import com.bravavio.aiows.android.common.network.bean.CloudBatchItem
import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.multiselect.HomeDeletePermits
import com.bravavio.aiows.android.trans.view.detail.analysis.AnalysisTemplateStore
import com.bravavio.aiows.android.upload.AudioUploadManager
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import retrofit2.HttpException

/**
 * 删除 Card 的公共流程（首页单删 / 多选批量删共用同一套规则）。
 */
object CardDeletionHelper {
    /**
     * Applies the cloud state of a finished recording batch item to the local cache and the
     * device-deletion state, as long as [epoch] still matches the current account.
     */
    suspend fun applyFreshCloudState(
        context: Context,
        operation: CloudBatchOperation,
        item: CloudBatchItem,
        epoch: AccountEpochToken,
    ) {
        // Unfinished operations and non-recording entities leave all state untouched.
        if (!operation.finished || operation.entityType != "recording") return
        val cardId = item.itemId
        // Only these three states go on; any other value, including null, returns before the gate
        // is consulted.
        when (item.currentState) {
            "active",
            "trashed",
            "absent",
            -> Unit
            else -> return
        }
        val gate = AccountEpochGates.get(context)
        // Two checks must both pass: the gate must accept the token, and the coordinator's current
        // account must match the token's generation and fingerprint.
        if (!gate.isTokenValid(epoch)) return
        val coordinator = FileSyncCoordinator.getInstance(context).deletionCoordinator
        val account = coordinator.currentAccount() ?: return
        if (
            account.generation != epoch.generation ||
            account.ownerFingerprint != epoch.ownerFingerprint
        ) {
            return
        }
        // The read revision is advanced before the permit check, so it moves even when
        // HomeDeletePermits refuses the state change.
        CardCacheReadRevision.advance(cardId)
        val mayApplyCardState =
            HomeDeletePermits.mayApplyCardState(context, cardId)
        // A refused permit skips only the device-deletion bookkeeping; the local cache cleanup
        // below still runs.
        if (mayApplyCardState) {
            coordinator.rememberCardSources(listOf(cardId), account)
            // Sources are remembered first, and then the token is checked again, so an account
            // switch between the two steps stops the state write.
            if (!gate.isTokenValid(epoch)) return
            // A trashed result that is not Applied makes check throw IllegalStateException out of
            // this function; absent and active both count as a successful card operation.
            when (item.currentState) {
                "trashed" ->
                    check(coordinator.repository.cardTrashResult(cardId, true, account) is DeviceDeletionChange.Applied)
                "absent",
                "active",
                ->
                    coordinator.cardOperationSucceeded(cardId, account)
                else -> return
            }
        }
        // For an active card the deleting marker is set, the card data is cleared, and the marker
        // is cleared again. If the token goes invalid midway, the marker stays set. The early
        // return also skips the upload cancel and wakeUp below.
        if (item.currentState == "active") {
            withContext(Dispatchers.IO) {
                if (!gate.isTokenValid(epoch)) return@withContext
                val appContext = context.applicationContext
                DirectoryDataImporter(appContext).markDeletingChecked(cardId)
                if (!gate.isTokenValid(epoch)) return@withContext
                // The callback re-checks the token with check, so it throws rather than removing
                // the snapshot for a different account.
                EventCleanup.clearCardData(appContext, cardId) {
                    check(gate.isTokenValid(epoch))
                    FileCache.removeCardSnapshot(appContext, cardId)
                    CardCacheReadRevision.advance(cardId)
                }
                if (!gate.isTokenValid(epoch)) return@withContext
                DirectoryDataImporter(appContext).clearDeletingMarkerChecked(cardId)
                EventBusUtils.post(AppEvent.RefreshCardEvent)
            }
            return
        }
        // Trashed and absent items drop their cached snapshot on IO and advance the revision once
        // more.
        withContext(Dispatchers.IO) {
            if (!gate.isTokenValid(epoch)) return@withContext
            FileCache.removeCardSnapshot(context.applicationContext, cardId)
            CardCacheReadRevision.advance(cardId)
        }
        if (gate.isTokenValid(epoch)) {
            AudioUploadManager.getInstance(context).cancelUploadForCard(cardId)
        }
        // Full trashed-data cleanup runs only for a succeeded purge that left the card absent;
        // other trashed or absent items stop after the snapshot removal and upload cancel.
        if (
            item.currentState == "absent" &&
            operation.action == "purge" &&
            item.status == "succeeded"
        ) {
            withContext(Dispatchers.IO) {
                if (!gate.isTokenValid(epoch)) return@withContext
                val appContext = context.applicationContext
                SampleCards.markDeleted(cardId)
                DirectoryDataImporter(appContext).markDeletingChecked(cardId)
                EventCleanup.clearTrashedCardData(appContext, cardId) {
                    check(gate.isTokenValid(epoch))
                    FileCache.removeCardSnapshot(appContext, cardId)
                    CardCacheReadRevision.advance(cardId)
                }
                // If the account changed during cleanup, the deleting marker is left set and no
                // refresh is posted.
                if (gate.isTokenValid(epoch)) {
                    DirectoryDataImporter(appContext).clearDeletingMarkerChecked(cardId)
                    EventBusUtils.post(AppEvent.RefreshCardEvent)
                }
            }
        }
        // Reached for trashed and absent items even when the epoch went invalid during the steps
        // above.
        coordinator.wakeUp()
    }

    /** Per-card outcome of [deleteCards]; batch callers aggregate these. */
    data class BatchItemResult(
        val cardId: String,
        val reason: String?,
        val movedToTrash: Boolean = reason == null,
        /** The outcome of the request is unknown; never combined with [movedToTrash]. */
        val unconfirmed: Boolean = false,
        val failureCode: CardDeletionFailureCode? = null,
    ) {
        /**
         * The invariants are that movedToTrash and unconfirmed never hold together, and that a
         * failureCode only appears when neither holds. Because movedToTrash defaults to reason ==
         * null, passing a failureCode with a null reason fails the second require unless
         * movedToTrash = false is given too.
         */
        init {
            require(!movedToTrash || !unconfirmed)
            require(failureCode == null || (!movedToTrash && !unconfirmed))
        }
    }

    /**
     * @param activity 宿主 Activity（用于协程作用域 / Toast）
     * @param cardId 待删除的 Card ID
     * @param selection device sources selected for deletion together with the card
     * @param quietSuccess skip the completion toast
     * @param onFailure 删除失败回调
     * @param onUnconfirmed called when the delete outcome is unknown; defaults to [onFailure]
     * @param onSuccess 删除成功回调
     */
    fun deleteCard(
        activity: AppCompatActivity,
        cardId: String,
        selection: CardDeviceDeletionSelection? = null,
        quietSuccess: Boolean = false,
        onFailure: () -> Unit = {},
        onUnconfirmed: () -> Unit = onFailure,
        onSuccess: () -> Unit,
    ) {
        val appContext = activity.applicationContext
        val coordinator = FileSyncCoordinator.getInstance(appContext).deletionCoordinator
        // With no current account nothing is submitted: a failure toast is shown and onFailure
        // runs at once.
        val account = coordinator.currentAccount() ?: run {
            ToastHelper.showMessage(activity, R.string.home_card_delete_failed)
            onFailure()
            return
        }
        // The epoch is taken once from the account at call time, so the submission stays tied to
        // that account.
        val requestEpoch = AccountEpochToken(account.generation, account.ownerFingerprint)
        // A single holder, starting as an empty set, is passed to both the submission and the
        // report so they share the same rollback task-id set.
        val rollbackOriginalTaskIds = Ref.ObjectRef<Set<String>>().apply { element = emptySet() }
        // Submission runs on the coordinator scope; the activity scope only awaits its outcome.
        val operation = coordinator.scope.async {
            submittedCardDeletion(appContext, cardId, selection, requestEpoch, rollbackOriginalTaskIds)
        }
        // Cancelling the activity scope cancels only this reporting coroutine; the async
        // submission on the coordinator scope keeps running.
        activity.lifecycleScope.launch {
            reportCardDeletion(
                operation,
                coordinator,
                account,
                activity,
                selection,
                rollbackOriginalTaskIds,
                quietSuccess,
                {
                    // Success and failure callbacks are dropped if the account changed by then;
                    // onUnconfirmed is passed on without that guard.
                    if (coordinator.currentAccount() == account) onSuccess()
                },
                onUnconfirmed,
                { if (coordinator.currentAccount() == account) onFailure() },
            )
        }
    }

    /**
     * Returns one result per input card, in input order, and never throws for a single card's
     * failure; cancellation still propagates.
     */
    suspend fun deleteCards(
        context: Context,
        cardIds: List<String>,
        selection: CardDeviceDeletionSelection? = null,
        expectedEpoch: AccountEpochToken? = null,
        reportSchedulingNotice: Boolean = true,
        onPreparedOriginals: (Set<String>) -> Unit = {},
        onProgress: suspend (Int, Int) -> Unit = { _, _ -> },
    ): List<BatchItemResult> {
        val appContext = context.applicationContext
        val coordinator = FileSyncCoordinator.getInstance(appContext).deletionCoordinator
        val account = coordinator.currentAccount()
        // An expected epoch that no longer matches makes every card fail with the generic reason
        // and no failureCode, before any preparation or request.
        if (
            expectedEpoch != null &&
            (
                account == null ||
                    account.generation != expectedEpoch.generation ||
                    account.ownerFingerprint != expectedEpoch.ownerFingerprint
                )
        ) {
            return cardIds.map {
                BatchItemResult(it, appContext.getString(R.string.home_card_delete_failed))
            }
        }
        if (selection != null) {
            val prepared = try {
                // Every card named by the selection must belong to this batch.
                val plannedCardIds = cardIds.toSet()
                // Example: for a batch [a, b] and an intent covering [b, c], c is not planned, so
                // the whole batch fails with the schedule-failed reason.
                val selectionBelongsToBatch = selection.intents.all { intent ->
                    intent.cardIds.all(plannedCardIds::contains)
                }
                if (!selectionBelongsToBatch) {
                    false
                } else {
                    // A null result from preparation counts as failure; otherwise the affected
                    // originals are handed to onPreparedOriginals before any card is deleted.
                    val affectedOriginals = coordinator.prepareWithTaskIds(selection)
                    if (affectedOriginals == null) {
                        false
                    } else {
                        onPreparedOriginals(affectedOriginals.toSet())
                        true
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown; any other exception during preparation just marks the
                // batch as not prepared.
                throw e
            } catch (e: Exception) {
                false
            }
            if (!prepared) {
                return cardIds.map {
                    BatchItemResult(it, appContext.getString(R.string.card_source_schedule_failed))
                }
            }
        }

        val results = mutableListOf<BatchItemResult>()
        // Cards are deleted one after another. ensureActive lets cancellation stop the loop
        // between cards, and onProgress reports (1, 3), (2, 3), (3, 3) for three cards.
        cardIds.forEachIndexed { index, cardId ->
            currentCoroutineContext().ensureActive()
            // After an account change the remaining cards are rejected without being touched.
            if (account != null && coordinator.currentAccount() == account) {
                results.add(deleteOneSilently(appContext, cardId, account))
            } else {
                results.add(
                    BatchItemResult(
                        cardId,
                        appContext.getString(R.string.home_card_delete_failed),
                        failureCode = CardDeletionFailureCode.REJECTED,
                    ),
                )
            }
            onProgress(index + 1, cardIds.size)
        }
        // The offline-scheduling notice is worked out only when a selection was prepared and the
        // account is still the one the batch started with.
        if (selection != null && coordinator.currentAccount() == account) {
            val bleManager = BleDeviceManager.getInstance(appContext)
            // Cards of queued tasks whose target is not the currently connected, ready device.
            val queuedTaskIds = coordinator.repository
                .tasks
                .value
                .asSequence()
                .filter { task ->
                    task.phase == DeviceDeletionPhase.QUEUED &&
                        (
                            !bleManager.isControlLinkReady ||
                                bleManager.getCurrentDevice()?.device?.address.equals(
                                    task.target.deviceMac,
                                    ignoreCase = true,
                                ).not()
                            )
                }
                .flatMap { it.cards.asSequence() }
                .map { it.cardId }
                .toHashSet()
            // Only cards that really moved to trash and belong to such a queued task trigger the
            // notice.
            val movedQueuedOffline =
                results.any { it.movedToTrash && it.cardId in queuedTaskIds }
            if (movedQueuedOffline && reportSchedulingNotice) {
                ToastHelper.showMessage(appContext, R.string.card_source_scheduled_offline)
            }
            // With the toast suppressed, the notice becomes the row's reason, but only for rows
            // with no reason yet, so an activation-pending reason is kept.
            if (movedQueuedOffline && !reportSchedulingNotice) {
                // Without the toast, the affected rows carry the offline-scheduling notice as their reason.
                results.indices.forEach { index ->
                    val current = results[index]
                    if (
                        current.movedToTrash &&
                        current.cardId in queuedTaskIds &&
                        current.reason == null
                    ) {
                        results[index] = current.copy(
                            reason = appContext.getString(R.string.card_source_scheduled_offline),
                        )
                    }
                }
            }
        }
        // The coordinator is woken whatever the outcome, even after an account change.
        coordinator.wakeUp()

        // Refresh only while still on the same account and when something was moved to trash.
        if (coordinator.currentAccount() == account && results.any { it.movedToTrash }) {
            EventBusUtils.post(AppEvent.RefreshCardEvent)
        }
        return results
    }

    /**
     * Silent per-card delete shared by the batch loop; does **not** post [AppEvent.RefreshCardEvent]
     * (the caller posts once at the end).
     */
    private suspend fun deleteOneSilently(
        appContext: Context,
        cardId: String,
        account: DeviceDeletionAccount,
    ): BatchItemResult {
        val coordinator = FileSyncCoordinator.getInstance(appContext).deletionCoordinator
        // requestReachedAcceptance records that the server answered with an explicit rejection.
        // terminalIntentAccepted records that the trash was accepted, after which any later
        // failure still reports movedToTrash.
        var requestReachedAcceptance = false
        var terminalIntentAccepted = false
        return try {
            // The first lambda remembers the card for the account as the preparation step; a
            // failure there surfaces as PreparationFailed, which the catch below tells apart from
            // request failures.
            val response = CardDeletionResultPolicy.requestAfterPreparation(
                { coordinator.rememberCard(cardId, account) },
                { deleteCardResponse(cardId, account) },
            )
            // An account change throws here into the outer catch, which turns it into a failure
            // result for this card.
            check(coordinator.currentAccount() == account) { "account changed during card delete" }
            // A success = false response is recorded as not trashed and reported as REJECTED.
            if (!response.success) {
                requestReachedAcceptance = true
                coordinator.repository.cardTrashResult(cardId, false, account)
                return BatchItemResult(
                    cardId,
                    appContext.getString(R.string.home_card_delete_failed),
                    failureCode = CardDeletionFailureCode.REJECTED,
                )
            }
            CardCacheReadRevision.advance(cardId)
            terminalIntentAccepted = true
            // If the trash state cannot be recorded as Applied, the delete still counts as moved
            // to trash, and the activation-pending reason is attached instead of null.
            val activationPending = try {
                check(coordinator.repository.cardTrashResult(cardId, true, account) is DeviceDeletionChange.Applied)
                false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                true
            }
            // From here on an account change throws into the catch with terminalIntentAccepted
            // already set, giving movedToTrash true and the activation-pending reason.
            check(coordinator.currentAccount() == account) { "account changed before local card cleanup" }
            AnalysisTemplateStore.retireSampleCard(
                appContext,
                cardId,
                AccountEpochToken(account.generation, account.ownerFingerprint),
            )
            val gate = AccountEpochGates.get(appContext)
            val epoch = AccountEpochToken(account.generation, account.ownerFingerprint)
            // commitIfCurrent runs markDeleted only while the epoch is current; a false result
            // makes check throw.
            check(gate.commitIfCurrent(epoch) { SampleCards.markDeleted(cardId) }) {
                "account changed before sample visibility commit"
            }
            // Failures in local cleanup are swallowed, so the card is still reported as moved to
            // trash.
            try {
                withContext(Dispatchers.IO) {
                    discardCardLocally(coordinator, account, appContext, cardId)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed local cleanup does not change the outcome of the delete.
            }
            if (coordinator.currentAccount() == account) {
                AudioUploadManager.getInstance(appContext).cancelUploadForCard(cardId)
            }
            BatchItemResult(
                cardId,
                if (activationPending) appContext.getString(R.string.card_source_activation_pending) else null,
                movedToTrash = true,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On a 409 the card is recorded as not trashed; a failure to record that is flagged.
            if (
                e is HttpException &&
                e.code() == HttpURLConnection.HTTP_CONFLICT &&
                coordinator.currentAccount() == account
            ) {
                try {
                    coordinator.repository.cardTrashResult(cardId, false, account)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (persistError: Exception) {
                    coordinator.persistenceFailed.value = true
                }
            }
            // The outcome is unknown only before acceptance, for non-preparation errors, and when
            // the policy says so given the HTTP code (null for non-HTTP errors) and whether the
            // server answered.
            val unconfirmed = !terminalIntentAccepted &&
                e !is CardDeletionResultPolicy.PreparationFailed &&
                CardDeletionResultPolicy.unconfirmedAfterRequest(
                    (e as? HttpException)?.code(),
                    requestReachedAcceptance,
                )
            // An unknown outcome uses the cloud batch summary string, formatted with the trash
            // action and recordings labels and fixed counts.
            val reason = if (unconfirmed) {
                appContext.getString(
                    R.string.cloud_batch_result,
                    appContext.getString(R.string.cloud_batch_action_trash),
                    appContext.getString(R.string.cloud_batch_recordings),
                    1, 0, 0, 0, 1,
                )
            } else {
                // Reasons are checked in order: accepted gives activation pending, preparation
                // failure gives schedule failed, 409 gives in progress, and anything else gives
                // the generic failure.
                appContext.getString(
                    when {
                        terminalIntentAccepted -> R.string.card_source_activation_pending
                        e is CardDeletionResultPolicy.PreparationFailed -> R.string.card_source_schedule_failed
                        e is HttpException && e.code() == HttpURLConnection.HTTP_CONFLICT ->
                            R.string.card_delete_in_progress
                        else -> R.string.home_card_delete_failed
                    },
                )
            }
            BatchItemResult(
                cardId,
                reason,
                movedToTrash = terminalIntentAccepted,
                unconfirmed = unconfirmed,
                failureCode = when {
                    unconfirmed || terminalIntentAccepted -> null
                    e is CardDeletionResultPolicy.PreparationFailed -> CardDeletionFailureCode.PREPARATION
                    e is HttpException && e.code() == HttpURLConnection.HTTP_CONFLICT -> CardDeletionFailureCode.IN_PROGRESS
                    else -> CardDeletionFailureCode.REJECTED
                },
            )
        }
    }
}
