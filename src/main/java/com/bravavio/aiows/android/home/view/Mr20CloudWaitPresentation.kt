/*
 * Turns an MR20 recording row into the message and action shown while its upload waits on the
 * cloud pipeline. forRow first applies a chain of gates, then maps the parsed wait reason to a
 * State. State holds string resource ids, and its button label is derived from the action.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.Mr20PostUploadWait
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

object Mr20CloudWaitPresentation {
    enum class Action { DEVICE_RECORDINGS, RETRY_PROCESSING }
    data class State(val message: Int, val action: Action) {
        val actionLabel: Int
            get() = if (action == Action.DEVICE_RECORDINGS) R.string.bond_cloud_open_recordings
                else R.string.bond_cloud_retry_processing
    }

    /**
     * Returns null when any gate fails: wrong device type, a missing or different owner, a row not
     * eligible for this owner, a card or session id already set, a row not at the uploaded stage,
     * or a terminal source error.
     */
    fun forRow(
        row: CardFileInfoEntity,
        owner: String?,
        networkAvailable: Boolean = true,
    ): State? {
        // Source device type 3 is the MR20 recorder
        if (row.sourceDeviceType != 3 || owner == null ||
            row.ownerFingerprint != owner || !row.isCloudPipelineEligibleForOwner(owner) ||
            !row.cardId.isNullOrBlank() || !row.sessionId.isNullOrBlank() ||
            !Mr20PostUploadWait.isUploadedStage(row) ||
            RecordingSourceFailure.isTerminal(row.recordingSourceErrorCode)) return null
        // A failureReason that parses to no wait reason yields null, so no wait UI is shown.
        return when (Mr20PostUploadWait.from(row.failureReason)) {
            Mr20PostUploadWait.END_EVIDENCE ->
                State(R.string.bond_cloud_wait_end, Action.DEVICE_RECORDINGS)
            Mr20PostUploadWait.CATALOG_EVIDENCE ->
                State(R.string.bond_cloud_wait_catalog, Action.DEVICE_RECORDINGS)
            Mr20PostUploadWait.PARTS ->
                State(R.string.bond_cloud_wait_parts, Action.DEVICE_RECORDINGS)
            // This is the only reason that offers a retry, and the only one where networkAvailable
            // matters. With false, the result is bond_cloud_wait_network with RETRY_PROCESSING.
            Mr20PostUploadWait.CLOUD_STATE -> State(
                if (networkAvailable) R.string.bond_cloud_wait_status
                else R.string.bond_cloud_wait_network,
                Action.RETRY_PROCESSING,
            )
            Mr20PostUploadWait.CONTEXT ->
                State(R.string.bond_cloud_wait_context, Action.DEVICE_RECORDINGS)
            Mr20PostUploadWait.CONFLICT ->
                State(R.string.bond_cloud_wait_changed, Action.DEVICE_RECORDINGS)
            null -> null
        }
    }
}
