/*
 * Orders proofs newest first by swapping the arguments to compareValues on committedAtMillis;
 * equal timestamps compare as zero.
 */
package com.bravavio.aiows.android.box.filesync

class ProofCommittedAtDescendingComparator : Comparator<DeviceImportProof> {
    override fun compare(first: DeviceImportProof, second: DeviceImportProof): Int = compareValues(
        second.committedAtMillis,
        first.committedAtMillis
    )
}
