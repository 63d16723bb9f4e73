/*
 * Shows two bottom sheets for device reset: a confirmation sheet whose action stays disabled until
 * its checkbox row is ticked, and an offline notice with reconnect, later, close and
 * remove-from-account choices. In the confirmation sheet, click listeners and an optional
 * coroutine that polls every 100 ms share local flags (dismissed, destructiveStarted) and the
 * count and read jobs. The coroutine watches a count key and reloads a pending-files count
 * whenever that key changes. Dismissing the sheet cancels its coroutine scope, and confirming
 * cancels and joins the count jobs before onConfirm runs.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.isGone
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.databinding.SheetDdResetConfirmBinding
import com.bravavio.aiows.android.databinding.SheetDdResetOfflineBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** Bottom sheets for confirming a device reset and for the offline notice. */
object DeviceResetSheets {

    fun showResetConfirm(
        context: Context,
        titleRes: Int = R.string.dd_reset_sheet_title,
        messageRes: Int = R.string.dd_reset_sheet_message,
        hintRes: Int = R.string.dd_reset_sheet_confirm_hint,
        actionRes: Int = R.string.dd_reset_sheet_action,
        unbindsDevice: Boolean = true,
        loadPendingCount: (suspend () -> Int?)? = null,
        countScopeIsCurrent: () -> Boolean = { true },
        readScope: (() -> DeviceResetCountScope?)? = null,
        onRemoveFromAccount: () -> Unit,
        onConfirm: () -> Unit
    ) {
        val binding = SheetDdResetConfirmBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet)
        dialog.setContentView(binding.root)
        val lifecycleOwner = context as? LifecycleOwner
        // The SupervisorJob is a child of the lifecycle owner's Job when the context is a
        // LifecycleOwner, so polling stops when that lifecycle ends as well as on dismissal; a
        // failed child does not cancel its siblings.
        val scope = CoroutineScope(
            SupervisorJob(lifecycleOwner?.lifecycleScope?.coroutineContext?.get(Job)) +
                Dispatchers.Main.immediate
        )
        var countJob: Job? = null
        var readJob: Job? = null
        var dismissed = false
        var destructiveStarted = false
        binding.resetSheetTitle.setText(titleRes)
        binding.resetSheetMessage.setText(messageRes)
        binding.resetSheetConfirmHint.setText(hintRes)
        binding.resetSheetAction.setText(actionRes)
        binding.resetSheetUnbindNotice.visibility = if (unbindsDevice) View.VISIBLE else View.GONE
        binding.resetSheetAction.isEnabled = false
        // Tapping anywhere on the row toggles the checkbox, and the action is enabled only while
        // it is checked. Once the reset has started, taps are ignored so the box cannot be
        // unticked.
        binding.resetSheetConfirmRow.setOnClickListener {
            if (destructiveStarted) return@setOnClickListener
            binding.resetSheetCheckbox.isChecked = !binding.resetSheetCheckbox.isChecked
            binding.resetSheetAction.isEnabled = binding.resetSheetCheckbox.isChecked
        }
        // destructiveStarted makes this run at most once per sheet; later taps are ignored.
        binding.resetSheetAction.setOnClickListener {
            if (!binding.resetSheetCheckbox.isChecked || destructiveStarted) return@setOnClickListener
            destructiveStarted = true
            binding.resetSheetAction.isEnabled = false
            val countJobSnapshot = countJob
            val readJobSnapshot = readJob
            listOfNotNull(countJobSnapshot, readJobSnapshot).forEach(Job::cancel)
            val owner = lifecycleOwner
            // The lifecycle scope is preferred because dismissing the sheet cancels scope, and
            // that would otherwise cancel this coroutine as well.
            val destructiveScope = owner?.lifecycleScope ?: scope
            destructiveScope.launch {
                // Waiting for the cancelled jobs to finish means no count read can update the
                // views after the reset begins; if the sheet was dismissed meanwhile, onConfirm is
                // skipped.
                listOfNotNull(countJobSnapshot, readJobSnapshot).joinAll()
                if (!dismissed) {
                    dialog.dismiss()
                    onConfirm()
                }
            }
        }
        binding.resetSheetClose.setOnClickListener { dialog.dismiss() }
        // OR-ing in the underline flag keeps the view's existing paint flags.
        binding.resetSheetRemoveLink.paintFlags =
            binding.resetSheetRemoveLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.resetSheetRemoveLink.setOnClickListener {
            dialog.dismiss()
            onRemoveFromAccount()
        }
        // Every path out of the sheet, including close, the remove link and confirmation, ends
        // here, which stops the polling and any count read.
        dialog.setOnDismissListener {
            dismissed = true
            scope.cancel()
        }
        if (loadPendingCount != null) {
            countJob = scope.launch {
                // This starts as a fresh object rather than null, so even a first key of null
                // counts as a change.
                var lastKey: Any? = Any()
                while (isActive) {
                    // The key is whatever readScope returns when it is given; otherwise it is Unit
                    // while countScopeIsCurrent() holds and null when it does not. A null key
                    // means no count is shown.
                    val key = if (readScope != null) {
                        readScope()
                    } else if (countScopeIsCurrent()) {
                        Unit
                    } else {
                        null
                    }
                    if (key != lastKey) {
                        lastKey = key
                        // The old count is hidden at once so a stale number never shows for a new
                        // key.
                        binding.resetSheetPendingFiles.isGone = true
                        readJob?.cancelAndJoin()
                        if (key != null) {
                            // The scope may have changed while the previous read was being cancelled.
                            val launchKey = if (readScope != null) {
                                readScope()
                            } else if (countScopeIsCurrent()) {
                                Unit
                            } else {
                                null
                            }
                            // If the key moved on, nothing is launched here; lastKey already holds
                            // the older key, so the next poll sees the difference and handles it.
                            if (launchKey == key) {
                                readJob = scope.launch {
                                    // Cancellation is rethrown so cancelAndJoin and scope.cancel
                                    // can end this read. Any other failure becomes null, which
                                    // leaves the label hidden.
                                    val count = try {
                                        loadPendingCount()
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (_: Exception) {
                                        null
                                    }
                                    val currentKey = if (readScope != null) {
                                        readScope()
                                    } else if (countScopeIsCurrent()) {
                                        Unit
                                    } else {
                                        null
                                    }
                                    // The key is checked again after the suspend call, because a
                                    // result for an old key must not be shown. For example, a
                                    // count of 3 with an unchanged key shows the plural text for
                                    // 3, while 0 or a failed load leaves the label hidden.
                                    if (
                                        dismissed ||
                                        currentKey != key ||
                                        count == null ||
                                        count <= 0
                                    ) {
                                        return@launch
                                    }
                                    binding.resetSheetPendingFiles.text =
                                        AppLocaleResolver.quantityString(
                                            context,
                                            R.plurals.device_reset_pending_files,
                                            count,
                                            count
                                        )
                                    binding.resetSheetPendingFiles.isGone = false
                                }
                            }
                        }
                    }
                    // Polls every 100 ms; the delay is also the suspension point where
                    // cancellation stops the loop.
                    delay(100)
                }
            }
        }
        dialog.show()
    }

    /**
     * Shows the offline sheet. Every button dismisses it; reconnect and the remove link then call
     * their callbacks, while later and close only dismiss.
     */
    fun showOfflineNotice(
        context: Context,
        onReconnect: () -> Unit,
        onRemoveFromAccount: () -> Unit
    ) {
        val binding = SheetDdResetOfflineBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet)
        dialog.setContentView(binding.root)
        binding.offlineSheetRemoveLink.paintFlags =
            binding.offlineSheetRemoveLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.offlineSheetReconnect.setOnClickListener {
            dialog.dismiss()
            onReconnect()
        }
        binding.offlineSheetLater.setOnClickListener { dialog.dismiss() }
        binding.offlineSheetClose.setOnClickListener { dialog.dismiss() }
        binding.offlineSheetRemoveLink.setOnClickListener {
            dialog.dismiss()
            onRemoveFromAccount()
        }
        dialog.show()
    }
}
