/*
 * Shows one custom Snackbar that reports a home-screen delete for a single Ticket. Its phases are
 * an undo phase that commits after five seconds, a processing phase with a progress indicator, a
 * success phase that hides after three seconds, and an attention phase with a view action. Callers
 * drive it through begin, update, retry, startExplicit and claimExplicitRetry, and each of these
 * stores the phase, text and action, then calls render, which builds or refreshes the bar.
 * Pre-draw, detach and lifecycle callbacks remove the bar once the ticket stops being current or
 * the host can't present. Hidden tickets are recorded so retry skips them until
 * restoreRetryEligibility clears them.
 */
package com.bravavio.aiows.android.home.multiselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.ViewHomeDeleteFeedbackBinding
import com.bravavio.aiows.android.home.multiselect.HomeDeleteFeedbackPolicy.Ticket
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Registers itself as a lifecycle observer and attach-state listener at construction. isCurrent is
 * re-checked before every visible change and inside every delayed timer, so a ticket that goes
 * stale during a delay never commits, hides or shows. onPresentationChanged fires only when the
 * on-screen ticket changes, including to null.
 */
internal class HomeDeleteFeedbackHost(
    private val activity: AppCompatActivity,
    private val owner: LifecycleOwner,
    private val root: View,
    private val isCurrent: (Ticket) -> Boolean,
    private val canPresent: () -> Boolean,
    private val onPresentationChanged: (Ticket?) -> Unit = {},
    private val onDismissPresentation: (Ticket) -> Unit = {}
) : DefaultLifecycleObserver {
    private var bar: Snackbar? = null
    private var content: ViewHomeDeleteFeedbackBinding? = null
    // displayed is the ticket being worked on even while no bar is shown; presented is set only
    // after onShown confirms the bar and is cleared whenever the bar goes away.
    private var displayed: Ticket? = null
    private var presented: Ticket? = null
    private var phase: HomeDeleteFeedbackPolicy.Phase? = null
    private var message = ""
    private var actionLabel: Int? = null
    private var action: (() -> Unit)? = null
    private var commitUndo: (() -> Unit)? = null
    private var timer: Job? = null
    private var destroyed = false
    // While true, render shows nothing; begin, retry, claimExplicitRetry and startExplicit reset
    // it.
    private var dismissed = false
    private var visible = true
    private var watchingDraws = false
    private val dismissedTickets = mutableSetOf<Ticket>() // Tickets the user closed; kept out of automatic retry until eligibility is restored.
    // Active only while a bar is shown; before each draw it drops the bar if the host became
    // hidden, presenting is disallowed or the ticket went stale, and returning true lets the draw
    // proceed.
    private val visibilityGuard = ViewTreeObserver.OnPreDrawListener {
        if (bar != null && (!visible || !canPresent() || displayed?.let(isCurrent) != true)) removeBar()
        true
    }
    private val attachmentGuard = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit
        // Detaching the root removes the bar but does not mark the ticket hidden, so a later
        // render can show it again.
        override fun onViewDetachedFromWindow(view: View) = removeBar()
    }

    init {
        owner.lifecycle.addObserver(this)
        root.addOnAttachStateChangeListener(attachmentGuard)
    }

    // Restarting the same ticket keeps its existing bar and only refreshes text and action; a
    // different ticket replaces the bar. commit is kept so onStop or a swiped-away bar can commit
    // before the five-second window ends.
    fun begin(ticket: Ticket, text: String, undo: () -> Unit, commit: () -> Unit) {
        timer?.cancel()
        if (displayed != ticket) removeBar()
        displayed = ticket
        // A ticket hidden earlier stays hidden when begun again.
        dismissed = ticket in dismissedTickets
        commitUndo = commit
        set(ticket, HomeDeleteFeedbackPolicy.Phase.UNDO, text, R.string.home_delete_undo_action, undo)
        timer = owner.lifecycleScope.launch {
            delay(5_000)
            timer = null
            // Commit once the undo window expires while the same ticket is still in the undo phase.
            if (displayed == ticket && isCurrent(ticket) && phase == HomeDeleteFeedbackPolicy.Phase.UNDO) commit()
        }
    }

    fun update(
        ticket: Ticket,
        next: HomeDeleteFeedbackPolicy.Phase,
        text: String,
        label: Int? = null,
        onAction: (() -> Unit)? = null
    ) {
        // The epoch is passed only while the ticket is current, otherwise null, and nothing
        // changes when the policy rejects the update.
        val effective = if (isCurrent(ticket)) ticket.epoch else null
        if (!HomeDeleteFeedbackPolicy.accepts(displayed, ticket, effective)) return
        timer?.cancel()
        timer = null
        // Leaving UNDO drops the pending commit, so a later onStop or dismissal no longer commits.
        commitUndo = null
        set(ticket, next, text, label, onAction)
        // Only SUCCESS auto-hides, after 3000 ms, and only if no later update has changed the
        // phase.
        if (next == HomeDeleteFeedbackPolicy.Phase.SUCCESS) {
            timer = owner.lifecycleScope.launch {
                delay(3_000)
                if (displayed == ticket && phase == next && isCurrent(ticket)) hide()
            }
        }
    }

    val currentTicket: Ticket?
        get() = displayed

    val presentedTicket: Ticket?
        get() = presented

    fun retireIfInvalid() {
        if (displayed?.let(isCurrent) != true) hide()
    }

    fun wasDismissed(ticket: Ticket): Boolean = ticket in dismissedTickets

    fun restoreRetryEligibility(ticket: Ticket) {
        if (isCurrent(ticket)) dismissedTickets -= ticket
    }

    fun retry(ticket: Ticket, text: String, onView: () -> Unit) {
        // Skips stale tickets and any ticket hidden through hide, including hides caused by
        // staleness or onStop.
        if (!isCurrent(ticket) || ticket in dismissedTickets) return
        if (displayed != ticket) {
            // A different ticket only takes over when the policy allows a retry bar now.
            if (!HomeDeleteFeedbackPolicy.canPresentRetry(phase, bar != null)) return
            removeBar()
            displayed = ticket
            dismissed = false
        }
        // Cleared for the same ticket too, so the ATTENTION update below can render.
        dismissed = false
        update(ticket, HomeDeleteFeedbackPolicy.Phase.ATTENTION, text, R.string.cloud_batch_view, onView)
    }

    fun finishUndo(ticket: Ticket) {
        if (displayed == ticket && isCurrent(ticket) && phase == HomeDeleteFeedbackPolicy.Phase.UNDO) {
            // hide records the ticket as hidden and fires onDismissPresentation; clearing
            // displayed and commitUndo afterwards keeps onStop from committing it again.
            hide()
            phase = null
            displayed = null
            commitUndo = null
        }
    }

    fun canInspectPendingRetry(origin: Ticket): Boolean {
        // Only the ticket currently on screen can be the origin, and only while the host is live,
        // visible and not closed.
        if (destroyed || dismissed || !visible || presented != origin) return false
        val effective = if (isCurrent(origin)) origin.epoch else null
        return HomeDeleteFeedbackPolicy.canSelectPendingRetry(displayed, origin, origin, effective, phase)
    }

    fun claimExplicitRetry(target: Ticket, origin: Ticket): Boolean {
        if (!canInspectPendingRetry(origin)) return false
        if (!HomeDeleteFeedbackPolicy.canSelectPendingRetry(
                displayed,
                origin,
                target,
                target.takeIf(isCurrent)?.epoch,
                phase
            )) return false
        // Switching to another target uses removeBar rather than hide, so the previous ticket is
        // not recorded as hidden.
        if (displayed != target) {
            timer?.cancel()
            timer = null
            removeBar()
            displayed = target
        }
        dismissedTickets -= target
        dismissed = false
        return true
    }

    fun startExplicit(ticket: Ticket, text: String): Boolean {
        // Refuses to start while an undo or processing bar is presented.
        if (!isCurrent(ticket) ||
            (presented != null &&
                phase in listOf(HomeDeleteFeedbackPolicy.Phase.UNDO, HomeDeleteFeedbackPolicy.Phase.PROCESSING))
        ) return false
        timer?.cancel()
        removeBar()
        displayed = ticket
        dismissed = false
        update(ticket, HomeDeleteFeedbackPolicy.Phase.PROCESSING, text)
        return true
    }

    fun hide() {
        // Set.add returns true only on first insertion, so onDismissPresentation fires once per
        // ticket until restoreRetryEligibility removes it.
        displayed?.takeIf(dismissedTickets::add)?.let(onDismissPresentation)
        dismissed = true
        timer?.cancel()
        timer = null
        removeBar()
    }

    fun hostVisible(value: Boolean) {
        visible = value
        if (value) render() else removeBar()
    }

    override fun onStop(owner: LifecycleOwner) {
        // Commits a pending undo before hiding, so stopping the screen never leaves an undone
        // delete in limbo. visible stays false until hostVisible(true) is called.
        commitUndo?.invoke()
        hide()
        hostVisible(false)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        destroyed = true
        timer?.cancel()
        removeBar()
        root.removeOnAttachStateChangeListener(attachmentGuard)
    }

    private fun set(ticket: Ticket, next: HomeDeleteFeedbackPolicy.Phase, text: String, label: Int?, callback: (() -> Unit)?) {
        // A stale ticket hides the bar instead of storing new content.
        if (!isCurrent(ticket)) return hide()
        phase = next
        message = text
        actionLabel = label
        action = callback
        render()
    }

    private fun render() {
        val ticket = displayed ?: return
        // Any failed condition removes an existing bar; the checks repeat in onShown because they
        // can change before the bar appears.
        if (destroyed || dismissed || !visible || !canPresent() || !isCurrent(ticket)) return removeBar()
        if (bar == null) {
            // The stock Snackbar content is removed and replaced with the inflated layout, so the
            // empty text is never shown.
            val snackbar = Snackbar.make(root, "", Snackbar.LENGTH_INDEFINITE)
            val view = ViewHomeDeleteFeedbackBinding.inflate(LayoutInflater.from(root.context))
            (snackbar.view as ViewGroup).apply {
                removeAllViews()
                setPadding(0, 0, 0, 0)
                background = ContextCompat.getDrawable(root.context, R.drawable.bg_retranscribe_snackbar)
                addView(view.root)
            }
            // Above 1.3x font scale, for example 1.5, the text takes the full width and the
            // actions wrap below it, aligned to the end.
            if (root.resources.configuration.fontScale > 1.3f) {
                view.root.orientation = LinearLayout.VERTICAL
                view.snackbarText.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                view.homeDeleteFeedbackActions.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = android.view.Gravity.END }
            }
            activity.findViewById<View>(R.id.bottomNav)?.let(snackbar::setAnchorView)
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onShown(transientBottomBar: Snackbar?) {
                    // Callbacks from an older Snackbar or for a ticket no longer displayed are
                    // ignored.
                    if (bar != transientBottomBar || displayed != ticket) return
                    if (destroyed || dismissed || !visible || !canPresent() || !isCurrent(ticket)) {
                        removeBar()
                        return
                    }
                    setPresented(ticket)
                    if (!watchingDraws && root.viewTreeObserver.isAlive) {
                        root.viewTreeObserver.addOnPreDrawListener(visibilityGuard)
                        watchingDraws = true
                    }
                }

                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // removeBar nulls bar before dismissing, so this branch runs only when the
                    // Snackbar itself closes. If that happens during UNDO without hide or destroy,
                    // the delete commits immediately.
                    if (bar == transientBottomBar) {
                        bar = null
                        content = null
                        clearPresentation()
                        if (phase == HomeDeleteFeedbackPolicy.Phase.UNDO && !dismissed && !destroyed) {
                            timer?.cancel()
                            timer = null
                            commitUndo?.invoke()
                        }
                    }
                }
            })
            bar = snackbar
            content = view
            snackbar.show()
        }
        content?.run {
            snackbarText.text = message
            homeDeleteFeedbackProgress.visibility =
                if (phase == HomeDeleteFeedbackPolicy.Phase.PROCESSING) View.VISIBLE else View.GONE
            snackbarAction.visibility = if (actionLabel == null) View.GONE else View.VISIBLE
            actionLabel?.let(snackbarAction::setText)
            // The click is ignored once the ticket is stale or replaced, because the listener
            // captures the ticket from the time it was set.
            snackbarAction.setOnClickListener { if (displayed == ticket && isCurrent(ticket)) action?.invoke() }
            homeDeleteFeedbackClose.visibility =
                if (phase == HomeDeleteFeedbackPolicy.Phase.UNDO) View.GONE else View.VISIBLE
            homeDeleteFeedbackClose.setOnClickListener { hide() }
        }
    }

    private fun removeBar() {
        val snackbar = bar
        // Clearing bar before dismiss makes the onDismissed callback skip its undo commit.
        bar = null
        content = null
        clearPresentation()
        snackbar?.dismiss()
    }

    private fun setPresented(ticket: Ticket?) {
        // Repeated calls with the same value do not notify onPresentationChanged.
        if (presented == ticket) return
        presented = ticket
        onPresentationChanged(ticket)
    }

    private fun clearPresentation() {
        if (watchingDraws && root.viewTreeObserver.isAlive) {
            root.viewTreeObserver.removeOnPreDrawListener(visibilityGuard)
        }
        watchingDraws = false
        setPresented(null)
    }
}
