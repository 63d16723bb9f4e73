/*
 * Decides which server-sent events still belong to the active request, and whether work for them
 * may run. begin and retire switch the request scope. Each call bumps a subscription counter. The
 * execution generation also moves when the runtime channel changes or accepted finals are dropped.
 * accept and observePending issue tickets stamped with these counters. valid later compares each
 * ticket with the latest counters and the per-message version map, all under one lock.
 */
package com.bravavio.aiows.android.common.network

/**
 * accountIsCurrent is consulted on every accept, commitRequest and validity check; the default
 * treats every scope's account as current.
 */
class SseExecutionGate(
    private val accountIsCurrent: (SseRequestScope) -> Boolean = { true },
) {
    private data class AcceptedVersion(val epoch: Long, val inferenceId: String?)

    private val lock = Any()
    // Holds the latest accepted attempt per client message id; entries survive retire and are
    // cleared only when begin moves to a different account, environment, channel or user.
    private val versions = mutableMapOf<String, AcceptedVersion>()
    // A generation change makes every ticket stale, accepted finals included, while a subscription
    // change only affects tickets that are not accepted finals.
    private var executionGeneration = 0L
    private var subscription = 0L
    private var acceptedNamespace: SseRequestScope? = null
    private var versionNamespace: SseRequestScope? = null
    private var scope: SseRequestScope? = null

    fun begin(next: SseRequestScope?): Long = synchronized(lock) {
        // A different account, environment, channel or user starts a fresh version history.
        if (versionNamespace?.account != next?.account ||
            versionNamespace?.environment != next?.environment ||
            versionNamespace?.channelId != next?.channelId ||
            versionNamespace?.userId != next?.userId
        ) versions.clear()
        // A new scope on the same runtime channel as the accepted one keeps the generation, so its
        // accepted finals stay valid; a null next always bumps it.
        if (next?.sameRuntimeChannel(acceptedNamespace) != true) {
            executionGeneration++
        }
        acceptedNamespace = next
        scope = next
        versionNamespace = next
        // Returns the new subscription number, which callers hand back to accept.
        ++subscription
    }

    // With preserveAcceptedFinals only non-final tickets lapse; without it the generation also
    // moves and every outstanding ticket becomes stale.
    fun retire(preserveAcceptedFinals: Boolean = false): Long = synchronized(lock) {
        if (!preserveAcceptedFinals) {
            executionGeneration++
            acceptedNamespace = null
        }
        scope = null
        ++subscription
    }

    fun accept(
        expectedSubscription: Long,
        identity: SseExecutionIdentity,
        eventType: String,
        wireChannel: String?,
    ): SseEventTicket? = synchronized(lock) {
        val current = scope
        // wireChannel is checked only when the event carries one.
        if (current == null || expectedSubscription != subscription ||
            !accountIsCurrent(current) ||
            wireChannel != null && wireChannel != current.channelId
        ) return null
        val route = when {
            // Transport events are routed before any identity check, so even a Malformed identity
            // passes here.
            eventType == "stream_ready" || eventType == "heartbeat" ->
                SseEventRoute.TRANSPORT
            identity is SseExecutionIdentity.Malformed || identity is SseExecutionIdentity.Pending -> return null
            identity is SseExecutionIdentity.Versioned -> {
                val previous = versions[identity.clientMessageId]
                // Example: with epoch 2 and inference a stored, epoch 2 with inference b is
                // dropped and epoch 3 replaces the entry; a pending entry with a null inference
                // lets the same epoch through.
                if (previous != null && (identity.epoch < previous.epoch || (
                        identity.epoch == previous.epoch && previous.inferenceId != null && identity.inferenceId != previous.inferenceId
                        ))
                ) return null
                // Recording the new version makes older tickets for this message fail valid.
                versions[identity.clientMessageId] = AcceptedVersion(identity.epoch, identity.inferenceId)
                if (identity.clientMessageId == current.clientMessageId) SseEventRoute.CURRENT else SseEventRoute.HISTORY
            }
            identity is SseExecutionIdentity.Legacy -> {
                val message = identity.clientMessageId ?: current.clientMessageId
                // A legacy event is CURRENT only while its message has no versioned or pending
                // record; otherwise only message events are kept, as HISTORY.
                if (message == current.clientMessageId && message !in versions) SseEventRoute.CURRENT
                else if (eventType == "message") SseEventRoute.HISTORY else return null
            }
            else -> return null
        }
        SseEventTicket(current, subscription, identity, route, executionGeneration)
    }

    fun observePending(original: SseEventTicket, client: String, epoch: Long): SseEventTicket? = synchronized(lock) {
        // Only the current request's own message with a positive epoch can be marked pending.
        if (!valid(original) || client != original.scope.clientMessageId || epoch <= 0) return null
        val previous = versions[client]
        // An equal epoch is accepted only over a pending entry, so a pending mark never replaces
        // an attempt that already has an inference id.
        if (previous != null && (epoch < previous.epoch || epoch == previous.epoch && previous.inferenceId != null)) return null
        // Storing a null inference invalidates any earlier Versioned ticket for this message.
        versions[client] = AcceptedVersion(epoch, null)
        SseEventTicket(
            original.scope,
            subscription,
            SseExecutionIdentity.Pending(client, epoch),
            SseEventRoute.CURRENT,
            executionGeneration,
        )
    }

    /** Returns a copy of [ticket] marked as an accepted final, or null if it is no longer valid. */
    internal fun retainAcceptedFinal(ticket: SseEventTicket): SseEventTicket? = synchronized(lock) {
        if (valid(ticket)) ticket.copy(acceptedFinal = true) else null
    }

    fun isCurrent(ticket: SseEventTicket): Boolean = synchronized(lock) { valid(ticket) }

    // Only the account is checked here, since there is no ticket; the operation runs under the
    // lock and the result says whether it ran.
    fun commitRequest(original: SseRequestScope, operation: () -> Unit): Boolean = synchronized(lock) {
        if (!accountIsCurrent(original)) false else {
            operation()
            true
        }
    }

    // The check and the operation share one lock hold, so a concurrent begin or retire cannot
    // stale the ticket between them.
    fun commit(ticket: SseEventTicket, operation: () -> Unit): Boolean = synchronized(lock) {
        if (!valid(ticket)) false else {
            operation()
            true
        }
    }

    private fun valid(ticket: SseEventTicket): Boolean {
        if (!accountIsCurrent(ticket.scope)) return false
        if (ticket.executionGeneration != executionGeneration) return false
        if (!ticket.acceptedFinal &&
            (ticket.subscription != subscription || ticket.scope != scope)
        ) return false
        // Accepted finals skip the subscription and scope match but must still share the runtime
        // channel of the last accepted namespace.
        if (ticket.acceptedFinal &&
            !ticket.scope.sameRuntimeChannel(acceptedNamespace)
        ) return false
        return when (val identity = ticket.identity) {
            is SseExecutionIdentity.Versioned ->
                versions[identity.clientMessageId] == AcceptedVersion(identity.epoch, identity.inferenceId)
            is SseExecutionIdentity.Pending ->
                versions[identity.clientMessageId] == AcceptedVersion(identity.epoch, null)
            is SseExecutionIdentity.Legacy -> ticket.route != SseEventRoute.CURRENT ||
                (identity.clientMessageId ?: ticket.scope.clientMessageId) !in versions
            SseExecutionIdentity.Malformed -> ticket.route == SseEventRoute.TRANSPORT
        }
    }
}
