/*
 * Shows a bottom-sheet dialog that lists cloud batch operations newest first, or the per-item
 * results of one operation, and polls every three seconds while anything shown is unfinished.
 * show() tears down any earlier dialog, stores the account token, builds the sheet and calls
 * load(), which runs a coroutine on the owner's lifecycle scope. The stored token, the current
 * dialog and a generation counter are the shared state. dismiss() and the dismiss listener bump
 * the counter, and canPresent() checks a load's captured ticket, token and sheet against that
 * state before each view write, so superseded reads drop their results. Lifecycle stop and
 * destroy, logout and login all close the sheet.
 */
package com.bravavio.aiows.android.home.multiselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.databinding.RowCloudBatchResultBinding
import com.bravavio.aiows.android.databinding.SheetCloudBatchResultsBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Owns the result/history modal for one account epoch.
 *
 * Every public event clears the previous dialog and captures a fresh request
 * generation. That keeps asynchronous reads that were already in flight from
 * repopulating a list after logout/login or cancellation.
 */
class CloudBatchResultsSheet internal constructor(
    private val activity: AppCompatActivity,
    private val owner: LifecycleOwner,
    private val repository: CloudSelectionRepository,
    private val dialogFactory: () -> BottomSheetDialog = { BottomSheetDialog(activity, R.style.Theme_AIOws_BottomSheet) },
) : DefaultLifecycleObserver {

    // Supplies the title, summary, item and status strings used when building rows below.
    private val copy = CloudBatchCopy(activity)
    // The sheet this instance currently owns; it is compared by identity so callbacks from a
    // replaced sheet can tell they are stale.
    private var dialog: BottomSheetDialog? = null
    // Token captured by the latest show(); it is reset to null whenever the sheet is torn down.
    private var epoch: AccountEpochToken? = null
    // The running load coroutine, cancelled before every new load and on every teardown.
    private var request: Job? = null
    // Bumped by each load, dismiss() and listener teardown; a load keeps its value as a ticket,
    // and any later bump makes that ticket stale.
    private var generation = 0

    // Registering here means EventBus delivery starts at construction and lasts until onDestroy
    // unregisters.
    init {
        owner.lifecycle.addObserver(this)
        EventBusUtils.register(this)
    }

    // Stopping only closes the dialog and invalidates loads; the EventBus registration stays in
    // place.
    override fun onStop(owner: LifecycleOwner) { dismiss() }

    override fun onDestroy(owner: LifecycleOwner) {
        dismiss()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogout(event: AppEvent.LogoutEvent) {
        // With no stored token, the let yields null, which is not true, so dismiss() runs anyway.
        // Then it only cancels and bumps the counter. With a token, the sheet closes unless the
        // repository still reports that token current.
        if (epoch?.let(repository::current) != true) dismiss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(event: AppEvent.LoginSuccess) {
        if (epoch?.let(repository::current) != true) dismiss()
    }

    fun show(
        operation: CloudBatchOperation?,
        captured: AccountEpochToken,
        /** Opened from the history list, so back returns there. */
        fromHistory: Boolean = false,
    ) {
        // A stale token opens nothing and leaves any dialog already showing untouched.
        if (!repository.current(captured)) return
        // Teardown comes before assigning epoch, because dismiss() clears epoch.
        dismiss()
        epoch = captured

        val binding = SheetCloudBatchResultsBinding.inflate(LayoutInflater.from(activity))
        val sheet = dialogFactory()
        binding.cloudResultsList.layoutManager = LinearLayoutManager(activity)
        binding.cloudResultsList.adapter = ResultsAdapter()
        // Assigned before show() and load() so that canPresent's identity check matches this
        // sheet.
        dialog = sheet
        sheet.setContentView(binding.root)

        binding.cloudResultsDone.setOnClickListener { dismiss() }
        // Back returns to the history list.
        binding.cloudResultsBack.isVisible = fromHistory
        // Reopens the history view. It passes fromHistory as false, so that view hides its own
        // back button.
        binding.cloudResultsBack.setOnClickListener { show(null, captured) }
        // Registered on the sheet's own dispatcher so the callback goes away with the dialog. From
        // history, back reopens the list only while the account is still current.
        sheet.onBackPressedDispatcher.addCallback {
            // If the token is stale, the history list is not reopened; the sheet just closes.
            if (fromHistory && repository.current(captured)) show(null, captured)
            else dismiss()
        }
        sheet.setOnDismissListener {
            // This covers swipe and outside-tap closes that bypass dismiss(). The identity check
            // stops an old sheet's late dismissal from cancelling a newer sheet's load or clearing
            // its state.
            if (dialog === sheet) {
                request?.cancel()
                generation++
                dialog = null
                epoch = null
            }
        }
        sheet.setOnShowListener {
            // If the material container is not found, the sheet keeps its default sizing.
            sheet.findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet,
            )?.let { sheetView ->
                // Open at 80% of the screen height, fully expanded.
                sheetView.layoutParams.height =
                    (activity.resources.displayMetrics.heightPixels * 0.80f).toInt()
                BottomSheetBehavior.from(sheetView).apply {
                    // Skipping the collapsed state makes a drag down go straight to hidden rather
                    // than stopping at a peek height.
                    skipCollapsed = true
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
        // Refresh repeats the same load. load() hides the button, and it is shown again only after
        // a failed read.
        binding.cloudResultsRefresh.setOnClickListener {
            load(binding, operation, captured, sheet)
        }
        // The sheet must be showing before load(). The coroutine can reach canPresent before its
        // first real suspension, and canPresent needs isShowing to be true.
        sheet.show()
        load(binding, operation, captured, sheet)
    }

    // Callable with no dialog: it still cancels the request and bumps the counter.
    fun dismiss() {
        request?.cancel()
        // The counter is bumped before the dialog closes, so a load resuming afterwards sees a
        // ticket mismatch.
        generation++
        dialog?.dismiss()
        dialog = null
        epoch = null
    }

    private fun load(
        binding: SheetCloudBatchResultsBinding,
        selected: CloudBatchOperation?,
        captured: AccountEpochToken,
        sheet: BottomSheetDialog,
    ) {
        // A stale token closes the sheet only if it is still the owned one for this token. A
        // Refresh tap on an old sheet therefore cannot close a newer one.
        if (!repository.current(captured)) {
            if (dialog === sheet && epoch == captured) dismiss()
            return
        }
        request?.cancel()
        // This load's ticket; every later bump of generation makes it stale.
        val ticket = ++generation
        binding.cloudResultsTitle.setText(
            if (selected == null) R.string.cloud_batch_history else R.string.cloud_batch_result_details,
        )
        // Clears previous content so a refresh or retry never shows old data next to the spinner.
        binding.cloudResultsDate.text = ""
        binding.cloudResultsSummary.text = ""
        val list = binding.cloudResultsList.adapter as ResultsAdapter
        list.submit(emptyList())
        // Reset the sheet to its loading state.
        binding.cloudResultsLoading.isVisible = true
        // The button text is set to retry now but stays hidden until the catch block reveals it.
        binding.cloudResultsRefresh.setText(R.string.retry)
        binding.cloudResultsRefresh.isVisible = false
        binding.cloudResultsExplanation.isVisible = false

        // lifecycleScope cancels this coroutine when the owner is destroyed.
        request = owner.lifecycleScope.launch {
            try {
                // Each pass reads, renders and yields a pending flag; the loop repeats only while
                // that flag is true.
                while (true) {
                    val pending = if (selected == null) {
                        val operations = CloudBatchPresentationPolicy.newestFirst(
                            repository.list(captured),
                        )
                        // Checked after the suspending read and before touching any views.
                        if (!canPresent(ticket, captured, sheet)) return@launch
                        // The summary line is shown only for an empty history, carrying the
                        // no-results text.
                        binding.cloudResultsSummary.isVisible = operations.isEmpty()
                        binding.cloudResultsSummary.setText(R.string.cloud_batch_no_results)
                        list.submit(
                            operations.map { operation ->
                                ResultRow(
                                    title = copy.title(operation),
                                    metadata = listOfNotNull(
                                        DateFormatter.formatIsoToCustomOrNull(
                                            activity,
                                            operation.createdAt,
                                        ),
                                        activity.getString(
                                            R.string.cloud_batch_total,
                                            operation.selectedCount,
                                        ),
                                    ).joinToString(" · "),
                                    summary = copy.summary(operation),
                                    attention = CloudBatchPresentationPolicy
                                        .needsReview(operation),
                                    action = {
                                        if (repository.current(captured)) {
                                            // show() closes this history sheet first, then opens
                                            // the operation's details with back enabled.
                                            show(operation, captured, fromHistory = true)
                                        }
                                    },
                                )
                            },
                        )
                        // Polling continues while any listed operation is unfinished.
                        operations.any { !it.finished }
                    } else {
                        // The operation is re-read by id on every pass, so only the id of selected
                        // is used here.
                        val current = repository.read(selected.operationId, captured)
                        val items = repository.items(current, captured)
                        if (!canPresent(ticket, captured, sheet)) return@launch
                        binding.cloudResultsTitle.text = copy.title(current)
                        binding.cloudResultsDate.text = listOfNotNull(
                            DateFormatter.formatIsoToCustomOrNull(activity, current.createdAt),
                            activity.getString(
                                R.string.cloud_batch_total,
                                current.selectedCount,
                            ),
                        ).joinToString(" · ")
                        binding.cloudResultsSummary.isVisible = true
                        binding.cloudResultsSummary.text = copy.summary(current)
                        // For example, three client sample ids show the explanation, using the
                        // quantity form for 3.
                        binding.cloudResultsExplanation.isVisible =
                            current.clientSampleIds.isNotEmpty()
                        if (current.clientSampleIds.isNotEmpty()) {
                            binding.cloudResultsExplanation.text =
                                AppLocaleResolver.quantityString(
                                    activity,
                                    R.plurals.delete_feedback_sample_scope,
                                    current.clientSampleIds.size,
                                    current.clientSampleIds.size,
                                )
                        }
                        // Example: items with statuses failed, done and skipped give a
                        // needs-review heading, then the failed and skipped rows, then an
                        // other-items heading, then the done row.
                        val attention = items.filter {
                            it.status in setOf("failed", "skipped", "unknown")
                        }
                        val rows = mutableListOf<ResultRow>().apply {
                            if (attention.isNotEmpty()) {
                                add(
                                    ResultRow(
                                        activity.getString(R.string.cloud_batch_needs_review),
                                        heading = true,
                                    ),
                                )
                                addAll(
                                    attention.map { item ->
                                        ResultRow(
                                            copy.itemTitle(item, current),
                                            copy.itemLocation(item, current),
                                            copy.itemStatus(item),
                                            attention = true,
                                        )
                                    },
                                )
                            }
                            // Everything not in the attention list, kept in its original order.
                            val others = items.filter { it !in attention }
                            if (others.isNotEmpty()) {
                                // The other-items heading appears only when a needs-review section
                                // comes before it.
                                if (attention.isNotEmpty()) {
                                    add(
                                        ResultRow(
                                            activity.getString(R.string.cloud_batch_other_items),
                                            heading = true,
                                        ),
                                    )
                                }
                                addAll(
                                    others.map { item ->
                                        ResultRow(
                                            copy.itemTitle(item, current),
                                            copy.itemLocation(item, current),
                                            copy.itemStatus(item),
                                        )
                                    },
                                )
                            }
                        }
                        list.submit(rows)
                        // The details view polls until the operation reports it is finished.
                        !current.finished
                    }
                    // Hide the spinner once content is shown, before waiting
                    // to poll again.
                    binding.cloudResultsLoading.isVisible = false
                    // The spinner was hidden just above, so finished content stays visible without
                    // it.
                    if (!pending) break
                    delay(3_000)
                    // Checked after the wait; the break still passes through finally.
                    if (!canPresent(ticket, captured, sheet)) break
                }
            } catch (e: CancellationException) {
                // Called for its side effect: if this load is current but its token went stale,
                // canPresent closes the sheet. Cancellation is then rethrown.
                canPresent(ticket, captured, sheet)
                throw e
            } catch (_: Exception) {
                // Any other read failure shows the read-failed text and the Refresh button, but
                // only on a sheet that is still current.
                if (canPresent(ticket, captured, sheet)) {
                    binding.cloudResultsSummary.isVisible = true
                    binding.cloudResultsSummary.setText(R.string.cloud_batch_read_failed)
                    binding.cloudResultsRefresh.isVisible = true
                }
            } finally {
                // Runs on every exit path, including early returns and breaks, and touches views
                // only if this load is still current.
                if (canPresent(ticket, captured, sheet)) {
                    binding.cloudResultsLoading.isVisible = false
                }
            }
        }
    }

    private fun canPresent(
        ticket: Int,
        captured: AccountEpochToken,
        sheet: BottomSheetDialog,
    ): Boolean {
        // A superseded load gets false here with no side effects.
        if (ticket != generation || epoch != captured || dialog !== sheet || !sheet.isShowing) {
            return false
        }
        // The load and sheet still match, but the account token is no longer current, so the sheet
        // closes itself.
        if (!repository.current(captured)) {
            dismiss()
            return false
        }
        return true
    }

    // Equality compares action lambdas by reference. History rows get new lambdas on every poll,
    // so they never equal the previous list. Action-less detail rows with unchanged text do
    // compare equal.
    private data class ResultRow(
        val title: String,
        val metadata: String = "",
        val summary: String = "",
        val attention: Boolean = false,
        val heading: Boolean = false,
        val action: (() -> Unit)? = null,
    )

    private class ResultsAdapter : RecyclerView.Adapter<RowHolder>() {
        private var rows: List<ResultRow> = emptyList()

        /**
         * An equal list skips the rebind; any change redraws the whole list.
         */
        fun submit(next: List<ResultRow>) {
            if (rows == next) return
            rows = next
            notifyDataSetChanged()
        }

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val binding = RowCloudBatchResultBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false,
            )
            return RowHolder(binding)
        }

        /**
         * Heading rows get a transparent background. Having an action alone drives the chevron,
         * clickability and focus.
         */
        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val row = rows[position]
            with(holder.binding) {
                cloudResultTitle.text = row.title
                cloudResultMetadata.text = row.metadata
                cloudResultMetadata.isVisible = row.metadata.isNotEmpty()
                cloudResultSummary.text = row.summary
                cloudResultSummary.isVisible = row.summary.isNotEmpty()
                // Attention rows use the notice text color, and all other rows the subtitle color.
                cloudResultSummary.setTextColor(
                    ContextCompat.getColor(
                        root.context,
                        if (row.attention) R.color.fig_trash_notice_text
                        else R.color.fig_import_subtitle,
                    ),
                )
                cloudResultChevron.isVisible = row.action != null
                root.setBackgroundResource(
                    if (row.heading) android.R.color.transparent
                    else R.drawable.bg_fig_import_bar,
                )
                root.isClickable = row.action != null
                root.isFocusable = row.action != null
                // A null action sets a null listener, which clears a listener left on a recycled
                // holder.
                root.setOnClickListener(row.action?.let { action -> View.OnClickListener { action() } })
            }
        }
    }

    // Holds the row binding so onBindViewHolder can reach its views.
    private class RowHolder(
        val binding: RowCloudBatchResultBinding,
    ) : RecyclerView.ViewHolder(binding.root)
}
