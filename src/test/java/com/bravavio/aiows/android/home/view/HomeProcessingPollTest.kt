package com.bravavio.aiows.android.home.view

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The home list's processing poll: its cadence by how long processing has stayed unchanged, and when that time restarts. */
class HomeProcessingPollTest {

    @Test
    fun cadenceSlowsWithUnchangedProcessingAndRestartsForANewCard() {
        assertEquals(12_000L, HomeProcessingPoll.intervalMs(119_999))
        assertEquals(30_000L, HomeProcessingPoll.intervalMs(120_000))
        assertEquals(120_000L, HomeProcessingPoll.intervalMs(600_000))
        assertNull(HomeProcessingPoll.intervalMs(4_200_000))
        assertFalse(HomeProcessingPoll.firstPageOnly(599_999))
        assertTrue(HomeProcessingPoll.firstPageOnly(600_000))

        val budget = HomeProcessingPoll.Budget()
        assertEquals(HomeProcessingPoll.Budget.Position(0, reset = true), budget.observe(setOf("a"), 1_000))
        // Nothing processing leaves the stopwatch as it was; a card leaving does not restart it.
        assertNull(budget.observe(emptySet(), 5_000))
        assertEquals(HomeProcessingPoll.Budget.Position(9_000, reset = false), budget.observe(setOf("a"), 10_000))
        assertEquals(HomeProcessingPoll.Budget.Position(0, reset = true), budget.observe(setOf("a", "b"), 20_000))
        assertEquals(HomeProcessingPoll.Budget.Position(5_000, reset = false), budget.observe(setOf("b"), 25_000))
    }
}
