/*
 * Returns the file card id from the given home meeting reads, or null.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun resolveHomeMeetingFileAssociation(reads: LocalRecordingCloudAction.HomeMeetingReads): String? {
    return reads.fileCardId()
}
