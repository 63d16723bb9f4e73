/*
 * Runs the home screen's multi-select mode: entering and leaving it, select-all (with an
 * asynchronous cloud snapshot for card mode), deletion with an undo window, batch deletion of
 * local recordings, and batch export. A card deletion moves through stageDeletion, which takes
 * cards out of the shared list and keeps them in pending fields, then showUndoSnackbar, then
 * commitPendingDeletions, which hands the batch to the recovery engine on the deletion
 * coordinator's scope. Recovery records come back through renderDurableFeedback into per-ticket
 * card feedback, which applyCardFeedback merges with original-audio state. Pending, in-flight and
 * durable hidden ids together form hiddenDeleteIds for the list to filter. setup must run once
 * before use, and most asynchronous results are dropped unless a saved generation counter and
 * cloud.current for a captured epoch still match.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.RecordingTitleProjection
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceFileManagerActivity
import com.bravavio.aiows.android.box.device.DeviceManagementActivity
import com.bravavio.aiows.android.box.filesync.CardDeviceDeletionSelection
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPresentation
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.dialog.CardDeletionSheet
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import com.bravavio.aiows.android.common.network.bean.CloudSelectionScope
import com.bravavio.aiows.android.common.network.bean.CloudSelectionSnapshot
import com.bravavio.aiows.android.common.utils.DeviceRecordingTitlePolicy
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentHomeBinding
import com.bravavio.aiows.android.home.actions.HomeCardActionEligibility
import com.bravavio.aiows.android.home.actions.RecordingDeletionPolicy
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.export.BatchExporter
import com.bravavio.aiows.android.trans.export.AudioExportFormat
import com.bravavio.aiows.android.trans.export.BatchExportProgress
import com.bravavio.aiows.android.trans.export.BatchExportResult
import com.bravavio.aiows.android.trans.export.ExportContentKind
import com.bravavio.aiows.android.trans.export.TextExportFormat
import com.bravavio.aiows.android.trans.export.TextExportOptions
import com.bravavio.aiows.android.trans.view.detail.RecordingMoreActionSheet
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * selectionProvider is called again at each use and may return a different object, which selectAll
 * checks with ===; messages is a mutable list that this controller edits in place when it stages
 * or undoes deletions.
 */
class HomeMultiSelectController(
    internal val activity: AppCompatActivity,
    private val lifecycleOwner: LifecycleOwner,
    private val binding: FragmentHomeBinding,
    private val selectionProvider: () -> HomeCardSelection,
    private val messages: () -> MutableList<HomeCardTask>,
    private val refreshList: () -> Unit,
    internal val reloadList: (Set<String>) -> Unit,
    private val refreshSortBar: () -> Unit,
    private val onSelectionModeChanged: (Boolean) -> Unit = {},
    private val cloudScope: () -> CloudSelectionScope = { CloudSelectionScope() },
) {
    // Captured once at construction; canExport is true only when this is non-null and
    // RecordingAudioSource.isCurrent still accepts it.
    private val exportOwner: AccountEpochToken? = RecordingAudioSource.captureAccount(activity)
    // Cancelled by onStop and by the progress dialog's cancel button.
    private var exportJob: Job? = null
    // While this job is active, further export taps on a cloud snapshot are ignored.
    private var exportConfirmJob: Job? = null
    // Cancelled by exit and enterLocalWithSelection so that a late cloud snapshot cannot land in a
    // selection that has since changed.
    private var selectAllJob: Job? = null
    // Bumped by each cloud select-all, by exit and by enterLocalWithSelection; select-all and
    // local batch results saved an older value are dropped.
    private var selectionGeneration = 0
    // True while a cloud select-all is in flight; it blocks a second select-all and makes
    // renderTopBar show the loading label.
    private var selectingAll = false
    // Card ids staged for deletion but not yet committed; cleared on undo, on commit and when
    // retireInvalidFeedback resets state.
    val pendingDeleteIds: MutableSet<String> = linkedSetOf()
    // The card objects removed from messages, kept so undo can put them back.
    private var pendingDeleteCards: List<HomeCardTask.Card> = emptyList()
    // Card ids in list order from before the removal, used by undo to restore positions.
    private var pendingDeleteOrder: List<String> = emptyList()
    // Device-deletion choice from the deletion sheet; null for swipe deletions.
    private var pendingSourceSelection: CardDeviceDeletionSelection? = null
    private var pendingCloud: CloudSelectionSnapshot? = null
    // Epoch captured when the batch was requested; commit only proceeds while cloud.current still
    // accepts it.
    private var pendingDeleteEpoch: AccountEpochToken? = null
    // Ticket of the undo feedback; commit reuses it to show the processing phase.
    private var pendingFeedback: HomeDeleteFeedbackPolicy.Ticket? = null
    // Ids handed to the recovery engine; removed again in the commit job's finally block.
    private val deletingIds = linkedSetOf<String>()
    // Recovery record id mapped to the member ids kept hidden while that record's receipt is
    // unfinished.
    private val durableHiddenIds = linkedMapOf<String, Set<String>>()

    // Rebuilt on every read as a union; for example pending {a}, deleting {b} and durable {r1 to
    // {c}} give {a, b, c}.
    val hiddenDeleteIds: Set<String>
        get() = pendingDeleteIds + deletingIds + durableHiddenIds.values.flatten()
    // Incremented for each staged batch, so tickets built from it are 1, 2, 3 and so on, and
    // callbacks of an older undo feedback see a mismatch and do nothing.
    private var pendingGeneration = 0
    // Decremented before use, so durable tickets get -1, -2 and so on and never share a generation
    // with pending tickets, which start at 1.
    private var durableGeneration = 0
    // Created disabled in setup; enter and onHostVisible turn it on while selection mode is
    // active.
    private var backCallback: OnBackPressedCallback? = null
    internal val listInvalidation = HomeDeleteListInvalidation()
    private val cloud = CloudSelectionRepository(activity)
    internal val recovery by lazy { HomeDeleteRecoveryEngine.get(activity) }
    // The host is given lookups back into this controller: an epoch check, the presentation check,
    // claim syncing and durable dismissal.
    private val feedback = HomeDeleteFeedbackHost(
        activity,
        lifecycleOwner,
        binding.root,
        { cloud.current(it.epoch) },
        ::canPresent,
        ::synchronizeOriginalClaims,
        ::dismissDurablePresentation,
    )
    // Recovery record id mapped to the ticket its feedback is shown under; filled by presentRecord
    // and by the commit job.
    private val durableTickets = linkedMapOf<String, HomeDeleteFeedbackPolicy.Ticket>()
    // Lazy so that the presenter and its callbacks are built only when a record is presented or
    // the recovery list is opened.
    private val recoveryPresenter: HomeDeleteRecoveryPresenter by lazy {
        HomeDeleteRecoveryPresenter(
            activity,
            lifecycleOwner,
            ::canPresent,
            ::presentRecord,
            { record ->
                renderDurableFeedback(record)
                // Full reload only when listInvalidation reports that this record changed what the
                // list shows.
                if (listInvalidation.changed(record)) reloadList(emptySet())
            },
            false,
            { record ->
                durableTickets[record.id]?.let { ticket ->
                    feedback.update(
                        ticket,
                        HomeDeleteFeedbackPolicy.Phase.ATTENTION,
                        activity.getString(R.string.delete_recovery_read_failed),
                        R.string.cloud_batch_view,
                    ) { recoveryPresenter.show() }
                }
            },
        )
    }
    private val batchCopy = CloudBatchCopy(activity)
    // Base feedback per ticket, kept so applyCardFeedback can recompute the text whenever the
    // original-audio state changes.
    private val cardFeedback = linkedMapOf<HomeDeleteFeedbackPolicy.Ticket, CardFeedback>()
    // False from onStop until the next onHostVisible; a record created during that gap is
    // dismissed at once in the commit job.
    private var presentingFeedback = true
    // Held as a Lazy rather than with by lazy so synchronizeOriginalClaims can ask isInitialized
    // without creating it.
    private val originalFeedbackDelegate = lazy {
        HomeOriginalDeleteFeedback(
            lifecycleOwner.lifecycleScope,
            FileSyncCoordinator.getInstance(activity.applicationContext)
                .deletionCoordinator
                .repository
                .tasks,
            { cloud.current(it.epoch) },
            ::applyCardFeedback,
        )
    }
    // Identity object passed with each claim so the coordinator can tell this controller's claims
    // apart.
    private val originalClaimOwner = Any()
    private val originalClaims = HomeOriginalFeedbackClaims { ids, epoch, required ->
        FileSyncCoordinator.getInstance(activity.applicationContext)
            .deletionCoordinator
            .claimResultFeedback(ids, epoch, required, originalClaimOwner)
    }
    // True from confirming a local batch until its matching result arrives or
    // retireInvalidFeedback clears it.
    private var localDeleting = false
    private var localTotal = 0
    private var localCompleted = 0
    // Identifies the running local batch; progress and results that carry another id are ignored.
    private var localOperation: UUID? = null
    // Only one result dialog is kept; showing a new one replaces the reference.
    private var resultDialog: FigDialog? = null
    // Epoch of the shown result dialog; retireInvalidFeedback dismisses the dialog once
    // cloud.current rejects it.
    private var resultDialogEpoch: AccountEpochToken? = null

    // Picks the generic plural when the batch includes samples; the count fills both the plural
    // choice and the format argument.
    private fun processingText(count: Int, includesSample: Boolean): String =
        AppLocaleResolver.quantityString(
            activity,
            if (includesSample) R.plurals.delete_feedback_generic_processing
            else R.plurals.delete_feedback_processing,
            count,
            count,
        )

    // Collects the record ids mapped to the ticket before launching, so later edits to
    // durableTickets do not change which records are dismissed.
    internal fun dismissDurablePresentation(ticket: HomeDeleteFeedbackPolicy.Ticket) {
        val ids = durableTickets
            .filterValues { it == ticket }
            .keys
            .toList()
        lifecycleOwner.lifecycleScope.launch {
            ids.forEach { recovery.dismiss(it) }
        }
    }

    // Refuses when no delete context can be captured or the record belongs to another owner; the
    // ticket uses the current context token as epoch.
    private fun presentRecord(record: HomeDeleteRecord): Boolean {
        val context = HomeDeleteContext.capture(activity) ?: return false
        if (context.owner != record.owner) return false
        val ticket = HomeDeleteFeedbackPolicy.Ticket(--durableGeneration, context.token)
        val shown = feedback.startExplicit(
            ticket,
            processingText(record.members.size, record.samples.isNotEmpty()),
        )
        // The mapping is only stored when the host actually showed the feedback, so
        // renderDurableFeedback ignores records that were never shown.
        if (shown) durableTickets[record.id] = ticket
        return shown
    }

    internal fun canExport(): Boolean =
        exportOwner?.let { RecordingAudioSource.isCurrent(activity, it) } == true

    // Updates the hidden ids first and refreshes the list when they change, even for a dismissed
    // ticket, and only then builds the feedback text.
    internal fun renderDurableFeedback(record: HomeDeleteRecord) {
        val ticket = durableTickets[record.id] ?: return
        val context = HomeDeleteContext.capture(activity) ?: return
        if (context.owner != record.owner || !cloud.current(ticket.epoch)) return
        val previousHidden = durableHiddenIds[record.id].orEmpty()
        // Members stay hidden only while a receipt exists, is unfinished and is not marked
        // unavailable; with a null receipt, finished is null, the test is false and nothing is
        // hidden.
        val hidden = if (record.receipt?.finished == false && !record.receiptUnavailable) {
            record.members.toSet()
        } else {
            emptySet()
        }
        if (hidden.isEmpty()) durableHiddenIds.remove(record.id)
        else durableHiddenIds[record.id] = hidden
        // Comparing with the previous set avoids a list refresh on every change event for the same
        // record.
        if (previousHidden != hidden) refreshList()
        // A dismissed ticket still gets its hidden ids updated above but receives no new text.
        if (feedback.wasDismissed(ticket)) return
        if (record.preparedTaskIds.isNotEmpty()) {
            rememberOriginals(ticket, record.preparedTaskIds)
        }
        // COMPLETE maps to success, ACCEPTED and DISPATCHING to processing, and every other phase
        // to attention.
        val phase = when (record.phase) {
            HomeDeletePhase.COMPLETE -> HomeDeleteFeedbackPolicy.Phase.SUCCESS
            HomeDeletePhase.ACCEPTED, HomeDeletePhase.DISPATCHING -> HomeDeleteFeedbackPolicy.Phase.PROCESSING
            else -> HomeDeleteFeedbackPolicy.Phase.ATTENTION
        }
        val text = when (phase) {
            HomeDeleteFeedbackPolicy.Phase.SUCCESS -> AppLocaleResolver.quantityString(
                activity,
                if (record.samples.isEmpty()) R.plurals.delete_feedback_success
                else R.plurals.delete_feedback_samples_done,
                record.members.size,
                record.members.size,
            )
            HomeDeleteFeedbackPolicy.Phase.PROCESSING -> {
                // The batch summary line is added only when the receipt reports more than one
                // server item.
                processingText(record.members.size, record.samples.isNotEmpty()) +
                    record.receipt?.takeIf { it.serverCount > 1 }?.let {
                        "\n" + batchCopy.summary(it)
                    }.orEmpty()
            }
            else -> when {
                record.phase == HomeDeletePhase.VERIFIED_CURRENT ->
                    activity.getString(R.string.delete_recovery_verified)
                !record.originalsRequired ->
                    HomeDeleteRecoveryDisplay.summary(activity, record)
                record.members.isNotEmpty() && !record.members.all {
                    HomeDeleteRecoveryRules.settled(record.memberStates[it])
                } -> HomeDeleteRecoveryDisplay.summary(activity, record)
                record.preparedTaskIds.isNotEmpty() &&
                    record.confirmedGeneration == context.token.generation ->
                    activity.getString(R.string.delete_recovery_originals_pending)
                else -> activity.getString(R.string.delete_feedback_original_not_scheduled)
            }
        }
        // Stored through recordCardFeedback, which merges in original-audio state before the host
        // is updated.
        recordCardFeedback(
            ticket,
            CardFeedback(
                phase = phase,
                message = text,
                label = if (phase == HomeDeleteFeedbackPolicy.Phase.ATTENTION) {
                    R.string.cloud_batch_view
                } else null,
                action = { recoveryPresenter.show(record.id) },
                cardSucceeded = record.memberStates.values.any {
                    it == HomeDeleteMemberState.SUCCEEDED
                } || HomeDeleteRecoveryRules.cardsAtTarget(record),
            ),
        )
    }

    // A ticket counts only while feedback is presenting, the view can present and its epoch is
    // current; otherwise null and an empty id set are passed on.
    internal fun synchronizeOriginalClaims(ticket: HomeDeleteFeedbackPolicy.Ticket?) {
        val active = ticket?.takeIf {
            presentingFeedback && canPresent() && cloud.current(it.epoch)
        }
        // Only read original-audio feedback once it has already been created.
        val ids = if (active == null || !originalFeedbackDelegate.isInitialized()) {
            emptySet()
        } else {
            originalFeedback.ids(active)
        }
        originalClaims.update(active, ids)
    }

    private val originalFeedback: HomeOriginalDeleteFeedback
        get() = originalFeedbackDelegate.value

    // Does nothing for a stale epoch; after registering the ids it resyncs claims for whichever
    // ticket the host is showing.
    private fun rememberOriginals(
        ticket: HomeDeleteFeedbackPolicy.Ticket,
        ids: Set<String>,
    ) {
        if (!cloud.current(ticket.epoch)) return
        originalFeedback.register(ticket, ids)
        synchronizeOriginalClaims(feedback.presentedTicket)
    }

    // Recomputes the shown feedback from the stored CardFeedback plus the original-audio state;
    // with no stored feedback or a stale epoch it does nothing.
    internal fun applyCardFeedback(ticket: HomeDeleteFeedbackPolicy.Ticket) {
        val card = cardFeedback[ticket] ?: return
        if (!cloud.current(ticket.epoch)) return
        val state = originalFeedback.state(ticket)
        // Original-audio state is taken into account only once the cards succeeded or the
        // originals are already deleted; for example a failed card with NOT_DELETED state gives a
        // null effective state and no extra line.
        val accepted = card.cardSucceeded || state == HomeOriginalDeleteFeedback.State.DELETED
        val effective = state.takeIf { accepted }
        // For a succeeded card with PENDING originals, accepted is true, effective is PENDING and
        // remote is PENDING, so the action opens showOriginalResult instead of the card action.
        val phase = HomeOriginalDeleteFeedback.phase(card.phase, card.cardSucceeded, effective)
        val text = card.message + originalMessage(ticket)?.takeIf { accepted }?.let {
            "\n" + it
        }.orEmpty()
        // Non-null for any accepted state except DELETED, and for DELETED too when the merged
        // phase is attention.
        val remote = effective?.takeIf {
            it != HomeOriginalDeleteFeedback.State.DELETED ||
                phase == HomeDeleteFeedbackPolicy.Phase.ATTENTION
        }
        feedback.update(
            ticket,
            phase,
            text,
            if (phase == HomeDeleteFeedbackPolicy.Phase.ATTENTION) {
                R.string.cloud_batch_view
            } else card.label,
            remote?.let { _ -> { showOriginalResult(ticket, text, card.action) } }
                ?: card.action,
        )
    }

    // Null when no state is registered for the ticket, which leaves the card text without an
    // original-audio line.
    private fun originalMessage(ticket: HomeDeleteFeedbackPolicy.Ticket): String? =
        originalFeedback.state(ticket)?.let {
            activity.getString(
                when (it) {
                    HomeOriginalDeleteFeedback.State.PENDING -> R.string.delete_feedback_original_pending
                    HomeOriginalDeleteFeedback.State.NOT_SCHEDULED -> R.string.delete_feedback_original_not_scheduled
                    HomeOriginalDeleteFeedback.State.NOT_DELETED -> R.string.card_source_not_deleted
                    HomeOriginalDeleteFeedback.State.DELETED -> R.string.card_source_deleted
                },
            )
        }

    private fun recordCardFeedback(
        ticket: HomeDeleteFeedbackPolicy.Ticket,
        feedback: CardFeedback,
    ) {
        cardFeedback[ticket] = feedback
        applyCardFeedback(ticket)
    }

    // Builds a dialog with the summary plus one line per deletion task of this ticket, and offers
    // to open the device file manager or device management.
    private fun showOriginalResult(
        ticket: HomeDeleteFeedbackPolicy.Ticket,
        summary: String,
        cardAction: (() -> Unit)?,
    ) {
        if (!cloud.current(ticket.epoch) || !canPresent()) return
        val ids = originalFeedback.ids(ticket)
        val tasks = FileSyncCoordinator.getInstance(activity.applicationContext)
            .deletionCoordinator
            .repository
            .tasks
            .value
            .filter {
                // Only tasks whose id was registered for this ticket and whose owner fingerprint
                // and account generation match the ticket's epoch are listed.
                it.id in ids &&
                    it.ownerFingerprint == ticket.epoch.ownerFingerprint &&
                    it.accountGeneration == ticket.epoch.generation
            }
        val manager = BleDeviceManager.getInstance(activity.applicationContext)
        // Each row is the target's wire name and a label; the current flag is true only when the
        // control link is ready and the active device matches the task target's type and MAC,
        // ignoring case.
        val rows = tasks.map { task ->
            val current = manager.isControlLinkReady &&
                manager.activeDeviceRef.value.let { ref ->
                    ref != null &&
                        ref.type == task.target.deviceType &&
                        ref.normalizedMac.equals(task.target.deviceMac, ignoreCase = true)
                }
            "${task.target.wireName}: " +
                activity.getString(DeviceDeletionPresentation.label(task, current))
        }
        // Any earlier result dialog is dismissed so only one stays open.
        resultDialog?.dismiss()
        resultDialogEpoch = ticket.epoch
        resultDialog = FigDialog.Builder(activity)
            .setTitle(R.string.cloud_batch_result_details)
            .setMessage((listOf(summary) + rows).joinToString("\n\n"))
            .setPrimaryAction(R.string.device_file_manager) {
                // Rechecked on tap because the dialog can stay open across an account change.
                if (!cloud.current(ticket.epoch)) return@setPrimaryAction
                val active = manager.activeDeviceRef.value
                // Uses only the first task's target; the file manager opens when it matches the
                // active device, and device management opens otherwise.
                val single = tasks.firstOrNull()?.target
                val matchesActive = single != null &&
                    active?.type == single.deviceType &&
                    active.normalizedMac.equals(single.deviceMac, ignoreCase = true)
                activity.startActivity(
                    Intent(
                        activity,
                        if (matchesActive) DeviceFileManagerActivity::class.java
                        else DeviceManagementActivity::class.java,
                    ),
                )
            }
            .setSecondaryAction(android.R.string.ok)
            .apply {
                // The link back to the card's own action is added only when one exists, and it
                // runs only while the epoch is current.
                if (cardAction != null) {
                    setLinkAction(R.string.cloud_batch_result_details) {
                        if (cloud.current(ticket.epoch)) {
                            resultDialog?.dismiss()
                            cardAction()
                        }
                    }
                }
            }
            .show()
    }

    // Returns null without launching when no delete context can be captured; the work runs on the
    // deletion coordinator's scope rather than lifecycleScope.
    fun onCloudOperations(rows: List<CloudBatchOperation>): Job? {
        val context = HomeDeleteContext.capture(activity) ?: return null
        return FileSyncCoordinator.getInstance(activity.applicationContext)
            .deletionCoordinator
            .scope
            .launch { runCloudOperations(rows, context) }
    }

    private suspend fun runCloudOperations(
        rows: List<CloudBatchOperation>,
        context: HomeDeleteContext,
    ) {
        // Any failure in recording or consuming receipts is swallowed by runCatching.
        runCatching {
            // Receipts are recorded first, then every listed record that has a receipt and passes
            // HomeDeletePermits.owns has its permitted receipt consumed.
            recovery.recordReceipts(rows, context)
            recovery.list().records
                .filter { it.receipt != null && HomeDeletePermits.owns(it) }
                .forEach { recovery.consumePermittedReceipt(it.id) }
        }
    }

    // Local mode and an existing cloud snapshot toggle in place; card mode without a snapshot
    // first fetches one asynchronously.
    private fun selectAll() {
        if (selectingAll) return
        val selection = selectionProvider()
        // Toggle rule: with 2 of 5 selected the counts differ and all get selected; with 5 of 5
        // they match and the selection is cleared.
        if (selection.localOnly) {
            selection.setAllSelected(
                selection.selectedIds().size != selection.selectableCardIds().size,
            )
            return
        }
        if (selection.cloudSnapshot != null) {
            selection.setAllSelected(
                selection.selectedIds().size != selection.selectableCardIds().size,
            )
            return
        }
        // The flag and generation are set before renderTopBar so the button already shows the
        // loading label and is disabled.
        selectingAll = true
        val generation = ++selectionGeneration
        renderTopBar()
        selectAllJob = lifecycleOwner.lifecycleScope.launch {
            try {
                val epoch = cloud.capture()
                val scope = cloudScope()
                val snapshot = cloud.create(scope, epoch)
                // The snapshot is applied only if no newer select-all or exit happened, the same
                // selection object is still in selection mode, the account is current, and the
                // scope is unchanged except for the name query (and the fresh request id each scope gets).
                if (
                    generation == selectionGeneration &&
                    selection === selectionProvider() &&
                    selection.selectionMode &&
                    cloud.current(epoch) &&
                    scope.copy(nameQuery = "") == cloudScope().copy(nameQuery = "", requestId = scope.requestId)
                ) selection.selectCloudSnapshot(snapshot)
            } catch (error: CancellationException) {
                // Cancellation from exit or re-entry is rethrown so the coroutine ends without a
                // toast.
                throw error
            } catch (error: Exception) {
                // A failure from an older generation shows no toast; CompleteSelectionUnavailable
                // gets its own message, and other errors get the generic one.
                if (generation == selectionGeneration) {
                    val message = if (error is CompleteSelectionUnavailable) {
                        R.string.cloud_selection_not_supported
                    } else R.string.cloud_selection_failed
                    ToastHelper.showMessage(
                        activity,
                        message,
                    )
                }
            } finally {
                // Only the latest generation resets the flag, since exit and
                // enterLocalWithSelection have already reset it for older ones.
                if (generation == selectionGeneration) {
                    selectingAll = false
                    renderTopBar()
                }
            }
        }
    }

    // Reads through selectionProvider each time, so it follows whatever selection object is
    // current.
    val isActive: Boolean get() = selectionProvider().selectionMode

    // Call once: it registers this object on the event bus, adds lifecycle observers, starts two
    // collectors on lifecycleScope and wires the cancel, select-all and back handlers.
    fun setup() {
        EventBusUtils.register(this)
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) = this@HomeMultiSelectController.onStop()
            override fun onDestroy(owner: LifecycleOwner) {
                // Claims are released with a null ticket before the event bus registration is
                // removed.
                synchronizeOriginalClaims(null)
                EventBusUtils.unregister(this@HomeMultiSelectController)
            }
        })
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            // A separate observer so every resume re-runs onHostVisible.
            override fun onResume(owner: LifecycleOwner) = onHostVisible()
        })
        lifecycleOwner.lifecycleScope.launch {
            // Each recovery change is rendered; records without a durable ticket are ignored by
            // renderDurableFeedback.
            recovery.changes.collect { record -> renderDurableFeedback(record) }
        }
        lifecycleOwner.lifecycleScope.launch {
            FileSyncCoordinator.getInstance(activity.applicationContext)
                .deletionCoordinator
                .repository
                .tasks
                .collect { synchronizeOriginalClaims(feedback.presentedTicket) }
        }
        binding.homeMultiCancel.setOnClickListener { exit() }
        binding.homeMultiSelectAll.setOnClickListener { selectAll() }

        // Starts disabled so back presses reach other handlers until selection mode is entered.
        backCallback = activity.onBackPressedDispatcher.addCallback(
            lifecycleOwner,
            enabled = false,
        ) {
            exit()
        }
    }

    // Card mode refuses to start when nothing is selectable; local mode skips that test because
    // enterLocalWithSelection has already checked the row.
    private fun enter(localOnly: Boolean = false) {
        if (!localOnly && selectionProvider().selectableCardIds().isEmpty()) {
            ToastHelper.showMessage(activity, R.string.home_multi_select_nothing_selectable)
            return
        }
        // The selection mode is switched before the bars render, since renderTopBar and
        // renderActivitySelectionBar read it.
        selectionProvider().setSelectionMode(true, localOnly)
        binding.homeMultiSelectBar.isVisible = true
        setNormalHeaderHidden(true)
        binding.refreshLayout.isEnabled = false
        renderActivitySelectionBar()
        backCallback?.isEnabled = true
        renderTopBar()
    }

    // A row that cannot be selected only shows a toast; otherwise any cloud select-all in flight
    // is cancelled before local mode starts.
    fun enterLocalWithSelection(rowId: Long) {
        if (!selectionProvider().canSelectLocalRecording(rowId)) {
            ToastHelper.showMessage(activity, R.string.home_multi_select_nothing_selectable)
            return
        }
        selectionGeneration += 1
        selectAllJob?.cancel()
        selectingAll = false
        enter(localOnly = true)
        // The row is toggled only if local mode actually started; for row id 42 the selection key
        // is "local:42".
        if (selectionProvider().selectionMode && selectionProvider().localOnly) {
            selectionProvider().toggleSelection("local:$rowId")
        }
    }

    // The card is toggled only when enter succeeded and the card is selectable; enter shows a
    // toast and returns when nothing is selectable.
    fun enterWithSelection(cardId: String) {
        enter(localOnly = false)
        if (selectionProvider().selectionMode &&
            cardId in selectionProvider().selectableCardIds()
        ) {
            selectionProvider().toggleSelection(cardId)
        }
    }

    fun exit() {
        // Does nothing outside selection mode, so repeated cancel or back presses are ignored.
        if (!selectionProvider().selectionMode) return
        // Bumping the generation makes any pending select-all or local batch result from this
        // session stale.
        selectionGeneration += 1
        selectAllJob?.cancel()
        selectingAll = false
        selectionProvider().setSelectionMode(false)
        binding.homeMultiSelectBar.isVisible = false
        setNormalHeaderHidden(false)
        binding.refreshLayout.isEnabled = true
        backCallback?.isEnabled = false
        renderActivitySelectionBar()
    }

    // All three must hold: the root is attached, shown, and the lifecycle is at least RESUMED.
    internal fun canPresent(): Boolean =
        binding.root.isAttachedToWindow && binding.root.isShown &&
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    // Skipped while the host cannot present, and only a HomeActivity host gets the bar;
    // onHostVisible renders it again later.
    private fun renderActivitySelectionBar() {
        if (!canPresent()) return
        (activity as? HomeActivity)?.setMultiSelectBar(
            isActive,
            ::onExportClicked,
            ::onDeleteClicked,
            !selectionProvider().localOnly &&
                !hasKnownExportBlock(selectionProvider().selectedIds()),
            if (selectionProvider().localOnly) {
                // Delete stays enabled in card mode; in local mode it needs a selection and no
                // batch running.
                !localDeleting && selectionProvider().selectedIds().isNotEmpty()
            } else true,
        )
    }

    fun onHostVisible() {
        // Posted to the root view, so the presentation check runs after the current message
        // instead of during the resume callback.
        binding.root.post {
            if (!canPresent()) return@post
            presentingFeedback = true
            feedback.hostVisible(true)
            synchronizeOriginalClaims(feedback.presentedTicket)
            backCallback?.isEnabled = isActive
            renderActivitySelectionBar()
        }
    }

    // Hides or shows the normal header while selection mode is on; the four bars hidden here are
    // not made visible again by this method, and refreshSortBar runs on show.
    private fun setNormalHeaderHidden(hidden: Boolean) {
        binding.bleDeviceStatusContainer.isVisible = !hidden
        binding.btnSearch.isVisible = !hidden
        binding.settingbtn.isVisible = !hidden
        if (hidden) {
            binding.homeTaskSummaryBar.visibility = View.GONE
            binding.homeAddDeviceCard.visibility = View.GONE
            binding.homeFilterEntry.visibility = View.GONE
            binding.homeSourceFilterLabel.visibility = View.GONE
        }

        // In selection mode the list hangs below the bond recording notice; otherwise it hangs
        // below the gift entry.
        val anchor = if (hidden) R.id.bond_recording_notice else R.id.home_gift_entry
        // Re-anchor the list and the day preview below the header that stays visible.
        listOf(binding.refreshLayout, binding.mr20DayPreview.root).forEach { view ->
            view.updateLayoutParams<ConstraintLayout.LayoutParams> {
                topToBottom = anchor
            }
        }
        if (!hidden) {
            refreshSortBar()
        }
        onSelectionModeChanged(hidden)
    }

    // Stopping ends presentation first, then releases claims, closes the result dialog, commits
    // any undo-pending batch and cancels a running export.
    fun onStop() {
        presentingFeedback = false
        feedback.hide()
        feedback.hostVisible(false)
        synchronizeOriginalClaims(null)
        resultDialog?.dismiss()
        backCallback?.isEnabled = false
        // Commit runs while presentingFeedback is already false, so the commit job dismisses the
        // record it creates.
        commitPendingDeletions()
        exportJob?.cancel()
        exportJob = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogout(event: AppEvent.LogoutEvent) = retireInvalidFeedback()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(event: AppEvent.LoginSuccess) = retireInvalidFeedback()

    // Runs on login and logout; it clears local deletion state when exporting is no longer allowed
    // and clears all card deletion state once any tracked epoch goes stale.
    private fun retireInvalidFeedback() {
        if (!canExport()) {
            localOperation = null
            localDeleting = false
            // Clearing localOperation makes the later result of the abandoned batch fail the
            // operation check in presentLocalBatchResult.
            if (selectionProvider().localOnly) exit()
        }
        // A dialog without a recorded epoch, or with a stale one, is dismissed.
        if (resultDialogEpoch == null || !cloud.current(resultDialogEpoch!!)) {
            resultDialog?.dismiss()
        }
        feedback.retireIfInvalid()
        // A null pendingDeleteEpoch gives null rather than false, so only a stale pending epoch or
        // a stale durable ticket starts the reset.
        if (
            durableTickets.values.any { !cloud.current(it.epoch) } ||
            pendingDeleteEpoch?.let(cloud::current) == false
        ) {
            durableTickets.clear()
            durableHiddenIds.clear()
            deletingIds.clear()
            pendingDeleteIds.clear()
            pendingDeleteCards = emptyList()
            pendingDeleteOrder = emptyList()
            pendingSourceSelection = null
            pendingCloud = null
            pendingDeleteEpoch = null
            pendingFeedback = null
            synchronizeOriginalClaims(null)
        }
    }

    // Call after every selection change so both the title and the bar buttons follow the new
    // counts.
    fun onSelectionChanged() {
        renderTopBar()
        renderActivitySelectionBar()
    }

    // While select-all is loading only the button changes; while a local batch runs the title
    // shows progress; otherwise the title shows the selected count.
    private fun renderTopBar() {
        // Disabled while a cloud select-all is loading, and in local mode while a batch deletion
        // runs.
        binding.homeMultiSelectAll.isEnabled = !selectingAll &&
            (!selectionProvider().localOnly || !localDeleting)
        if (selectingAll) {
            binding.homeMultiSelectAll.setText(R.string.cloud_selection_loading)
            return
        }
        if (selectionProvider().localOnly && localDeleting) {
            binding.homeMultiTitle.text = activity.getString(
                R.string.local_batch_delete_progress,
                localCompleted,
                localTotal,
            )
            return
        }
        val selectedCount = selectionProvider().selectedIds().size
        val selectableCount = selectionProvider().selectableCardIds().size
        binding.homeMultiTitle.text =
            if (selectedCount == 0) {
                activity.getString(R.string.home_multi_select_title_empty)
            } else {
                activity.getString(R.string.home_multi_select_title_count, selectedCount)
            }
        // With a cloud snapshot the accessibility text uses the plural count string; otherwise it
        // reads the visible title.
        binding.homeMultiTitle.contentDescription =
            selectionProvider().cloudSnapshot?.let {
                AppLocaleResolver.quantityString(
                    activity,
                    R.plurals.cloud_selection_count,
                    selectedCount,
                    selectedCount,
                )
            } ?: binding.homeMultiTitle.text
        // Card mode without a snapshot always offers select all, because tapping it fetches a
        // snapshot; otherwise it offers deselect all only when all selectable items are selected,
        // for example 3 of 3 but not 2 of 3 or 0 of 0.
        binding.homeMultiSelectAll.setText(
            if (
                (!selectionProvider().localOnly &&
                    selectionProvider().cloudSnapshot == null) ||
                selectedCount <= 0 ||
                selectedCount != selectableCount
            ) {
                R.string.home_multi_select_select_all
            } else {
                R.string.home_multi_select_deselect_all
            },
        )
    }

    // Defaults to the current local selection; the result dialog's retry passes only the failed
    // identities.
    private fun deleteSelectedLocal(
        sources: List<HomeLocalRecordingIdentity> = selectionProvider().selectedLocalSources(),
    ) {
        // Ignored while a batch is already running; an empty list shows the need-selection toast.
        if (localDeleting) return
        if (sources.isEmpty()) {
            ToastHelper.showMessage(activity, R.string.home_multi_select_need_selection)
            return
        }
        // If no epoch can be captured, the method returns without a dialog or message.
        val epoch = runCatching { cloud.capture() }.getOrNull() ?: return
        // The generation at tap time travels with the batch so a result from an earlier selection
        // session is not applied.
        val generation = selectionGeneration
        FigDialog.Builder(activity)
            .setTitle(R.string.local_batch_delete_title)
            .setMessage(R.string.local_batch_delete_warning)
            .setPrimaryAction(R.string.home_card_delete, FigDialog.ActionTone.DESTRUCTIVE) {
                // Rechecked on confirm because the dialog can stay open across an account change
                // or a second batch start.
                if (!cloud.current(epoch) || localDeleting) return@setPrimaryAction
                localDeleting = true
                val operation = UUID.randomUUID()
                localOperation = operation
                localCompleted = 0
                localTotal = sources.size
                // Progress fields and the mutation flag are set before the bars re-render, so they
                // show zero of the total and disable delete.
                selectionProvider().setLocalMutationInProgress(true)
                renderTopBar()
                renderActivitySelectionBar()
                val applicationContext = activity.applicationContext
                // The controller may be gone before the batch finishes.
                val reference = WeakReference(this@HomeMultiSelectController)
                FileSyncCoordinator.getInstance(applicationContext)
                    .deletionCoordinator
                    .scope
                    .launch {
                        // The work runs on the deletion coordinator's scope and receives the
                        // application context, the weak reference, the operation id and the
                        // generation.
                        deleteSelectedLocalWork(sources, epoch, applicationContext, reference, operation, generation)
                    }
            }
            .setSecondaryAction(android.R.string.cancel)
            .show()
    }

    // Applies progress only for the current operation and a current epoch, and redraws the title
    // only in local mode while presentable.
    internal fun presentLocalBatchProgress(
        operation: UUID,
        epoch: AccountEpochToken,
        done: Int,
        total: Int,
    ) {
        if (localOperation != operation || !cloud.current(epoch)) return
        localCompleted = done
        localTotal = total
        if (selectionProvider().localOnly && canPresent()) {
            renderTopBar()
        }
    }

    // The running state is cleared for the matching operation before the epoch and generation
    // checks, so a stale result still ends the deleting state.
    internal fun presentLocalBatchResult(
        operation: UUID,
        result: HomeLocalRecordingBatchResult,
        epoch: AccountEpochToken,
        generation: Int,
    ) {
        if (localOperation != operation) return
        localOperation = null
        localDeleting = false
        // From here on, results for a stale epoch or an older selection session are dropped
        // without a dialog.
        if (!cloud.current(epoch) || generation != selectionGeneration) return
        if (selectionProvider().localOnly) {
            selectionProvider().setLocalMutationInProgress(false)
            val selection = selectionProvider()
            // Deleted rows leave the selection; selection mode stays on while any row failed or
            // was skipped, so those rows remain selected.
            selection.dropSelection(result.deleted.map { it.selectionId })
            if (result.failed.isEmpty() && result.skipped.isEmpty()) {
                exit()
            }
        }
        if (!canPresent()) return
        renderTopBar()
        renderActivitySelectionBar()
        val message = activity.getString(
            R.string.local_batch_delete_result,
            result.deleted.size,
            result.failed.size,
            result.skipped.size,
        )
        val builder = FigDialog.Builder(activity)
            .setTitle(R.string.local_batch_delete_title)
            .setMessage(message)
        // With failures the primary button retries only the failed identities, which shows the
        // confirmation dialog again.
        if (result.failed.isNotEmpty()) {
            builder
                .setPrimaryAction(R.string.retry) {
                    if (cloud.current(epoch)) deleteSelectedLocal(result.failed)
                }
                .setSecondaryAction(android.R.string.ok)
        } else {
            builder.setPrimaryAction(android.R.string.ok) {}
        }
        // The epoch is stored so retireInvalidFeedback can close this dialog after an account
        // change.
        resultDialogEpoch = epoch
        resultDialog = builder.show()
    }

    // Local mode goes to local deletion; card mode passes the selection with useCloudSelection so
    // a cloud snapshot, if present, goes along.
    internal fun onDeleteClicked() {
        if (selectionProvider().localOnly) {
            deleteSelectedLocal()
            return
        }
        val ids = selectionProvider().selectedIds()
        if (ids.isEmpty()) {
            ToastHelper.showMessage(activity, R.string.home_multi_select_need_selection)
            return
        }
        deleteCardsWithUndo(ids, useCloudSelection = true)
    }

    // Shows the deletion sheet and stages the deletion when the user confirms; an empty id list or
    // a failed epoch capture ends it early.
    fun deleteCardsWithUndo(
        ids: List<String>,
        useCloudSelection: Boolean = false,
        displayedTitle: String? = null,
    ) {
        if (ids.isEmpty()) return
        val epoch = runCatching { cloud.capture() }.getOrElse {
            ToastHelper.showMessage(activity, R.string.home_card_delete_failed)
            return
        }
        val context = DeleteContext(
            epoch = epoch,
            snapshot = selectionProvider().cloudSnapshot.takeIf { useCloudSelection },
        )
        // Set only for a single id outside cloud selection, which is then required to still be in
        // the list.
        val singleId = ids.singleOrNull()?.takeUnless { useCloudSelection }
        val currentSingle = ids.singleOrNull()?.let(::currentCard)
        // A single non-cloud card already gone from the list is skipped silently.
        if (singleId != null && currentSingle == null) return
        // A displayed title is used unless blank or equal to the loading text; otherwise the
        // single current card's title is derived, and with several ids there is none.
        val validTitle = displayedTitle?.trim()
            ?.takeIf { it.isNotEmpty() && it != activity.getString(R.string.loading_data) }
        val sampleCount = sampleCountAmong(ids, context.snapshot)
        val title = validTitle ?: currentSingle?.let(::deletionTitle)
        CardDeletionSheet.show(
            activity,
            ids,
            sampleCount,
            title,
        ) { selection ->
            // Skip when the single card has left the list in the meantime.
            if (singleId == null || currentCard(singleId) != null) {
                // Staging uses the context captured when the sheet opened, including its epoch.
                stageDeletion(ids, selection, context)
            }
        }
    }

    // Needs the view to be presentable and a non-blank card id before the sheet is shown.
    fun confirmSingleCardDeletion(
        card: HomeCardTask.Card,
        displayedTitle: String? = null,
    ) {
        if (!canPresent()) return

        val cardId = card.cardVo?.card_id?.takeIf { it.isNotBlank() } ?: return
        deleteCardsWithUndo(
            ids = listOf(cardId),
            useCloudSelection = false,
            displayedTitle = displayedTitle,
        )
    }

    // Deletes a swiped card at once with undo when allowed, and falls back to the deletion sheet
    // otherwise.
    fun trashSingleCardFromSwipe(card: HomeCardTask.Card, displayedTitle: String?) {
        if (!canPresent()) return
        val cardId = card.cardVo?.card_id ?: return
        // A swipe on a card that is no longer in the list does nothing.
        val current = currentCard(cardId) ?: return
        // Eligibility is checked against the current list entry, not the swiped row.
        if (!HomeCardActionEligibility.canOpenActionsMenu(current)) return
        // Swipe undo depends on the effective meeting task status and the day view state of the
        // current entry.
        val stateSwipeAllowed = RecordingDeletionPolicy.allowsSwipeUndo(
            HomeCardActionEligibility.effectiveMeetingTaskStatus(current),
            current.cardVo?.dayViewState,
        )
        // Samples and states without swipe undo go through the deletion sheet.
        val swipeUndoAllowed = !SampleCards.isSample(current) && stateSwipeAllowed
        if (!swipeUndoAllowed) {
            confirmSingleCardDeletion(current, displayedTitle)
            return
        }
        val epoch = runCatching { cloud.capture() }.getOrElse {
            ToastHelper.showMessage(activity, R.string.home_card_delete_failed)
            return
        }
        // Swipe deletions carry no device-deletion selection and no cloud snapshot.
        stageDeletion(listOf(cardId), null, DeleteContext(epoch, null))
    }

    // Linear search over the card entries; the first card with a matching id wins.
    private fun currentCard(cardId: String): HomeCardTask.Card? =
        messages().filterIsInstance<HomeCardTask.Card>()
            .firstOrNull { it.cardVo?.card_id == cardId }

    // Title order: the card title, then the payload title, then the default title, each trimmed
    // and skipped when empty.
    private fun deletionTitle(card: HomeCardTask.Card): String {
        val resolved = card.title?.trim()?.ifEmpty { null }
            ?: card.cardVo?.payload?.info?.title?.trim()?.takeIf { it.isNotEmpty() }
            ?: activity.getString(R.string.audio_play_card_default_title)
        val local = DeviceRecordingTitlePolicy.displayTitle(resolved)
        return RecordingTitleProjection.title(activity, card.cardVo, local)
            .takeIf { it != activity.getString(R.string.loading_data) } ?: local
    }

    // With a snapshot, samples are counted from its items, which can include cards not loaded in
    // the list; without one only visible cards are counted.
    private fun sampleCountAmong(
        ids: Collection<String>,
        snapshot: CloudSelectionSnapshot?,
    ): Int {
        val selected = ids.toSet()
        if (snapshot != null) {
            return snapshot.items.count { it.id in selected && it.isSample }
        }
        return messages().filterIsInstance<HomeCardTask.Card>().count {
            it.cardVo?.card_id in selected && SampleCards.isSample(it)
        }
    }

    private fun stageDeletion(
        ids: List<String>,
        selection: CardDeviceDeletionSelection?,
        context: DeleteContext,
    ): Boolean {
        // A stale epoch stages nothing and returns false before the earlier batch is touched.
        if (!cloud.current(context.epoch)) return false
        // Flush any earlier pending batch before staging this one.
        commitPendingDeletions()

        val idSet = ids.toSet()
        val removedCards = messages()
            .filterIsInstance<HomeCardTask.Card>()
            .filter { it.cardVo?.card_id in idSet }
        val snapshot = context.snapshot
        // With no matching visible card and no snapshot nothing is staged, though the earlier
        // batch has already been committed.
        if (removedCards.isEmpty() && snapshot == null) return false
        pendingCloud = snapshot
        pendingDeleteEpoch = context.epoch
        // The full order is taken before removal, so it still holds the removed ids at their
        // original positions for undo.
        pendingDeleteOrder = messages()
            .filterIsInstance<HomeCardTask.Card>()
            .mapNotNull { it.cardVo?.card_id }
        messages().removeAll(removedCards.toSet())
        pendingDeleteCards = removedCards
        pendingSourceSelection = selection
        pendingDeleteIds.addAll(idSet)
        // Staged ids leave the selection before exit, and exit does nothing for a swipe made
        // outside selection mode.
        selectionProvider().dropSelection(idSet)
        exit()
        refreshList()

        // The undo message uses the sample wording when any staged id is a sample, judged from the
        // snapshot when present, else from the removed cards.
        val sampleEligible = snapshot?.items?.any { it.isSample && it.id in idSet }
            ?: removedCards.any { SampleCards.isSample(it) }
        // Each staged batch gets a new generation, so callbacks of an older undo feedback become
        // no-ops.
        val generation = ++pendingGeneration
        showUndoSnackbar(ids.size, sampleEligible, generation)
        return true
    }

    // Needs a pending epoch; the ticket pairs this batch's generation with that epoch and is
    // remembered for commit.
    private fun showUndoSnackbar(count: Int, sampleEligible: Boolean, generation: Int) {
        val epoch = pendingDeleteEpoch ?: return
        val ticket = HomeDeleteFeedbackPolicy.Ticket(generation, epoch)
        pendingFeedback = ticket
        val message = AppLocaleResolver.quantityString(
            activity,
            if (sampleEligible) R.plurals.home_delete_undo_message
            else R.plurals.home_trashed_undo_message,
            count,
            count,
        )

        feedback.begin(
            ticket,
            message,
            {
                // Undo applies only to the newest batch and only while its epoch is current.
                if (generation == pendingGeneration && cloud.current(epoch)) {
                    undoPendingDeletions()
                    feedback.finishUndo(ticket)
                }
            },
            {
                // The commit callback likewise applies only to the newest batch.
                if (generation == pendingGeneration) commitPendingDeletions()
            },
        )
    }

    private fun undoPendingDeletions() {
        // With nothing pending, a second undo does nothing.
        if (pendingDeleteIds.isEmpty()) return
        // Removed cards are put back into messages using the order taken when they were staged.
        HomeDeletionUndoOrder.restore(
            messages(),
            pendingDeleteCards,
            pendingDeleteOrder,
        )
        pendingDeleteIds.clear()
        pendingDeleteCards = emptyList()
        pendingDeleteOrder = emptyList()
        pendingSourceSelection = null
        pendingCloud = null
        pendingDeleteEpoch = null
        pendingFeedback = null
        refreshList()
    }

    // Takes the staged batch, clears the pending fields, and, when the epoch and context still
    // match, creates and runs a recovery record on the deletion coordinator's scope.
    private fun commitPendingDeletions() {
        if (pendingDeleteIds.isEmpty()) return
        val ids = pendingDeleteIds.toList()
        val selection = pendingSourceSelection
        val snapshot = pendingCloud
        val epoch = pendingDeleteEpoch
        val ticket = pendingFeedback
        // With a snapshot, sample ids come from its sample items among the ids; without one, ids
        // of removed visible sample cards are joined with canonical sample ids.
        val sampleCardIds = snapshot?.items
            ?.filter { it.isSample && it.id in ids }
            ?.map { it.id }
            ?.toSet()
            ?: run {
                // Also count sample ids that are not among the removed visible cards.
                val fromVisibleCards = pendingDeleteCards.filter(SampleCards::isSample).mapNotNull { it.cardVo?.card_id }
                val fromIds = ids.filter(SampleCards::isCanonicalSampleId)
                (fromVisibleCards + fromIds).toSet()
            }
        // Pending state is cleared before the checks below, so a batch that fails them is dropped
        // and no longer counts as pending.
        pendingCloud = null
        pendingDeleteEpoch = null
        pendingSourceSelection = null
        pendingFeedback = null
        pendingDeleteIds.clear()
        pendingDeleteCards = emptyList()
        pendingDeleteOrder = emptyList()

        // A missing epoch or ticket, or a stale epoch, ends here without starting a deletion.
        if (
            epoch == null ||
            ticket == null ||
            !cloud.current(epoch)
        ) return
        val context = HomeDeleteContext.capture(activity) ?: return
        // The freshly captured context token must equal the epoch saved at staging time.
        if (context.token != epoch) return
        // These ids stay hidden through hiddenDeleteIds until the job's finally block removes
        // them.
        deletingIds.addAll(ids)
        feedback.update(
            ticket,
            HomeDeleteFeedbackPolicy.Phase.PROCESSING,
            processingText(ids.size, sampleCardIds.isNotEmpty()),
        )
        FileSyncCoordinator.getInstance(activity.applicationContext)
            .deletionCoordinator
            .scope
            .launch {
                var recordId: String? = null
                try {
                    // A cloud snapshot makes the record a CLOUD deletion; otherwise it is MANUAL.
                    val mode = if (snapshot == null) {
                        HomeDeleteMode.MANUAL
                    } else {
                        HomeDeleteMode.CLOUD
                    }
                    val created = recovery.create(
                        mode,
                        snapshot,
                        ids,
                        sampleCardIds,
                        selection != null,
                        selection,
                        null,
                        context,
                        false,
                    )
                    recordId = created.id
                    // The ticket is mapped right after creation so recovery changes for this
                    // record render into the same feedback.
                    durableTickets[created.id] = ticket
                    // When the host was stopped or the user dismissed the feedback, the new record
                    // is dismissed at once.
                    if (!presentingFeedback || feedback.wasDismissed(ticket)) {
                        recovery.dismiss(created.id)
                    }
                    val executed = recovery.executeOriginal(created.id, false)
                    // Rendering happens only while the captured context is still current.
                    if (context.isCurrent()) renderDurableFeedback(executed.record)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A failure turns the feedback into attention with the read-failed text and a
                    // button that opens the recovery presenter.
                    if (context.isCurrent()) {
                        feedback.update(
                            ticket,
                            HomeDeleteFeedbackPolicy.Phase.ATTENTION,
                            activity.getString(R.string.delete_recovery_read_failed),
                            R.string.cloud_batch_view,
                        ) { recoveryPresenter.show() }
                    }
                } finally {
                    // Runs after success or failure; the record is re-read so the list reloads
                    // when it cannot be read or listInvalidation reports a change.
                    if (context.isCurrent()) {
                        val record = recordId?.let { id ->
                            runCatching { recovery.read(id) }.getOrNull()
                        }
                        deletingIds.removeAll(ids.toSet())
                        if (record == null || listInvalidation.changed(record)) {
                            reloadList(emptySet())
                        }
                    }
                }
            }
    }

    // Acts only when the presented ticket belongs to a durable record, its epoch is current and it
    // was not dismissed; errors in marking are swallowed.
    fun onCloudReadFailure() {
        val ticket = feedback.presentedTicket ?: return
        val recordId = durableTickets.entries.firstOrNull { it.value == ticket }?.key
            ?: return
        if (!cloud.current(ticket.epoch) || feedback.wasDismissed(ticket)) return
        FileSyncCoordinator.getInstance(activity.applicationContext)
            .deletionCoordinator
            .scope
            .launch {
                runCatching { recovery.markCurrentReadUnavailable(recordId) }
            }
    }

    /** True when a selected card in the current list cannot be exported yet. */
    private fun hasKnownExportBlock(ids: List<String>): Boolean {
        // Only cards present in messages are checked; selected ids not in the list never block.
        val selected = ids.toSet()
        return messages().filterIsInstance<HomeCardTask.Card>().any {
            it.cardVo?.card_id in selected &&
                !HomeCardActionEligibility.canExportCard(it)
        }
    }

    // Local mode never exports; in card mode a cloud snapshot is first confirmed with the server,
    // which returns the ids to export.
    internal fun onExportClicked() {
        if (selectionProvider().localOnly) return
        val ids = selectionProvider().selectedIds()
        if (ids.isEmpty()) {
            ToastHelper.showMessage(activity, R.string.home_multi_select_need_selection)
            return
        }
        if (hasKnownExportBlock(ids)) {
            ToastHelper.showMessage(activity, R.string.transcription_export_wait)
            return
        }
        val snapshot = selectionProvider().cloudSnapshot
        if (snapshot == null) {
            exportCards(ids)
            return
        }
        // A confirmation already in flight makes further taps do nothing.
        if (exportConfirmJob?.isActive == true) return
        exportConfirmJob = lifecycleOwner.lifecycleScope.launch {
            try {
                val epoch = cloud.capture()
                val operation = cloud.confirm(snapshot, ids, "export", epoch)
                // requireNotNull throws when the operation has no ids, which the catch below turns
                // into the failure toast.
                if (cloud.current(epoch)) exportCards(requireNotNull(operation.ids))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ToastHelper.showMessage(activity, R.string.cloud_selection_failed)
            }
        }
    }

    // Empty ids or an account that may not export return silently; the block check repeats here
    // because server-confirmed ids arrive without going through onExportClicked.
    fun exportCards(ids: List<String>) {
        if ((ids.isEmpty()) || !canExport()) return
        if (hasKnownExportBlock(ids)) {
            ToastHelper.showMessage(activity, R.string.transcription_export_wait)
            return
        }
        RecordingMoreActionSheet.show(
            context = activity,
            onExportAudio = { showAudioFormatDialog(ids) },
            onExportTranscript = { showTextFormatDialog(ids, ExportContentKind.TRANSCRIPT) },
            onExportSummary = { showTextFormatDialog(ids, ExportContentKind.SUMMARY) },
            subtitle = if (ids.size == 1) {
                activity.getString(R.string.export_sheet_hint_single)
            } else {
                activity.getString(R.string.export_sheet_hint_zip, ids.size)
            },
        )
    }

    private fun showAudioFormatDialog(ids: List<String>) {
        // Every audio format is offered; only ORIGINAL has a localized label, others show their
        // enum name.
        val formats = AudioExportFormat.entries
        val labels = formats.map {
            when (it) {
                AudioExportFormat.ORIGINAL ->
                    activity.getString(R.string.export_audio_original)
                else -> it.name
            }
        }
        val group = buildFormatRadioGroup(labels)
        FigDialog.Builder(activity)
            .setTitle(R.string.export_audio_title)
            .setCustomContent(wrapContent(group))
            .setSecondaryAction(android.R.string.cancel)
            .setPrimaryAction(R.string.export_action) {
                // checkedIndex falls back to 0, so an unchecked group exports the first format.
                val format = formats[checkedIndex(group)]
                runExport(ids) { progress -> BatchExporter.exportAudio(activity, ids, format, progress) }
            }
            .show()
    }

    private fun showTextFormatDialog(ids: List<String>, kind: ExportContentKind) {
        // The fixed list order is also the index order that checkedIndex relies on.
        val formats = listOf(
            TextExportFormat.TXT,
            TextExportFormat.MARKDOWN,
            TextExportFormat.DOCX,
            TextExportFormat.PDF,
        )
        val labels = formats.map { format ->
            when (format) {
                TextExportFormat.TXT -> "TXT"
                TextExportFormat.MARKDOWN -> "Markdown"
                TextExportFormat.DOCX -> "DOCX"
                TextExportFormat.PDF -> "PDF"
            }
        }
        val group = buildFormatRadioGroup(labels)
        // Both options are visible only for transcripts, but their checked values, true by
        // default, go into the options for summaries too.
        val timestamp = MaterialCheckBox(activity).apply {
            text = activity.getString(R.string.export_include_timestamp)
            isChecked = true
            isVisible = kind == ExportContentKind.TRANSCRIPT
        }
        val speaker = MaterialCheckBox(activity).apply {
            text = activity.getString(R.string.export_include_speaker)
            isChecked = true
            isVisible = kind == ExportContentKind.TRANSCRIPT
        }
        FigDialog.Builder(activity)
            .setTitle(
                if (kind == ExportContentKind.TRANSCRIPT) {
                    R.string.export_transcript_title
                } else {
                    R.string.export_summary_title
                },
            )
            .setCustomContent(wrapContent(group, timestamp, speaker))
            .setSecondaryAction(android.R.string.cancel)
            .setPrimaryAction(R.string.export_action) {
                val options = TextExportOptions(
                    kind,
                    formats[checkedIndex(group)],
                    timestamp.isChecked,
                    speaker.isChecked,
                )
                runExport(ids) { progress -> BatchExporter.exportText(activity, ids, options, progress) }
            }
            .show()
    }

    // operation receives a progress callback and returns the batch result; exporting stops here
    // when canExport is false.
    private fun runExport(
        ids: List<String>,
        operation: suspend (suspend (BatchExportProgress) -> Unit) -> BatchExportResult,
    ) {
        if (!canExport()) return
        val status = TextView(activity).apply {
            text = activity.getString(R.string.export_batch_progress_preparing)
        }
        val current = TextView(activity).apply {
            textSize = 13f
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.MIDDLE
            setTextColor(activity.getColor(R.color.fig_note_card_meta))
            visibility = View.GONE
        }
        // The maximum starts at the id count and is replaced by the total reported in progress
        // updates.
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = ids.size
        }

        val progressDialog = FigDialog.Builder(activity)
            .setTitle(R.string.export_batch_title)
            .setCustomContent(wrapContent(status, current, progressBar), FigDialog.ContentScrollMode.FIXED_GESTURE)
            .setCancelable(false)
            .setSecondaryAction(android.R.string.cancel, dismissPolicy = FigDialog.DismissPolicy.NEVER) {
                exportJob?.cancel()
            }
            .show()

        // Selection mode ends as soon as the export starts, while the ids were already captured.
        exit()
        // Launched on lifecycleScope, so a destroyed host cancels the export, as onStop also does.
        exportJob = lifecycleOwner.lifecycleScope.launch {
            try {
                val result = operation { snapshot ->
                    status.text = if (snapshot.failureCount > 0) {
                        // With failures, progress shows completed over total plus the failure count.
                        // For example, 10 items with 6 completed and 2 failed reads "6/10, 2 failed".
                        activity.getString(R.string.export_progress_partial, snapshot.completed, snapshot.total, snapshot.failureCount)
                    } else {
                        activity.getString(R.string.export_progress, snapshot.completed, snapshot.total)
                    }
                    progressBar.max = snapshot.total
                    // Failures advance the bar too; 6 completed and 2 failed give progress 8.
                    progressBar.progress = snapshot.completed + snapshot.failureCount
                    val title = snapshot.currentTitle
                    current.text = title
                    // The current title line is hidden whenever the update carries no title.
                    current.visibility = if (title == null) View.GONE else View.VISIBLE
                }
                // The dialog is closed before the result toast and the share chooser.
                progressDialog.dismiss()
                onExportFinished(result)
            } catch (cancelled: CancellationException) {
                progressDialog.dismiss()
                throw cancelled
            } catch (error: Throwable) {
                progressDialog.dismiss()
                ToastHelper.showMessage(
                    activity,
                    activity.getString(
                        R.string.export_failed_reason,
                        error.message ?: error.javaClass.simpleName,
                    ),
                )
            }
        }
    }

    internal fun onExportFinished(result: BatchExportResult) {
        // Failure lines are made from title and reason, duplicates removed and joined into one
        // string.
        val reason = result.failures
            .map { "${it.title}：${it.reason}" }
            .distinct()
            .joinToString("；")
        val file = result.file
        // Without a file the batch counts as failed and the joined reasons are shown; nothing is
        // shared.
        if (file == null) {
            ToastHelper.showMessage(
                activity,
                activity.getString(R.string.export_failed_reason, reason),
                duration = 3000,
            )
            return
        }

        // All succeeded gives the success count; otherwise the success count, failure count and
        // reasons are shown.
        val message = if (result.failures.isEmpty()) {
            activity.getString(R.string.export_batch_result_all, result.successCount)
        } else {
            activity.getString(R.string.export_batch_result_partial, result.successCount, result.failures.size, reason)
        }
        ToastHelper.showMessage(activity, message, duration = 3000)
        shareExport(activity, file, result.mimeType)
    }

    private fun shareExport(context: Context, file: File, mimeType: String) {
        // The authority is the package name plus ".fileprovider", which must match the
        // FileProvider declared for the app.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    // A blank mime type falls back to application/octet-stream.
                    type = mimeType.takeUnless { it.isBlank() } ?: "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The grant lets the chosen app read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                context.getString(R.string.export_batch_share_title),
            ),
        )
    }

    // Buttons follow the labels' order and the first one starts checked.
    private fun buildFormatRadioGroup(labels: List<String>): RadioGroup =
        RadioGroup(activity).apply {
            orientation = RadioGroup.VERTICAL
            labels.forEachIndexed { index, label ->
                addView(MaterialRadioButton(activity).apply {
                    // Each button gets a generated id so checkedIndex can match it against
                    // checkedRadioButtonId.
                    id = View.generateViewId()
                    text = label
                    isChecked = index == 0
                })
            }
        }

    // Returns the child position of the checked button; with three buttons and the second checked
    // it is 1, and with none checked indexOfFirst gives -1, which becomes 0.
    private fun checkedIndex(radioGroup: RadioGroup): Int =
        (0 until radioGroup.childCount)
            .indexOfFirst { radioGroup.getChildAt(it).id == radioGroup.checkedRadioButtonId }
            .coerceAtLeast(0)

    private fun wrapContent(vararg children: View): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each child spans the
            // dialog width.
            children.forEach { addView(it, LinearLayout.LayoutParams(-1, -2)) }
        }

    // Captured when a deletion is requested; the snapshot is set only for deletions made from the
    // cloud selection.
    private data class DeleteContext(
        val epoch: AccountEpochToken,
        val snapshot: CloudSelectionSnapshot?,
    )

    // Base feedback before original-audio state is merged in; cardSucceeded decides whether that
    // state is shown at all.
    private data class CardFeedback(
        val phase: HomeDeleteFeedbackPolicy.Phase,
        val message: String,
        val label: Int?,
        val action: (() -> Unit)?,
        val cardSucceeded: Boolean,
    )

}
