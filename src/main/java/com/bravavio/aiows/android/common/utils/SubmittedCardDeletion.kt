/*
 * Runs the batch card deletion for a single card, with no scheduling notice, and returns that
 * card's own result.
 */
package com.bravavio.aiows.android.common.utils

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.CardDeviceDeletionSelection

import kotlin.jvm.internal.Ref

/**
 * The onPreparedOriginals callback stores the prepared ids in originalIds, so the caller can read
 * them after the call. If the callback never runs, the ref keeps its earlier value. single()
 * throws unless exactly one result comes back.
 */
internal suspend fun submittedCardDeletion(
    appContext: Context,
    cardId: String,
    selection: CardDeviceDeletionSelection?,
    epoch: AccountEpochToken,
    originalIds: Ref.ObjectRef<Set<String>>,
): CardDeletionHelper.BatchItemResult =
    CardDeletionHelper.deleteCards(
        context = appContext,
        cardIds = listOf(cardId),
        selection = selection,
        expectedEpoch = epoch,
        reportSchedulingNotice = false,
        onPreparedOriginals = { ids -> originalIds.element = ids },
    ).single()
