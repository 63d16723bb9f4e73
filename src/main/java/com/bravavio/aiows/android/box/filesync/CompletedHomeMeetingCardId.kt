/*
 * Runs fetchCardIdForRow on the IO dispatcher and returns its card id, or null when the lookup has
 * no entry for fileKey.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun completedHomeMeetingCardId(
    mac: String,
    directory: String,
    row: CardFileInfoEntity,
    owner: AccountEpochToken,
    fileKey: String
): String? = withContext(Dispatchers.IO) {
    fetchCardIdForRow(mac, directory, row, owner, fileKey)
}
