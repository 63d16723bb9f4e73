/*
 * Settles a sync batch record whose create request was already sent, clearing its route proofs one
 * at a time before normal delivery. A record whose create was never sent goes straight to
 * Mr20SyncBatchDelivery. Otherwise a fresh batch is loaded and each stored proof is resolved by
 * one of three means: member acceptance, batch cancellation, or Mr20SyncBatchRouteGuard after a
 * physical read. A guard decision to withdraw may send a finish request. The record lives in a
 * shared Ref.ObjectRef that the Mr20SyncBatchRouteDelivery helpers receive, so record.element is
 * read again after every helper call rather than cached.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchFinishRequest
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * The record ref is shared with every helper call below, so the record's latest state is always
 * read through record.element.
 */
internal class DeliverOneCompleted(private val record: Ref.ObjectRef<Mr20SyncBatchRecord>, private val delivery: Mr20SyncBatchRouteDelivery, private val runtime: Mr20SyncBatchRuntime) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(scope: CoroutineScope): Mr20SyncBatchRecord? {
        if (!this.record.element.createSent) {
            return Mr20SyncBatchDelivery(delivery.journal, delivery.transport, delivery.now).deliverOne(this.record.element, this.runtime)
        }
        // A null batch ends the run before any proof is touched; the record is returned only if it
        // still passes deliverOneCurrent.
        val batch = Mr20SyncBatchRouteDelivery.deliverOneFresh(this.delivery, this.record, this.runtime)
        if (batch == null) {
            val current = record.element
            return if (Mr20SyncBatchRouteDelivery.deliverOneCurrent(runtime, record, delivery)) current else null
        }
        // Iterates over a copy of the proof values, so drops and saves that rewrite routeProofs
        // inside the loop do not disturb the iteration.
        for (proof in (record.element.routeProofs ?: emptyMap()).values.toList()) {
            if (!Mr20SyncBatchRouteDelivery.deliverOneCurrent(runtime, record, delivery)) return null
            // Re-read the proof from the record; it may have been removed by an earlier step.
            val currentProof = (record.element.routeProofs ?: emptyMap())[proof.deviceFileKey] ?: continue
            // singleOrNull gives null both when no member matches and when several share the
            // session key, so duplicates never count as accepted.
            val member = batch.members.singleOrNull { it.sessionKey == currentProof.sessionKey }
            when {
                member != null && Mr20SyncBatchRules.acceptedMember(member.state) -> {
                    val dropped = Mr20SyncBatchRouteDelivery.deliverOneDrop(record, delivery, runtime, currentProof, accepted = true)
                    if (!dropped) return null
                    continue
                }
                // On a cancelled batch, a withdrawal already marked sent means this declaration is
                // recorded as withdrawn. Without a sent withdrawal, the proof is dropped as not
                // accepted.
                batch.state == "cancelled" -> {
                    val previous = record.element.withdrawal
                    if (previous != null && previous.sent) {
                        val saved = Mr20SyncBatchRouteDelivery.deliverOneSave(record, delivery, runtime, record.element.copy(status = "route_declaration_withdrawn", routeProofs = Mr20SyncBatchRouteDelivery.deliverOneRemainingProofs(record, currentProof, accepted = true), withdrawal = record.element.withdrawal?.copy(cancelled = true)))
                        if (!saved) return null
                    } else {
                        val dropped = Mr20SyncBatchRouteDelivery.deliverOneDrop(record, delivery, runtime, currentProof, accepted = false, cancelled = true)
                        if (!dropped) return null
                    }
                    continue
                }
            }
            // The marker is passed before the remote read, and the currency check runs after it,
            // because the record may change while the call is in flight.
            val routeMarked = Mr20SyncBatchRouteDelivery.deliverOneMarker(record, delivery, runtime, "route_physical_read_pending")
            if (!routeMarked) return null
            val physicalResult = delivery.transport.physical(record.element.source, currentProof)
            val routeCurrent = Mr20SyncBatchRouteDelivery.deliverOneCurrent(runtime, record, delivery)
            if (!routeCurrent) return null
            // Any non-success physical result becomes null, and the guard then decides without
            // physical state.
            val physical = (physicalResult as? Mr20SyncBatchRemote.Success)?.value
            val decision = Mr20SyncBatchRouteGuard.decide(record.element.source, currentProof, batch, physical as Mr20SyncBatchRoutePhysicalState?)
            when (decision) {
                Mr20SyncBatchRouteGuard.Decision.DROP_ACCEPTED -> {
                    val dropped = Mr20SyncBatchRouteDelivery.deliverOneDrop(record, delivery, runtime, currentProof, accepted = true)
                    if (!dropped) return null
                }
                Mr20SyncBatchRouteGuard.Decision.DROP_STALE -> {
                    val dropped = Mr20SyncBatchRouteDelivery.deliverOneDrop(record, delivery, runtime, currentProof, accepted = false)
                    if (!dropped) return null
                }
                // WAIT leaves the proof in place; the check after the loop then returns the record
                // without normal delivery.
                Mr20SyncBatchRouteGuard.Decision.WAIT -> { }
                Mr20SyncBatchRouteGuard.Decision.WITHDRAW_THIS_DECLARATION -> {
                    val previous = record.element.withdrawal
                    // The sent flag carries over from any earlier withdrawal, so a retry does not
                    // forget that a finish was already sent.
                    val withdrawal = Mr20SyncBatchWithdrawal(sessionKey = currentProof.sessionKey, deviceFileKey = currentProof.deviceFileKey, requestFingerprint = currentProof.requestFingerprint, sent = previous != null && previous.sent)
                    // A sealed batch closes the withdrawal locally, with no finish request, and
                    // the run ends here.
                    if (batch.sealed == true) {
                        Mr20SyncBatchRouteDelivery.deliverOneSave(
                            record,
                            delivery,
                            runtime,
                            record.element.copy(
                                status = "route_withdrawal_closed",
                                withdrawal = withdrawal.copy(closed = true)
                            )
                        )
                        return record.element
                    }
                    // Persisting sent=true before the finish call lets a later run's
                    // cancelled-batch branch treat the declaration as withdrawn even if this
                    // call's reply is lost.
                    val saved = Mr20SyncBatchRouteDelivery.deliverOneSave(record, delivery, runtime, record.element.copy(withdrawal = withdrawal.copy(sent = true)))
                    if (!saved) return null
                    val withdrawalMarked = Mr20SyncBatchRouteDelivery.deliverOneMarker(record, delivery, runtime, "route_withdrawal_reply_pending")
                    if (!withdrawalMarked) return null
                    val finished = delivery.transport.finish(record.element.source.request.batchId, RecordingSyncBatchFinishRequest(finish = true))
                    val finishCurrent = Mr20SyncBatchRouteDelivery.deliverOneCurrent(runtime, record, delivery)
                    if (!finishCurrent) return null
                    if (finished is Mr20SyncBatchRemote.Success) {
                        val value = finished.value
                        if (Mr20SyncBatchRules.matches(record.element.source, value)) {
                            // For example, a returned state of "cancelled" gives status
                            // route_declaration_withdrawn with withdrawal.cancelled true. Any
                            // other state, such as "open", gives route_withdrawal_unverified with
                            // cancelled false.
                            Mr20SyncBatchRouteDelivery.deliverOneSave(record, delivery, runtime, record.element.copy(server = value, status = if (value.state == "cancelled") "route_declaration_withdrawn" else "route_withdrawal_unverified", withdrawal = record.element.withdrawal?.copy(cancelled = value.state == "cancelled")))
                            return record.element
                        }
                        // A reply that does not match the source batch blocks the record instead
                        // of adopting the reply.
                        Mr20SyncBatchRouteDelivery.deliverOneSave(record, delivery, runtime, record.element.copy(status = "batch_identity_unverified", blocked = true))
                        return record.element
                    }
                    // Any result that is not a Success is handled as a Failure.
                    val failure = finished as Mr20SyncBatchRemote.Failure
                    // For example, http 500 with a null code stores route_withdrawal_unavailable,
                    // while 409 falls through to the refresh below.
                    if (failure.http != 409) {
                        Mr20SyncBatchRouteDelivery.deliverOneSave(record, delivery, runtime, record.element.copy(status = failure.code ?: "route_withdrawal_unavailable"))
                        return record.element
                    }
                    // A conflict means the server state moved on; reload the batch and settle against it.
                    val refreshed = Mr20SyncBatchRouteDelivery.deliverOneFresh(delivery, record, runtime)
                    if (refreshed == null) {
                        val current = record.element
                        return if (Mr20SyncBatchRouteDelivery.deliverOneCurrent(runtime, record, delivery)) current else null
                    }
                    val refreshedMember = refreshed.members.singleOrNull { it.sessionKey == currentProof.sessionKey }
                    if (refreshedMember != null && Mr20SyncBatchRules.acceptedMember(refreshedMember.state)) {
                        val dropped = Mr20SyncBatchRouteDelivery.deliverOneDrop(record, delivery, runtime, currentProof, accepted = true)
                        if (!dropped) return null
                        // The member was accepted after all, so the loop stops and the remaining
                        // proofs are left to the checks after the loop.
                        break
                    }
                    // Otherwise the withdrawal is closed locally, taking its cancelled and closed
                    // flags from the refreshed batch.
                    Mr20SyncBatchRouteDelivery.deliverOneSave(record, delivery, runtime, record.element.copy(status = "route_withdrawal_closed", withdrawal = record.element.withdrawal?.copy(cancelled = refreshed.state == "cancelled", closed = refreshed.sealed == true)))
                    return record.element
                }
            }
        }
        if (!Mr20SyncBatchRouteDelivery.deliverOneCurrent(runtime, record, delivery)) return null
        val routeProofs = record.element.routeProofs
        // Any remaining proof, including one the guard said to wait on, keeps the record out of
        // normal delivery for now.
        if (routeProofs != null && routeProofs.isNotEmpty()) return record.element
        // A cancelled server state ends the run with no further delivery.
        if (record.element.server?.state == "cancelled") return record.element
        // All route proofs are settled: schedule the regular delivery right away.
        val saved = Mr20SyncBatchRouteDelivery.deliverOneSave(record, delivery, runtime, record.element.copy(nextAttemptAt = delivery.now()))
        if (!saved) return null
        // Delegates to the same regular delivery used for records whose create was never sent.
        return Mr20SyncBatchDelivery(delivery.journal, delivery.transport, delivery.now).deliverOne(record.element, runtime)
    }
}
