/*
 * Fetches one page of transcript cards that match the current filter. The filter query and group
 * bounds are turned into request parameters relative to the given instant and zone.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.network.bean.CardsResponse
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.viewmodel.HomeViewModel

import java.time.Instant
import java.time.ZoneId

/**
 * Lambda used within: HomeFragment.loadFilteredPage
 */
internal suspend fun fetchFilteredCards(
    fragment: HomeFragment,
    state: HomeViewModel.FilterState,
    now: Instant,
    zone: ZoneId,
    cursor: String,
    page: Int,
): CardsResponse {
    val cardRepository = fragment.cardRepository
    val params = state.query.toHomeCardsParams(now, zone)
    val groupBounds = CardFilterQuery.groupBoundsParam(now, zone)
    // The "transcript" type is fixed here, while cursor and page come from the caller.
    return cardRepository.fetchFilteredCardsRemote("transcript", page, cursor, params, groupBounds)
}
