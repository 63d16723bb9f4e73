package com.bravavio.aiows.android.home.view

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.ota.FirmwareHomePromptOffer
import com.bravavio.aiows.android.box.ota.FirmwareHomePromptReceipts
import com.bravavio.aiows.android.common.dialog.FigDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Displays the Home firmware prompt for the current offer.
 *
 * While the owner is resumed the offer is polled; the prompt is shown only for
 * an eligible offer with unseen receipts while the window has focus, and is
 * withdrawn as soon as the offer changes or stops being eligible.
 */
internal class HomeFirmwarePromptController(
    private val context: Context,
    private val receipts: FirmwareHomePromptReceipts,
    private val offer: () -> FirmwareHomePromptOffer?,
    private val eligible: () -> Boolean,
    private val hasWindowFocus: () -> Boolean,
    private val open: (FirmwareHomePromptOffer) -> Unit,
) {
    private var dialog: FigDialog? = null
    private var displayed: FirmwareHomePromptOffer? = null

    fun attach(owner: LifecycleOwner) {
        owner.lifecycleScope.launch {
            // Polling runs only while the owner is resumed. Leaving that state always withdraws
            // the prompt through finally.
            owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                try {
                    while (true) {
                        refresh()
                        delay(POLL_INTERVAL_MS)
                    }
                } finally {
                    interrupt()
                }
            }
        }
    }

    internal fun refresh() {
        val current = offer()
        // An ineligible state, or an offer that differs from the displayed one, withdraws the
        // prompt without acknowledging it.
        if (!eligible() || displayed != null && current != displayed) {
            interrupt()
            return
        }
        if (dialog != null || current == null || !hasWindowFocus()) return
        // Offers whose receipts have all been seen are never prompted again.
        if (receipts.unseen(current.receiptKeys).isEmpty()) {
            return
        }
        // Remember the shown offer; a different offer supersedes this alert.
        displayed = current
        val shown = FigDialog.Builder(context)
            .setStackedActions(true)
            .setTitle(R.string.firmware_home_prompt_title)
            .setMessage(current.message)
            .setPrimaryAction(
                R.string.firmware_home_prompt_view,
                dismissPolicy = FigDialog.DismissPolicy.BEFORE_ACTION,
            ) { act(current, viewUpdate = true) }
            .setSecondaryAction(R.string.firmware_home_prompt_later) { act(current, viewUpdate = false) }
            // Cancelling counts as choosing "later".
            .setOnCancelListener { act(current, viewUpdate = false) }
            .build()
        dialog = shown
        shown.setOnDismissListener {
            // A dismiss from a prompt that has already been replaced must not clear the state of
            // the newer one.
            if (dialog === shown) {
                dialog = null
                displayed = null
            }
        }
        shown.show()
    }

    private fun act(captured: FirmwareHomePromptOffer, viewUpdate: Boolean) {
        // The offer is checked again at click time. A stale or ineligible offer is withdrawn and
        // not acknowledged.
        if (offer() != captured || !eligible()) {
            interrupt()
            return
        }
        receipts.acknowledge(captured)
        // Eligibility is checked again after acknowledging before the update is opened.
        if (viewUpdate && eligible()) {
            open(captured)
        }
    }

    /** Dismisses the prompt without acknowledging the offer. */
    fun interrupt() {
        displayed = null
        dialog?.dismiss()
        dialog = null
    }

    private companion object {
        const val POLL_INTERVAL_MS = 500L
    }
}
