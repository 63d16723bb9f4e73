/*
 * Asks LocalRecordingCloudAction.verifiedPhoneCopy whether a row has a verified phone copy,
 * passing the file size that the selection's manifest records for it.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.Activity

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal class VerifiedPhoneCopyCheck(
    private val activity: Activity,
    private val token: AccountEpochToken,
    private val selection: LocalRecordingCloudSelection,
) {
    suspend operator fun invoke(source: CardFileInfoEntity): Boolean = LocalRecordingCloudAction.verifiedPhoneCopy(
        activity,
        source,
        token,
        selection.manifest?.segments?.singleOrNull {
            it.deviceFileKey == source.deviceFileKey
        }?.fileSize,
    )
}
