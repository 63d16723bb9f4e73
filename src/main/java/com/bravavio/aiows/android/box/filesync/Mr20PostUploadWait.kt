/*
 * Groups post-upload wait reason strings into a few categories. It also decides whether a
 * card-file row has reached an uploaded stage.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

enum class Mr20PostUploadWait {
    END_EVIDENCE,
    CATALOG_EVIDENCE,
    PARTS,
    CLOUD_STATE,
    CONTEXT,
    CONFLICT,
    ;

    companion object {
        /**
         * Statuses 3 and 4 always count as uploaded. Status 5 counts only with a non-blank
         * objectKey, and a null objectKey counts as blank.
         */
        fun isUploadedStage(row: CardFileInfoEntity): Boolean =
            row.status in setOf(3, 4) ||
                (row.status == 5 && !row.objectKey.isNullOrBlank())

        /**
         * Several reason strings share one category. A null or unknown reason gives null rather
         * than a default category.
         */
        fun from(reason: String?): Mr20PostUploadWait? = when (reason) {
            "session_end_unverified" -> END_EVIDENCE
            "session_catalog_unverified" -> CATALOG_EVIDENCE
            "segments_not_uploaded" -> PARTS
            "device_status_unverified",
            "device_status_unknown",
            "device_card_identity_unverified",
            -> CLOUD_STATE
            "account_unavailable",
            "account_changed",
            "device_directory_missing",
            "session_environment_unverified",
            "session_environment_changed",
            -> CONTEXT
            "sync_batch_legacy_pending",
            "session_receipt_changed",
            "batch_original_manifest_changed",
            -> CONFLICT
            else -> null
        }
    }
}
