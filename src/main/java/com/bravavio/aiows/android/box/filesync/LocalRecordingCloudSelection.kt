/*
 * Holds the chosen card file rows with optional manifest data, verification flags and per-id maps
 * of excluded rows and no-audio proofs.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

data class LocalRecordingCloudSelection(
    val rows: List<CardFileInfoEntity>,
    val manifest: RecordingSessionRequest? = null,
    val individualImport: Boolean = false,
    val cloudStateVerified: Boolean = false,
    val expectedManifest: RecordingSessionRequest? = manifest,
    val missingPartCount: Int = 0,
    val excludedRows: Map<String, CardFileInfoEntity?> = emptyMap(),
    val noAudioProofIds: Map<String, String> = emptyMap(),
    val manualCloudGrant: Boolean = false,
) {
    /**
     * Recomputed by filtering rows on every access; nothing is cached.
     */
    val localRows: List<CardFileInfoEntity>
        get() = rows.filter { it.isLocalOnly }
}
