/*
 * Captures a DeviceImportProof's fields as a comparable value so a stored snapshot can be checked
 * against a later proof. Accepted loss is reduced to whether it is present.
 */
package com.bravavio.aiows.android.box.filesync

data class FrozenImportProofEvidence(
    val sha256: String,
    val copySizeBytes: Long,
    val authoritativeSizeBytes: Long,
    val legacyImportedSizeBytes: Long?,
    val committedAtMillis: Long,
    val hasAcceptedLoss: Boolean,
) {
    /**
     * The proof must be valid, and the data-class equality must match all six fields exactly.
     */
    fun matches(proof: DeviceImportProof): Boolean =
        proof.isValid() && this == from(proof)

    companion object {
        fun from(proof: DeviceImportProof): FrozenImportProofEvidence =
            FrozenImportProofEvidence(
                sha256 = proof.sha256,
                copySizeBytes = proof.copySizeBytes,
                authoritativeSizeBytes = proof.authoritativeSizeBytes,
                legacyImportedSizeBytes = proof.legacyImportedSizeBytes,
                committedAtMillis = proof.committedAtMillis,
                hasAcceptedLoss = proof.acceptedLoss != null,
            )
    }
}
