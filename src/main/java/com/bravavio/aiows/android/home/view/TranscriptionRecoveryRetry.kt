/*
 * Reports a recovered transcription card to the fragment as a successful bind retry. It looks for
 * an existing Card in the fragment's messages with the same card_id. If none is found, it builds a
 * new Card from the CardVo's title, with no description or file info.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.bean.HomeCardTask

internal class TranscriptionRecoveryRetry(
    private val fragment: HomeFragment,
    private val owner: AccountEpochToken
) {
    suspend operator fun invoke(vo: CardVo, recoveredTitleCommitted: Boolean) {
        // firstOrNull takes the first match, so duplicate card_ids resolve to the earliest Card in
        // the list.
        val matchingCard = fragment.messages
            .filterIsInstance<HomeCardTask.Card>()
            .firstOrNull { it.cardVo?.card_id == vo.card_id }
        // Always silent (the recovery dialog reports the count); owner lets the fragment drop the
        // result if the account epoch changed.
        fragment.onBindRetrySucceeded(
            matchingCard ?: HomeCardTask.Card(
                title = vo.title,
                desc = null,
                type = 4,
                cardVo = vo,
                cardFileInfoEntity = null
            ),
            vo.card_id,
            silent = true,
            alreadyCompleted = recoveredTitleCommitted,
            expectedOwner = owner
        )
    }
}
