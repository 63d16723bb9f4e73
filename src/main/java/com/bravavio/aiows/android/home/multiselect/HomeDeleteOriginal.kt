/*
 * Holds a deletion target with proof id, card ids and evidence; validated returns itself or
 * throws.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.box.filesync.DeviceDeletionTarget
import com.bravavio.aiows.android.box.filesync.FrozenImportProofEvidence

data class HomeDeleteOriginal(
    val target: DeviceDeletionTarget,
    val proofId: String,
    val cardIds: List<String>,
    val evidence: FrozenImportProofEvidence
) {

    fun validated(members: Set<String>): HomeDeleteOriginal {
        require(target.isValid() && proofId.isNotBlank() && cardIds.isNotEmpty())
        // Duplicate card ids, or any id missing from members, throw IllegalArgumentException.
        require(cardIds.distinct().size == cardIds.size && cardIds.all(members::contains))
        return this
    }
}
