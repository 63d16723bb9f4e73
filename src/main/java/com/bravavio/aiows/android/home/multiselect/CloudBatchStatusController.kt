/*
 * Polls cloud batch operations for the current account while the owner is started, shows the most
 * relevant one in an optional banner, and applies finished operations' item states to local
 * stores. A coroutine loop captures an account epoch, lists operations, reconciles each finished
 * one once per epoch, then waits on a conflated refresh channel or a timeout. render() derives
 * every banner view from the last rows, a read-receipt set kept in shared preferences, the
 * suppression flag and whether the last read succeeded. Epoch changes, logout and login clear what
 * is shown, so state from another account never stays visible.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import com.bravavio.aiows.android.common.utils.CardDeletionHelper
import com.bravavio.aiows.android.home.cache.ChatConversationRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.HttpException
import java.util.concurrent.CancellationException

class CloudBatchStatusController(
    private val activity: AppCompatActivity,
    owner: LifecycleOwner,
    private val banner: CloudBatchStatusView?,
    private val allowsHistory: Boolean = true,
    private val historyEntry: View? = null,
    private val onReadFailure: () -> Unit = {},
    private val onFresh: (List<CloudBatchOperation>) -> Unit = {},
) {
    val repository = CloudSelectionRepository(activity)
    private val results = banner?.let { CloudBatchResultsSheet(activity, owner, repository) }

    private val copy = CloudBatchCopy(activity)
    // Pairs of epoch and operation id already reconciled, so later polls do not reapply cloud
    // state. The set is cleared whenever the captured epoch changes.
    val applied = mutableSetOf<Pair<AccountEpochToken, String>>()
    // rows holds the last accepted list. available turns false after a failed read and true again
    // after the next accepted list.
    private var rows: List<CloudBatchOperation> = emptyList(); private var available = true
    var displayEpoch: AccountEpochToken? = null
    // Operations with these ids are left out when picking the banner record, but still count
    // toward the history decision in render().
    private var locallyRepresentedOperations = emptySet<String>()
    private val preferences = activity.getSharedPreferences("cloud-batch-receipts-v1", Context.MODE_PRIVATE)
    private val lifecycle = owner.lifecycle; private val scope = owner.lifecycleScope
    // The channel is conflated, so several refresh requests made while the loop is busy collapse
    // into one wake-up. autoHideKey identifies the pending auto-acknowledge so render() does not
    // restart its timer when nothing changed.
    val refreshSignal = Channel<Unit>(Channel.CONFLATED); private var suppressed = false; private var presented: CloudBatchOperation? = null; private var autoHide: Job? = null; private var autoHideKey: String? = null
    init {
        EventBusUtils.register(this)
        // Pairs the event bus registration above with unregistration when the owner is destroyed.
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver { override fun onDestroy(owner: LifecycleOwner) { EventBusUtils.unregister(this@CloudBatchStatusController) } })
        historyEntry?.setOnClickListener { showHistory() }
        // After a failed read, tapping the message or history button retries instead of opening
        // history.
        banner?.apply { message.setOnClickListener { if (!available) refresh() else if (allowsHistory) showHistory() }; this.history.setOnClickListener { if (!available) refresh() else if (allowsHistory) showHistory() }
            viewAction.setOnClickListener { displayEpoch?.let { epoch -> presented?.let { if (available && repository.current(epoch)) results?.show(it, epoch) } } }
            dismiss.setOnClickListener { presented?.let(::acknowledge) } }
        // Repository-wide refresh broadcasts wake the polling loop. trySend on a conflated channel
        // does not suspend.
        owner.lifecycleScope.launch { CloudSelectionRepository.refreshes.collect { refreshSignal.trySend(Unit) } }; owner.lifecycleScope.launch {
        // repeatOnLifecycle cancels the loop when the owner stops and restarts it on start, so
        // polling runs only while started.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // A failing capture gives a null epoch, which is handled like having no account.
                var quiescent = false; val epoch = runCatching { repository.capture() }.getOrNull()
                // On an epoch change, old rows, reconcile marks and the open sheet are dropped
                // before anything new is drawn.
                if (displayEpoch != epoch) { displayEpoch = epoch; rows = emptyList(); applied.clear(); results?.dismiss(); render() }
                if (epoch == null) { rows = emptyList(); render() }
                else try {
                // The revision is read before the request, so a local mutation made while list()
                // runs makes the check below discard the result.
                val revision = CloudSelectionRepository.mutationRevision; val fresh = repository.list(epoch)
                // Results are only used if the account and the local mutation revision are unchanged
                if (repository.current(epoch) && revision == CloudSelectionRepository.mutationRevision) {
                // Only finished operations are reconciled. An id is marked applied only when
                // reconcile returns true, so an interrupted reconcile is retried on the next poll.
                rows = fresh; available = true; render(); for (op in fresh.filter { it.finished }) {
                    if (applied.contains(epoch to op.operationId) || !reconcile(op, epoch)) continue; applied.add(epoch to op.operationId)
                }
                // Checked again because reconcile suspends and the account or revision may have
                // changed meanwhile.
                if (repository.current(epoch) && revision == CloudSelectionRepository.mutationRevision) onFresh(fresh) }
                } catch (e: CancellationException) { throw e } catch (e: Exception) { available = false; if (!repository.current(epoch)) rows = emptyList(); banner?.message?.setText(R.string.cloud_batch_read_failed); render(); if (repository.current(epoch)) onReadFailure(); quiescent = rows.isEmpty() && e is HttpException && e.code() in setOf(404, 501) }
                // Unsupported endpoint: wait for an explicit refresh; otherwise poll faster while a batch is running
                if (quiescent) refreshSignal.receive() else withTimeoutOrNull(if (rows.all { it.finished }) 15_000L else 3_000L) { refreshSignal.receive() }
            }
        } } }
    // A logout that leaves the displayed epoch current is ignored; otherwise the display is
    // retired.
    @Subscribe(threadMode = ThreadMode.MAIN) fun onLogout(event: AppEvent.LogoutEvent) { displayEpoch?.takeIf { repository.current(it) }?.let { return }; retireDisplay() }
    @Subscribe(threadMode = ThreadMode.MAIN) fun onLogin(event: AppEvent.LoginSuccess) { displayEpoch?.takeIf { repository.current(it) }?.let { return }; retireDisplay() }
    // Clears everything shown, then requests a refresh so the loop captures the new account.
    private fun retireDisplay() { displayEpoch = null; rows = emptyList(); presented = null; autoHide?.cancel(); results?.dismiss(); render(); refresh() }
    fun setLocallyRepresentedOperations(ids: Set<String>) { locallyRepresentedOperations = ids; render() }
    fun setSuppressed(value: Boolean) { suppressed = value; render() }
    fun refresh() { refreshSignal.trySend(Unit) }
    private fun receiptKey(op: CloudBatchOperation) = CloudBatchPresentationPolicy.receiptKey(op); private fun preferenceKey(): String? = displayEpoch?.takeIf { repository.current(it) }?.let { "read:${it.ownerFingerprint}" }
    // Does nothing without a current epoch. The stored set is intersected with "<id>:active" and
    // "<id>:completed" for the current rows, so receipts for operations no longer listed are
    // dropped. For example, with rows a and b, a stored "x:completed" is removed on the next
    // acknowledge.
    private fun acknowledge(op: CloudBatchOperation) { val key = preferenceKey() ?: return; val read = preferences.getStringSet(key, emptySet()).orEmpty().toMutableSet().apply { add(receiptKey(op)) }; preferences.edit().putStringSet(key, read.intersect(rows.flatMap { listOf("${it.operationId}:active", "${it.operationId}:completed") }.toSet())).apply(); render() }
    fun render() {
        // Without a current epoch the banner, its history button and the results sheet are all
        // hidden.
        val banner = banner ?: return; val epoch = displayEpoch?.takeIf { repository.current(it) } ?: run { presented = null; banner.visibility = View.GONE; banner.history.visibility = View.GONE; results?.dismiss(); return }
        val key = preferenceKey(); val read = key?.let { preferences.getStringSet(it, emptySet()) }.orEmpty(); val visibleRows = rows.filterNot { it.operationId in locallyRepresentedOperations }
        val record = CloudBatchPresentationPolicy.presented(visibleRows, read, allowsHistory); presented = record
        // The banner offers history itself only when no separate history entry view was given.
        val historyAvailable = historyEntry == null && CloudBatchPresentationPolicy.showsHistory(rows, allowsHistory); banner.visibility = if (!suppressed && (record != null || historyAvailable)) View.VISIBLE else View.GONE
        // The history button doubles as retry when the read failed but a record is still shown.
        banner.history.visibility = if (historyEntry == null && banner.visibility == View.VISIBLE && (historyAvailable || (!available && record != null))) View.VISIBLE else View.GONE
        banner.message.isClickable = !available || allowsHistory; banner.message.isFocusable = !available || allowsHistory
        banner.summary.visibility = if (!suppressed && (record != null || (!available && historyAvailable))) View.VISIBLE else View.GONE; banner.dismiss.visibility = if (record != null) View.VISIBLE else View.GONE
        // Amber means a failed read or a record needing review, blue a running record, green a
        // finished one.
        banner.viewAction.visibility = if (available && record != null) View.VISIBLE else View.GONE; val review = record != null && CloudBatchPresentationPolicy.needsReview(record); val active = record != null && !record.finished; banner.iconWrap.setBackgroundResource(if (!available || review) R.drawable.bg_fig_import_icon_amber else if (active) R.drawable.bg_fig_import_icon_blue else R.drawable.bg_fig_import_icon_green)
        banner.icon.setImageResource(if (!available || review) R.drawable.ic_fig_import_alert_amber else if (active) R.drawable.ic_fig_import_refresh else R.drawable.ic_fig_import_check)
        banner.title.text = if (available) record?.let(copy::title).orEmpty() else activity.getString(R.string.cloud_batch_title); banner.message.text = if (available) record?.let(copy::summary).orEmpty() else activity.getString(R.string.cloud_batch_read_failed); banner.history.setText(if (!available) R.string.retry else if (rows.any { !it.finished }) R.string.cloud_batch_history_running else R.string.cloud_batch_history)
        // A finished batch with no non-success counts is acknowledged automatically after a short delay
        val nextKey = if (!suppressed && available && record?.finished == true && record.counts.orEmpty().filterKeys { it != "succeeded" }.values.all { it == 0 }) preferenceKey() + receiptKey(record) else null
        // A changed key cancels the old timer. After 5000 ms the record is acknowledged only if
        // the owner is still started, the banner is not suppressed and the same record is still
        // presented.
        if (nextKey != autoHideKey) { autoHide?.cancel(); autoHideKey = nextKey; autoHide = nextKey?.let { scope.launch { delay(5000); autoHideKey = null; if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !suppressed && presented == record) acknowledge(requireNotNull(record)) } } }
    }
    // Captures a fresh epoch instead of using displayEpoch, and opens the sheet without a
    // preselected operation.
    private fun showHistory() { val epoch = runCatching { repository.capture() }.getOrNull() ?: return; if (repository.current(epoch) && allowsHistory) results?.show(null, epoch) }
    // Returns true only if the epoch stayed current through every item. Items of "recording" and
    // "chat_session" operations go to their stores; other entity types apply nothing yet still
    // return true.
    private suspend fun reconcile(op: CloudBatchOperation, epoch: AccountEpochToken): Boolean {
        val changed = repository.items(op, epoch)
        if (!repository.current(epoch)) return false
        for (item in changed) { if (!repository.current(epoch)) return false; if (op.entityType == "recording") CardDeletionHelper.applyFreshCloudState(activity.applicationContext, op, item, epoch) else if (op.entityType == "chat_session") ChatConversationRepository.getInstance(activity).applyFreshCloudState(item.itemId, item.currentState, epoch) }
        // One card refresh event is posted per reconciled operation, and only while the epoch is
        // still current.
        if (repository.current(epoch)) EventBusUtils.post(AppEvent.RefreshCardEvent); return repository.current(epoch) }
}
