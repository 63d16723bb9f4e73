/*
 * Deletes one file only after the coordinator verifies the proof for the account; an already
 * missing file counts as success.
 */
package com.bravavio.aiows.android.box.filesync

import java.io.File

internal class DrainRemoved(
    private val file: File,
    private val deletion: DeviceDeletionCoordinator,
    private val proof: DeviceImportProof,
    private val account: DeviceDeletionAccount,
) {
    suspend operator fun invoke(): Boolean = !file.exists() ||
        (deletion.verifies(proof, account) && file.delete())
}
