/*
 * Describes one local recording by row id, owner and file details, and derives its selection key
 * and a validity check.
 */
package com.bravavio.aiows.android.home.multiselect

data class HomeLocalRecordingIdentity(
    val rowId: Long,
    val owner: String,
    val fileKey: String,
    val fileName: String,
    val path: String,
    val createdAt: Long,
) {
    val selectionId: String
        get() = "local:$rowId"

    /**
     * Only an absolute path passes, and a row id of 0 or less fails.
     */
    val isValid: Boolean
        get() =
            rowId > 0L &&
                owner.isNotBlank() &&
                fileKey.isNotBlank() &&
                fileName.isNotBlank() &&
                path.startsWith("/")
}
