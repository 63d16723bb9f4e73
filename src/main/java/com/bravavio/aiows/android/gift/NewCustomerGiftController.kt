/*
 * Drives a new-customer gift entry and claim dialog for the account signed in when the controller
 * is built. In chat mode the entry opens the dialog; in home mode it is a widget that either opens
 * the chat screen with OPEN_GIFT or dismisses itself. A ticket captured from AccountEpochGates
 * guards the network calls and preference writes, so once the account changes they throw
 * CancellationException or return early. NewCustomerGiftFlow holds the phase, snapshot and
 * pre-claim balance: onResume and open refresh it, renderEntry and renderDialog redraw from it,
 * and reconcile polls while the phase is CONFIRMING. The busy flag keeps refresh, claim and resume
 * work from overlapping.
 */
package com.bravavio.aiows.android.gift

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.databinding.DialogNewCustomerGiftBinding
import com.bravavio.aiows.android.databinding.WidgetNewCustomerGiftBinding
import com.bravavio.aiows.android.home.view.ChatHostActivity
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Shows the new-customer gift entry and claim dialog, tied to the account signed in at creation.
 */
class NewCustomerGiftController(
    private val activity: Activity,
    private val owner: LifecycleOwner,
    private val entry: View,
    private val chat: Boolean,
    private val changed: () -> Unit = {},
) : DefaultLifecycleObserver {
    // With no session, account and ticket are null, so current() is false: entry clicks and dialog
    // opens are ignored, and the flow loaders throw CancellationException in ensureCurrent before
    // any request.
    private val account = TokenManager(activity).getCurrentSession()?.userId
    private val gate = AccountEpochGates.get(activity)
    // The ticket pins the gate epoch for this account's fingerprint; gate.isTokenValid(ticket)
    // later says whether that same account state is still current.
    private val ticket = account?.let { gate.capture(AccountEpochGates.fingerprintFor(it)) }
    private val prefs = activity.getSharedPreferences("hera_new_customer_gift_v1", Context.MODE_PRIVATE)
    // key prefixes the "$key.home" and "$key.prompt" flags and the recoveryPrompted entries, so
    // each account fingerprint keeps its own flags.
    private val key = account?.let { AccountEpochGates.fingerprintFor(it) }.orEmpty()
    // Both loaders check currency before the request, and checked() checks it again after, so a
    // response that arrives after an account switch is dropped as a cancellation.
    private val flow = NewCustomerGiftFlow(
        {
            ensureCurrent()
            checked(ApiClient.apiService.getNewCustomerGift(checkNotNull(ticket)).awaitGift())
        },
        {
            ensureCurrent()
            checked(ApiClient.apiService.claimNewCustomerGift(epoch = checkNotNull(ticket)).awaitGift())
        },
        GiftClaimPreferences(activity, key, ticket),
    )
    private var animator: ValueAnimator? = null
    private var dialog: Dialog? = null
    private var dialogBinding: DialogNewCustomerGiftBinding? = null
    // Read and written only from lifecycleScope coroutines and click listeners, which run on the
    // main thread.
    private var busy = false

    init {
        owner.lifecycle.addObserver(this)
        if (chat) {
            entry.setOnClickListener { open() }
        } else {
            val widget = WidgetNewCustomerGiftBinding.bind(entry)
            widget.giftOpen.setOnClickListener {
                // The chat-side controller sees OPEN_GIFT in onResume as an explicit request to
                // show the dialog.
                if (current()) activity.startActivity(
                    Intent(activity, ChatHostActivity::class.java)
                        .putExtra(OPEN_GIFT, true),
                )
            }
            widget.giftClose.setOnClickListener {
                val expected = ticket ?: return@setOnClickListener
                // The dismissal is stored synchronously, and only if the gate still accepts the
                // ticket; otherwise the widget stays and no event is sent.
                if (gate.commitIfCurrent(expected) {
                        prefs.edit().putBoolean("$key.home", true).commit()
                    }) {
                    entry.visibility = View.GONE
                    mark("home_dismissed")
                }
            }
        }
    }

    // True only when a ticket exists and the gate still accepts it.
    private fun current(): Boolean = ticket?.let(gate::isTokenValid) == true

    private fun ensureCurrent() {
        if (!current()) throw CancellationException("Account changed")
    }

    // Returns the snapshot only when the envelope reports success and the data passes valid();
    // otherwise it throws IllegalStateException.
    private fun checked(envelope: GiftEnvelope): GiftSnapshot {
        ensureCurrent()
        return envelope.data?.takeIf { envelope.success && it.valid() }
            ?: error("Gift unavailable")
    }

    override fun onResume(owner: LifecycleOwner) {
        // Skips while busy, so a resume during open or claim does not start a second refresh; the
        // ui_testing extra turns this off entirely.
        if (busy || activity.intent.getBooleanExtra("ui_testing", false)) return
        owner.lifecycleScope.launch {
            busy = true
            try {
                // Read before refresh, so it reflects the pending claim as it stood at resume.
                val explicit = chat && flow.hasPendingClaim
                flow.refresh(); ensureCurrent(); renderEntry(); renderDialog()
                val requested = chat &&
                    activity.intent.getBooleanExtra(OPEN_GIFT, false)
                val eligible = chat && flow.snapshot?.autoPrompt == true &&
                    !prefs.getBoolean("$key.prompt", false)
                // A pending claim reopens the dialog, but a still-confirming one only once per account.
                val recover = explicit && flow.phase != GiftPhase.HIDDEN &&
                    !(flow.phase == GiftPhase.CONFIRMING && key in recoveryPrompted)
                // Example: chat mode, phase READY, no OPEN_GIFT extra, autoPrompt true, prompt
                // flag unset gives eligible, so the dialog shows; showDialog then sets
                // "$key.prompt", so the next resume does not auto-prompt.
                if ((flow.phase == GiftPhase.READY || flow.phase == GiftPhase.RETRY) &&
                    (requested || eligible) || recover
                ) {
                    // Removed so later resumes with the same intent do not reopen the dialog.
                    activity.intent.removeExtra(OPEN_GIFT)
                    if (recover && flow.phase == GiftPhase.CONFIRMING)
                        recoveryPrompted += key
                    showDialog(); reconcile()
                }
            } finally {
                busy = false
            }
        }
    }

    // Chat mode shows the entry for READY, RETRY and CONFIRMING; home mode follows the server's
    // homeVisible flag unless this account dismissed it.
    private fun renderEntry() {
        entry.visibility = if (chat) {
            if (flow.phase == GiftPhase.READY || flow.phase == GiftPhase.RETRY ||
                flow.phase == GiftPhase.CONFIRMING
            ) {
                View.VISIBLE
            } else View.GONE
        } else {
            if (flow.snapshot?.homeVisible == true &&
                !prefs.getBoolean("$key.home", false)
            ) View.VISIBLE else View.GONE
        }
    }

    // Fire-and-forget: failures are ignored, but CancellationException is rethrown so coroutine
    // cancellation still propagates.
    private fun mark(event: String) {
        owner.lifecycleScope.launch {
            try {
                ensureCurrent()
                ApiClient.apiService.markNewCustomerGift(mapOf(event to true), checkNotNull(ticket))
                    .awaitGift()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    private fun open() {
        if (!current()) return
        // While other work runs, a tap only reopens the dialog for a claim that is still
        // confirming; other taps are dropped.
        if (busy) {
            if (flow.phase == GiftPhase.CONFIRMING) showDialog()
            return
        }
        owner.lifecycleScope.launch {
            busy = true
            try {
                flow.refresh(); ensureCurrent(); renderEntry()
                if (flow.phase != GiftPhase.HIDDEN) showDialog()
                reconcile()
            } finally {
                busy = false
            }
        }
    }

    // Polls a few times while the server is still confirming the claim.
    private suspend fun reconcile() {
        // At most five polls two seconds apart, about ten seconds in all; it stops as soon as the
        // phase leaves CONFIRMING.
        repeat(5) {
            if (flow.phase != GiftPhase.CONFIRMING) return
            delay(2_000); flow.refresh(); ensureCurrent()
            renderDialog(); renderEntry()
        }
    }

    private fun showDialog() {
        // At most one dialog, and only while resumed and still on the same account.
        if (dialog?.isShowing == true) return
        if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            !current()
        ) return
        val binding = DialogNewCustomerGiftBinding.inflate(activity.layoutInflater)
        val created = Dialog(activity).apply {
            setContentView(binding.root)
            // Clearing the references makes renderDialog a no-op, and the next showDialog inflates
            // a fresh binding.
            setOnDismissListener {
                animator?.cancel()
                dialog = null
                dialogBinding = null
            }
        }
        dialog = created
        dialogBinding = binding
        binding.giftLater.setOnClickListener { created.dismiss() }
        binding.giftClaim.setOnClickListener {
            if (!current()) {
                created.dismiss()
                return@setOnClickListener
            }
            // The tag holds the phase last rendered on the button; acknowledging requires it to
            // match the flow, so a tap on a stale label does not acknowledge a phase the user
            // never saw.
            if ((binding.giftClaim.tag == GiftPhase.SUCCESS &&
                    flow.phase == GiftPhase.SUCCESS) ||
                (binding.giftClaim.tag == GiftPhase.HIDDEN &&
                    flow.phase == GiftPhase.HIDDEN)
            ) {
                flow.acknowledge()
                created.dismiss()
            } else if ((flow.phase == GiftPhase.READY || flow.phase == GiftPhase.RETRY) &&
                !busy
            ) {
                owner.lifecycleScope.launch {
                    busy = true
                    try {
                        // yield lets the child claim run to its first suspension, so the
                        // renderDialog after it can show any phase claim set early, before join
                        // waits for the result.
                        val claim = launch { flow.claim() }
                        yield(); renderDialog(); claim.join(); ensureCurrent()
                        renderEntry(); renderDialog(); reconcile()
                        changed()
                    } finally {
                        busy = false
                    }
                }
            }
        }
        created.show()
        created.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is the smaller of gift_modal_width and screen width minus 48dp; for example,
            // on a 720px screen at density 2 with a 680px dimen, min(680, 720 − 96) gives 624.
            setLayout(
                minOf(
                    activity.resources.getDimensionPixelSize(R.dimen.gift_modal_width),
                    activity.resources.displayMetrics.widthPixels - activity.dp(48),
                ),
                WindowManager.LayoutParams.WRAP_CONTENT,
            )
            setDimAmount(0.30f)
        }
        // The prompt flag is set whenever the dialog actually shows, however it was opened, which
        // blocks later auto-prompts for this account.
        ticket?.let {
            gate.commitIfCurrent(it) {
                prefs.edit().putBoolean("$key.prompt", true).commit()
            }
        }
        mark("ai_prompted"); renderDialog()
    }

    private fun renderDialog() {
        val binding = dialogBinding ?: return
        val phase = flow.phase
        // Posted so retry feedback is reported only if, after layout, the dialog is still showing,
        // the owner resumed and the account unchanged.
        if (phase == GiftPhase.RETRY) binding.root.post {
            if (!current()) return@post
            if (dialog?.isShowing == true &&
                owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) flow.retryFeedbackPresented()
        }
        val confirming = phase == GiftPhase.CONFIRMING
        val success = phase == GiftPhase.SUCCESS
        binding.giftTitle.setText(
            when {
                confirming -> R.string.gift_confirming
                success -> R.string.gift_success
                phase == GiftPhase.RETRY -> R.string.gift_failed
                phase == GiftPhase.HIDDEN -> R.string.gift_unavailable
                else -> R.string.gift_title
            },
        )
        binding.giftSubtitle.setText(
            if (success) R.string.gift_received else R.string.gift_subtitle,
        )
        binding.giftBalanceLabel.setText(
            if (confirming) {
                R.string.gift_before_balance
            } else {
                R.string.gift_balance
            },
        )
        val pendingBalance = flow.beforeClaim
        // While confirming, the pre-claim balance is shown; otherwise the snapshot's remaining
        // amount, or "—" when neither is known.
        val balance = if (confirming) pendingBalance else flow.snapshot?.remaining
        binding.giftBalance.text = balance?.toString() ?: "—"
        binding.giftClaim.setText(
            when {
                confirming -> R.string.gift_pending
                success || phase == GiftPhase.HIDDEN -> R.string.gift_start
                phase == GiftPhase.RETRY -> R.string.gift_retry
                else -> R.string.gift_claim
            },
        )
        binding.giftClaim.tag = phase
        binding.giftClaim.isEnabled = !confirming
        binding.giftClaim.alpha = if (confirming) .20f else 1f
        binding.giftLater.visibility = if (success) View.GONE else View.VISIBLE
        // A success dialog cannot be cancelled by back or outside taps, so the claim button, which
        // acknowledges, is the only way to close it.
        dialog?.setCancelable(!success)
        // Progress is in thousandths: balance 250 of total 1000 gives 250, a balance above total
        // clamps to 1000, and a null or non-positive total hides the bar.
        val total = flow.snapshot?.progressTotal?.takeIf { it > 0L }
        binding.giftProgress.max = 1_000
        binding.giftProgress.visibility = if (total == null) View.GONE else View.VISIBLE
        binding.giftProgress.progress =
            if (total == null) 0 else (((balance ?: 0L).toDouble() / total * 1_000).toInt())
                .coerceIn(0, 1_000)
        // The count-up runs only on success with both balances known; the balance tag stores the
        // target already animated, so repeat renders from reconcile do not restart it.
        if (!success ||
            balance == null ||
            pendingBalance == null ||
            !ValueAnimator.areAnimatorsEnabled() ||
            binding.giftBalance.tag == balance
        ) return
        binding.giftBalance.tag = balance
        animator?.cancel()
        // Animates from the pre-claim balance to the new one over 650 ms, truncating each frame to
        // a whole number.
        animator = ValueAnimator.ofFloat(pendingBalance.toFloat(), balance.toFloat())
            .apply {
                duration = 650
                addUpdateListener {
                    binding.giftBalance.text = (it.animatedValue as Float).toLong().toString()
                }
                start()
            }
    }

    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy(owner: LifecycleOwner) {
        animator?.cancel(); dialog?.dismiss(); owner.lifecycle.removeObserver(this)
    }

    companion object {
        const val OPEN_GIFT = "new_customer_gift"
        /**
         * Shared by every controller in the process, so a confirming claim prompts the recovery
         * dialog once per account until the process ends; synchronized because it is static state.
         */
        private val recoveryPrompted = Collections.synchronizedSet(mutableSetOf<String>())
    }
}
