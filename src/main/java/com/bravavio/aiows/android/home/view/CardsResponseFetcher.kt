/*
 * Binds a clock reading and a zone so that each call fetches one remote page of transcript cards
 * from the fragment's repository, using the caller's token as the cursor and homeMsgCount as the
 * page limit.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.network.bean.CardsResponse
import com.bravavio.aiows.android.home.filter.CardFilterQuery

import java.time.Instant
import java.time.ZoneId

/**
 * Fetches transcript cards from the API using the default filter.
 */
internal class CardsResponseFetcher(
    private val fragment: HomeFragment,
    private val nowInstant: Instant,
    private val zone: ZoneId,
) {
    suspend operator fun invoke(token: String, homeMsgCount: Int): CardsResponse {
        return fragment.cardRepository.fetchCardsRemote(
            type = "transcript",
            limit = homeMsgCount,
            cursor = token,
            sortParams = CardFilterQuery.DEFAULT.toCardsParams(nowInstant, zone)
        )
    }
}
