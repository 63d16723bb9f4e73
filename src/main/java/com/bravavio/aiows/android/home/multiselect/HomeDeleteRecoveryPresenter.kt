/*
 * Drives the dialog flow for reviewing and retrying pending delete-recovery records. show starts a
 * journal scan through load, then opens a chooser list, a details dialog or a plain message. From
 * details the user can refresh receipts, retry (execute) or reconfirm (review, then confirmNew,
 * which creates and runs a child record). Every coroutine takes a token from the shared generation
 * counter and acts only while valid still holds, so any newer request, cancel or onStop silences
 * older work. replace keeps exactly one tracked dialog.
 */
package com.bravavio.aiows.android.home.multiselect

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.CardDeviceDeletionSelection
import com.bravavio.aiows.android.box.filesync.DeviceDeletionAccount
import com.bravavio.aiows.android.box.filesync.DeviceDeletionIntent
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * canPresent gates every dialog; beforeExecute can veto a run, which shows a retry-later message
 * instead; showExecutionResult false skips the details dialog after a run and sends failures to
 * onExecutionFailure instead of a message.
 */
internal class HomeDeleteRecoveryPresenter(
    private val activity: AppCompatActivity,
    private val lifecycleOwner: LifecycleOwner,
    private val canPresent: () -> Boolean,
    private val beforeExecute: (HomeDeleteRecord) -> Boolean = { true },
    private val onUpdated: (HomeDeleteRecord) -> Unit = {},
    private val showExecutionResult: Boolean = true,
    private val onExecutionFailure: (HomeDeleteRecord) -> Unit = {},
) : DefaultLifecycleObserver {
    private val engine = HomeDeleteRecoveryEngine.get(activity)
    // Bumped whenever a newer request or dialog supersedes the current one; stale callbacks compare against it.
    private var generation = 0L
    // The dialog currently owned by this presenter; replace swaps it and cancel handlers clear it.
    private var dialog: FigDialog? = null

    init {
        // Registers in init so onStop below fires for the whole presenter lifetime.
        lifecycleOwner.lifecycle.addObserver(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        // Invalidates every in-flight token, so coroutines finishing after the stop present
        // nothing.
        generation++
        dialog?.dismiss()
        dialog = null
    }

    // preferredRecordId matters only when nothing is pending and every record was readable: with
    // done records A and B and id B, B's details open directly even though B is not pending.
    fun show(preferredRecordId: String? = null) {
        load { context, scan ->
            val pending = scan.records.filter(HomeDeleteRecoveryDisplay::pending).sortedBy(HomeDeleteRecord::createdAtMillis)
            if (pending.isEmpty() && scan.unreadableIds.isEmpty() && scan.records.any { it.id == preferredRecordId }) {
                // The any check guarantees at least one match; single throws if the id appears
                // twice, and load's catch turns that into a read-failed message.
                details(scan.records.single { it.id == preferredRecordId }, context)
                return@load
            }
            if (pending.isEmpty()) {
                // An empty result with unreadable entries is reported as a read failure rather
                // than as "nothing to recover".
                message(context, if (scan.unreadableIds.isEmpty()) R.string.delete_recovery_empty else R.string.delete_recovery_read_failed)
                return@load
            }
            // A lone pending record skips the chooser, but only if no entries were unreadable, so
            // the warning below is never hidden.
            if (pending.size == 1 && scan.unreadableIds.isEmpty()) {
                details(pending.single(), context)
                return@load
            }
            // details bumps generation when an item opens, so after the first pick this token is
            // stale and further taps on the list are ignored.
            val listToken = generation
            val builder = FigDialog.Builder(activity)
                .setTitle(R.string.cloud_pending_retry_title)
                .setSingleChoiceItems(pending.map(::label).toTypedArray(), -1) { which ->
                    if (valid(context, listToken) && dialog?.isShowing == true && which in pending.indices) {
                        details(pending[which], context)
                    }
                }.setSecondaryAction(android.R.string.cancel) {
                    // Cancel abandons any work started from this list by invalidating its token.
                    generation++
                    dialog = null
                }
            if (scan.unreadableIds.isNotEmpty()) {
                // Readable pending records are still listed, with the read-failure text shown
                // above them.
                builder.setMessage(R.string.delete_recovery_read_failed)
            }
            replace(builder.show())
        }
    }

    private fun load(action: (HomeDeleteContext, HomeDeleteJournalScan) -> Unit) {
        // A null capture means there is no usable context; nothing runs and generation is left
        // untouched.
        val context = HomeDeleteContext.capture(activity) ?: return
        val token = ++generation
        lifecycleOwner.lifecycleScope.launch {
            try {
                val scan = engine.list()
                if (valid(context, token)) action(context, scan)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so lifecycle cancellation ends the coroutine instead of
                // showing a read-failure dialog.
                throw e
            } catch (_: Exception) {
                if (valid(context, token)) message(context, R.string.delete_recovery_read_failed)
            }
        }
    }

    private fun details(record: HomeDeleteRecord, context: HomeDeleteContext) {
        // Checks against the current generation, not a saved token, so callers must call this
        // before bumping; records owned by another account are ignored.
        if (!valid(context, generation) || record.owner != context.owner) return
        val token = ++generation
        lifecycleOwner.lifecycleScope.launch {
            val originalTasks = try {
                engine.originalTasks(record.id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Failure to load original tasks degrades to an empty list; the dialog still
                // opens.
                emptyList()
            }
            if (!valid(context, token)) return@launch
            val reconfirm = HomeDeleteRecoveryDisplay.originalsNeedNewConfirmation(record, context.token.generation, originalTasks)
            val builder = FigDialog.Builder(activity)
                .setTitle(label(record))
                .setMessage(HomeDeleteRecoveryDisplay.details(activity, record, originalTasks) + if (reconfirm) "\n\n${activity.getString(R.string.delete_recovery_originals_reconfirm)}" else "")
                .setSecondaryAction(android.R.string.cancel) { generation++; dialog = null }
                .setLinkAction(R.string.device_file_refresh) {
                    if (valid(context, token) && dialog?.isShowing == true) refresh(record.id, context)
                }
            // A pending record gets Retry, or Reconfirm when needsReview holds. If originals need
            // new confirmation, only Reconfirm is offered: pending with reconfirm true and
            // needsReview false gets no primary action at all.
            if (
                HomeDeleteRecoveryDisplay.pending(record) &&
                (!reconfirm || HomeDeleteRecoveryDisplay.needsReview(record))
            ) {
                builder.setPrimaryAction(
                    if (HomeDeleteRecoveryDisplay.needsReview(record)) R.string.delete_recovery_reconfirm else R.string.retry,
                ) {
                    // Re-checked at tap time because the dialog may outlive its token.
                    if (!valid(context, token) || dialog?.isShowing != true) return@setPrimaryAction
                    if (HomeDeleteRecoveryDisplay.needsReview(record)) {
                        review(record.id, context)
                    } else {
                        execute(record, context)
                    }
                }
            }
            replace(builder.show())
        }
    }

    private fun refresh(id: String, context: HomeDeleteContext) {
        val token = ++generation
        lifecycleOwner.lifecycleScope.launch {
            try {
                engine.refreshReceipts()
                // A record that vanished after the receipt refresh throws here and is shown as a
                // read failure.
                val updated = engine.read(id) ?: error("missing request")
                if (valid(context, token)) details(updated, context)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (valid(context, token)) message(context, R.string.delete_recovery_read_failed)
            }
        }
    }

    private fun execute(record: HomeDeleteRecord, context: HomeDeleteContext) {
        // A veto returns before generation is bumped, so the open dialog stays valid.
        if (!beforeExecute(record)) {
            message(context, R.string.delete_recovery_retry_later)
            return
        }
        val token = ++generation
        lifecycleOwner.lifecycleScope.launch {
            try {
                val result = engine.executeOriginal(record.id, explicitCanonicalContinuation = true)
                // onUpdated needs only a current context, not a current token, so callers learn of
                // the new record even after the user cancelled or moved on.
                if (context.isCurrent()) onUpdated(result.record)
                if (showExecutionResult && valid(context, token)) details(result.record, context)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (valid(context, token)) {
                    // With showExecutionResult false the caller handles the failure itself and no
                    // dialog appears.
                    if (showExecutionResult) message(context, R.string.delete_recovery_read_failed) else onExecutionFailure(record)
                }
            }
        }
    }

    private fun review(id: String, context: HomeDeleteContext) {
        val token = ++generation
        lifecycleOwner.lifecycleScope.launch {
            try {
                val result = engine.reviewForNewConfirmation(id)
                if (!valid(context, token)) return@launch
                // If nothing needs reselecting and the cards already reached their target, the
                // refreshed details are shown instead of a confirmation.
                if (result.selected.isEmpty() && HomeDeleteRecoveryRules.cardsAtTarget(result.record)) {
                    details(result.record, context)
                    return@launch
                }
                if (result.record.originalsRequired) {
                    // Every card of every original source must be in the new selection; a partial
                    // one cannot proceed and asks for reconfirmation.
                    if (!result.selected.containsAll(result.record.originals.flatMap { it.cardIds })) {
                        message(context, R.string.delete_recovery_originals_reconfirm)
                        return@launch
                    }
                    // Unlike in details, a failure here is not swallowed and ends in the
                    // review-unavailable message.
                    val tasks = engine.originalTasks(result.record.id)
                    if (HomeDeleteRecoveryDisplay.originalsNeedNewConfirmation(result.record, context.token.generation, tasks)) {
                        message(context, R.string.delete_recovery_originals_reconfirm)
                        return@launch
                    }
                }
                val builder = FigDialog.Builder(activity)
                    .setTitle(R.string.delete_recovery_reconfirm)
                    .setMessage(activity.getString(R.string.delete_recovery_review_changes, result.record.members.size, result.selected.size, result.changed.size))
                    .setSecondaryAction(android.R.string.cancel) { generation++; dialog = null }
                // With an empty selection the dialog only informs; there is nothing to trash.
                if (result.selected.isNotEmpty()) {
                    builder.setPrimaryAction(R.string.cloud_batch_action_trash, FigDialog.ActionTone.DESTRUCTIVE) {
                        if (valid(context, token) && dialog?.isShowing == true) confirmNew(result, context)
                    }
                }
                replace(builder.show())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (valid(context, token)) message(context, R.string.delete_recovery_review_unavailable)
            }
        }
    }

    private fun confirmNew(review: HomeDeleteRecoveryEngine.Review, context: HomeDeleteContext) {
        val token = ++generation
        lifecycleOwner.lifecycleScope.launch {
            try {
                // A stale context throws here; valid is then false too, so the flow stops
                // silently.
                check(context.isCurrent())
                val selected = review.selected.toSet()
                // Each original becomes one intent; require throws when its cards are not all
                // selected, which aborts the whole creation.
                val intents = review.record.originals.mapNotNull { original ->
                    require(selected.containsAll(original.cardIds)) { "original-source range cannot be cropped" }
                    DeviceDeletionIntent(original.target, original.proofId, original.cardIds)
                }
                // No originals means no source selection, and originalsRequired below follows
                // that.
                val selection = intents.takeIf(List<*>::isNotEmpty)?.let {
                    CardDeviceDeletionSelection(DeviceDeletionAccount(context.owner.fingerprint, context.token.generation), it)
                }
                // The new record is a child of the reviewed one, and its samples are limited to
                // the selected cards.
                val record = engine.create(
                    HomeDeleteMode.CLOUD,
                    review.snapshot,
                    review.selected,
                    review.record.samples.intersect(selected),
                    originalsRequired = selection != null,
                    sourceSelection = selection,
                    parentId = review.record.id,
                    contextFresh = context,
                    undoWindow = false,
                )
                // The record is created even if validity is lost or beforeExecute vetoes; it is
                // then left unexecuted.
                if (!valid(context, token) || !beforeExecute(record)) return@launch
                val result = engine.executeOriginal(record.id, explicitCanonicalContinuation = true)
                if (context.isCurrent()) onUpdated(result.record)
                if (showExecutionResult && valid(context, token)) details(result.record, context)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (valid(context, token)) message(context, R.string.delete_recovery_review_unavailable)
            }
        }
    }

    // The member count selects the plural form and is also passed as an argument; the date uses a
    // short date and medium time in the effective app locale.
    private fun label(record: HomeDeleteRecord): String =
        AppLocaleResolver.quantityString(
            activity,
            R.plurals.delete_recovery_details,
            record.members.size,
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, AppLocaleResolver.effectiveLocale()).format(Date(record.createdAtMillis)),
            record.members.size,
        )

    private fun message(context: HomeDeleteContext, text: Int) {
        // Checks context and canPresent but no token; callers do the token check, and showing it
        // does not bump generation.
        if (!context.isCurrent() || !canPresent()) return
        replace(
            FigDialog.Builder(activity)
                .setTitle(R.string.delete_recovery_title)
                .setMessage(text)
                .setPrimaryAction(android.R.string.ok)
                .show()
        )
    }

    // All three conditions must hold: no newer request, same captured context, and presentation
    // allowed by the host.
    private fun valid(context: HomeDeleteContext, token: Long): Boolean =
        token == generation && context.isCurrent() && canPresent()

    private fun replace(next: FigDialog) {
        val old = dialog
        dialog = next
        // The listener acts only while this dialog is still tracked, so cancelling a replaced
        // dialog cannot clear a newer one or invalidate its work.
        next.setOnCancelListener {
            if (dialog === next) {
                generation++
                dialog = null
            }
        }
        // The old dialog is dismissed only after the new one is tracked.
        old?.dismiss()
    }
}
