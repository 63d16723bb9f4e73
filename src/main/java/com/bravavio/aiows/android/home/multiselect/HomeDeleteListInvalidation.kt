/*
 * Caches, per owner and record id, the last projection shown and reports whether a record's
 * visible state changed. A hidden record returns false and loses its cached projection. A visible
 * record returns true when its members, member states or current states differ from the cached
 * copy.
 */
package com.bravavio.aiows.android.home.multiselect

class HomeDeleteListInvalidation {
    private val applied = mutableMapOf<Pair<HomeDeleteOwner, String>, Projection>()
    fun changed(record: HomeDeleteRecord): Boolean {
        val visible = when (record.mode) {
            // A cloud record is visible if its receipt is unavailable or finished, or if it has no
            // receipt and its phase is UNKNOWN, EXPIRED or ATTENTION.
            HomeDeleteMode.CLOUD -> record.receiptUnavailable ||
                !(record.receipt?.finished != true &&
                    (record.receipt != null ||
                        record.phase !in
                            setOf(HomeDeletePhase.UNKNOWN, HomeDeletePhase.EXPIRED, HomeDeletePhase.ATTENTION)))
            HomeDeleteMode.MANUAL,
            HomeDeleteMode.LOCAL,
            -> record.phase in
                setOf(
                    HomeDeletePhase.ATTENTION,
                    HomeDeletePhase.UNKNOWN,
                    HomeDeletePhase.COMPLETE,
                    HomeDeletePhase.VERIFIED_CURRENT,
                )
        }
        val key = record.owner to record.id
        // Hidden records drop their cached projection, so showing one later counts as a change.
        if (!visible) {
            applied.remove(key)
            return false
        }
        val next = Projection(record.members, record.memberStates, record.currentStates)
        // put returns the previous projection, so a first sighting yields true and an identical
        // repeat yields false.
        return applied.put(key, next) != next
    }
    private data class Projection(
        val members: List<String>,
        val states: Map<String, HomeDeleteMemberState>,
        val current: Map<String, String>,
    )
}
