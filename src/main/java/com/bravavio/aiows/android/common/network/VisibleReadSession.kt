package com.bravavio.aiows.android.common.network

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.Job

/**
 * Tracks one screen's current visibility episode for cancellable read requests.
 *
 * Request completions must not use isVisible as a proxy for origin ownership:
 * early leave -> fast enter -> A completion would otherwise mutate B. Include the
 * cache revision when a completion also fans into an unowned global store.
 */
internal class VisibleReadSession(
    private val cacheRevision: () -> Long = { 0L },
) {
    // Holds disposables tracked during the current visit; leave() clears them, which disposes each
    // one.
    private val requests = CompositeDisposable()

    @Volatile
    private var generation = 0L

    @Volatile
    var isVisible = false
        private set

    data class Ticket(val visit: Long, val cacheRevision: Long)

    fun enter(): Boolean {
        /**
         * A repeat enter() keeps the generation, so tickets issued earlier in this visit stay
         * valid.
         */
        if (isVisible) return false
        isVisible = true
        /**
         * Each new visit gets a new generation, so a ticket from an earlier visit no longer
         * matches.
         */
        generation += 1
        return true
    }

    fun leave() {
        isVisible = false
        // Bumping here as well as in enter() means no ticket taken before this leave() can match
        // again.
        generation += 1
        requests.clear()
    }

    /** Ticket for the current visit, or null when already outside the screen. */
    fun ticket(): Ticket? = if (isVisible) Ticket(generation, cacheRevision()) else null

    /** True while visible and the ticket belongs to the current visit. */
    fun isSameVisit(ticket: Ticket): Boolean = isVisible && ticket.visit == generation

    /** Completion owns the screen and the global cache snapshot it started from. */
    fun accepts(ticket: Ticket): Boolean =
        isSameVisit(ticket) && ticket.cacheRevision == cacheRevision()

    /** Keeps the request until leave() when same-visit; otherwise disposes it immediately. */
    fun track(ticket: Ticket, request: Disposable) {
        // A request started for a visit that already ended is cancelled at once instead of being
        // held.
        if (isSameVisit(ticket)) requests.add(request) else request.dispose()
    }

    /**
     * Wraps the job in a cancel token so leave() cancels it; the token is
     * dropped from the tracked requests once the job completes.
     */
    fun track(ticket: Ticket, job: Job) {
        val cancellableToken = Disposable.fromAction { job.cancel() }
        track(ticket, cancellableToken)
        // delete() removes the token without disposing it, so a finished job is not cancelled and
        // the set does not keep growing.
        job.invokeOnCompletion { requests.delete(cancellableToken) }
    }
}
