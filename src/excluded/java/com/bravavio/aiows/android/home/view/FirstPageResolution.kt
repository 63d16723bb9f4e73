/*
 * Captures a clock reading, a time zone and the request's ticket, epoch snapshot and context, so
 * the first-page fetch can later run as a plain suspend call that takes no arguments.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.VisibleReadSession
import com.bravavio.aiows.android.common.network.bean.CardsResponse

import java.time.Instant
import java.time.ZoneId

/**
 * Fetches the first page of cards for the current request.
 */
internal class FirstPageResolution(
    private val fragment: HomeFragment,
    private val nowInstant: Instant,
    private val zone: ZoneId,
    private val ticket: VisibleReadSession.Ticket,
    private val requestEpoch: AccountEpochGate.Snapshot,
    private val requestContext: Context
) {
    suspend operator fun invoke(): CardsResponse {
        // Nothing here catches errors, so any exception from fetchFirstPage reaches the caller
        // unchanged.
        return fragment.fetchFirstPage(nowInstant, zone, ticket, requestEpoch, requestContext)
    }
}
