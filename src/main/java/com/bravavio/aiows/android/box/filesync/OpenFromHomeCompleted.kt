/*
 * Wraps LocalRecordingCloudAction.completedHomeMeeting as a suspending call, binding the context,
 * source row, displayed card and account token up front. OpenFromHomeAction runs it under a
 * timeout and treats null as no completed card.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal class OpenFromHomeCompleted(
    private val context: Context,
    private val source: CardFileInfoEntity,
    private val displayedCard: CardVo?,
    private val owner: AccountEpochToken,
) {
    suspend operator fun invoke(): CardVo? = LocalRecordingCloudAction.completedHomeMeeting(
        context,
        source,
        displayedCard,
        owner,
    )
}
