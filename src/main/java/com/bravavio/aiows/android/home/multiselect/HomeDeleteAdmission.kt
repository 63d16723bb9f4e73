/*
 * Admits a delete record for dispatch. It registers the record with the journal and refuses it if
 * it already has a receipt, is in a terminal phase, or all its members already succeeded. It then
 * lets the caller prepare the record, which must keep the same intent. The prepared record is
 * written as DISPATCHING in a journal update that aborts with HomeDeleteAcceptedDuringAdmission if
 * a receipt appeared meanwhile, and is then passed to send. runtime.isCurrent is checked before
 * prepare and again before send.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.home.data.SampleCards

internal class HomeDeleteAdmission(
    private val journal: HomeDeleteJournal
) {
    suspend fun <T> dispatch(
        record: HomeDeleteRecord,
        runtime: HomeDeleteJournalRuntime,
        prepare: suspend (HomeDeleteRecord) -> HomeDeleteRecord,
        send: suspend (HomeDeleteRecord) -> T
    ): T {
        val current = journal.create(record, runtime)
        check(current.receipt == null && current.phase !in setOf(
            HomeDeletePhase.VERIFIED_CURRENT,
            HomeDeletePhase.COMPLETE,
            HomeDeletePhase.CANCELLED,
            HomeDeletePhase.EXPIRED
        ))
        // For a manual delete left DISPATCHING or UNKNOWN, any unfinished member must be a
        // canonical sample ID held in samples; any other leftover member fails the check.
        if (
            current.mode == HomeDeleteMode.MANUAL &&
            current.phase in setOf(
                HomeDeletePhase.DISPATCHING,
                HomeDeletePhase.UNKNOWN
            )
        ) {
            val successful = setOf(
                HomeDeleteMemberState.SUCCEEDED,
                HomeDeleteMemberState.VERIFIED_TARGET
            )
            val remaining = current.members.filter { current.memberStates[it] !in successful }
            if (remaining.isNotEmpty()) check(remaining.all { current.samples.contains(it) && SampleCards.isCanonicalSampleId(it) }) {
                "legacy unknown delete requires a fresh explicit confirmation, never a replay"
            }
        }
        check(!current.members.all { current.memberStates[it] in setOf(
            HomeDeleteMemberState.SUCCEEDED,
            HomeDeleteMemberState.VERIFIED_TARGET
        ) }) {
            "original deletion already completed"
        }
        check(runtime.isCurrent())
        val prepared = prepare(current)
        check(current.sameIntent(prepared))
        // A receipt recorded meanwhile means the delete was already accepted; abort admission.
        val dispatching = journal.update(current.id, runtime) {
            if (it.receipt != null) throw HomeDeleteAcceptedDuringAdmission(it)
            // homeDismissed stays true once either the stored or the prepared record has it set.
            prepared.copy(
                phase = HomeDeletePhase.DISPATCHING,
                homeDismissed = it.homeDismissed || prepared.homeDismissed
            )
        }
        check(runtime.isCurrent())
        return send(dispatching)
    }
}
