/*
 * Deletes one selected local recording by passing the context, its identity and the account epoch
 * token to SelectedLocalRecordingDeletion.delete, returning that Boolean unchanged.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.SelectedLocalRecordingDeletion

internal suspend fun HomeMultiSelectController.deleteSelectedLocalDeleter(
    app: Context,
    epoch: AccountEpochToken,
    identity: HomeLocalRecordingIdentity,
): Boolean = SelectedLocalRecordingDeletion.delete(app, identity, epoch)
