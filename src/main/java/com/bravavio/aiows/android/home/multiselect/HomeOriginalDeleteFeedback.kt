/*
 * Tracks, for each delete ticket, how far the device-side deletion of the originals for its card
 * ids has got, by checking the registered id sets against a shared list of deletion tasks. A
 * coroutine started in init reclassifies every registration whenever that list emits. Only tickets
 * that isCurrent accepts are stored or reclassified. The companion combines this state with the
 * card's own phase.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.box.filesync.DeviceDeletionAccount
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPresentation
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeOriginalDeleteFeedback(
    scope: CoroutineScope,
    private val tasks: StateFlow<List<DeviceDeletionTask>>,
    private val isCurrent: (HomeDeleteFeedbackPolicy.Ticket) -> Boolean,
    private val changed: (HomeDeleteFeedbackPolicy.Ticket) -> Unit
) {
    enum class State { PENDING, NOT_SCHEDULED, NOT_DELETED, DELETED }

    /**
     * Both maps keep insertion order, and nothing in this class ever removes an entry from them.
     */
    private val plans = linkedMapOf<HomeDeleteFeedbackPolicy.Ticket, Set<String>>()
    private val states =
        linkedMapOf<HomeDeleteFeedbackPolicy.Ticket, State>()

    init {
        // This runs for the scope's lifetime, and a StateFlow emits its current value on
        // collection, so refresh also runs once right away.
        scope.launch { tasks.collect { refresh() } }
    }

    fun register(ticket: HomeDeleteFeedbackPolicy.Ticket, ids: Set<String>) {
        // A stale ticket is dropped without being stored, so it is never classified.
        if (!isCurrent(ticket)) return
        plans[ticket] = ids
        refresh()
    }

    fun state(ticket: HomeDeleteFeedbackPolicy.Ticket): State? = states[ticket]

    fun ids(ticket: HomeDeleteFeedbackPolicy.Ticket): Set<String> = plans[ticket].orEmpty()

    fun registrations(): Map<HomeDeleteFeedbackPolicy.Ticket, Set<String>> = plans.toMap()

    internal fun refresh() {
        // This walks a snapshot, so a register call made from inside changed does not alter the
        // map being iterated.
        plans.toMap().forEach { (ticket, ids) ->
            if (!isCurrent(ticket)) return@forEach
            val state = classify(ticket, ids, tasks.value)
            // put returns the previous state, or null on the first classification. So changed
            // fires on the first result and on each transition, but not when the state repeats.
            if (states.put(ticket, state) != state) changed(ticket)
        }
    }

    companion object {
        /**
         * For example, a successful card whose original is NOT_DELETED gives ATTENTION. A PENDING
         * original during PROCESSING keeps PROCESSING. A failed card, or a null or DELETED
         * original, keeps cardPhase.
         */
        fun phase(
            cardPhase: HomeDeleteFeedbackPolicy.Phase,
            cardSucceeded: Boolean,
            original: State?
        ): HomeDeleteFeedbackPolicy.Phase =
            if (cardSucceeded && original != null && original != State.DELETED &&
                !(original == State.PENDING && cardPhase == HomeDeleteFeedbackPolicy.Phase.PROCESSING)
            ) {
                HomeDeleteFeedbackPolicy.Phase.ATTENTION
            } else {
                cardPhase
            }

        fun classify(
            ticket: HomeDeleteFeedbackPolicy.Ticket,
            ids: Set<String>,
            tasks: List<DeviceDeletionTask>
        ): State = when (
            DeviceDeletionPresentation.cardResultState(
                tasks,
                ids,
                DeviceDeletionAccount(ticket.epoch.ownerFingerprint, ticket.epoch.generation)
            )
        ) {
            DeviceDeletionPresentation.CardResultState.PENDING -> State.PENDING
            DeviceDeletionPresentation.CardResultState.NOT_SCHEDULED -> State.NOT_SCHEDULED
            DeviceDeletionPresentation.CardResultState.NOT_DELETED -> State.NOT_DELETED
            DeviceDeletionPresentation.CardResultState.DELETED -> State.DELETED
        }
    }
}
