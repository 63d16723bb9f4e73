/*
 * Writes transcript cards for two recordings into the app's shared transcript cache. It then
 * checks three things: reading back sorts cards by index, the count matches, and clearing one
 * recording leaves the other cached. The cache calls run inside runBlocking.
 */
package com.bravavio.aiows.android.trans

import com.bravavio.aiows.android.trans.bean.AudioCardTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The transcript cache (hand-written Room code) through the app's own cache instance. */
@RunWith(RobolectricTestRunner::class)
class TransDatabaseCacheTest {

    @Test
    fun transcriptCardsRoundTripInIndexOrderAndClearPerRecording() = runBlocking {
        val cache = TransDatabaseCache.getInstance(RuntimeEnvironment.getApplication())
        // The cards are given out of order (index 1 first), so the read-back order shows that
        // reads sort by index.
        cache.cacheCardList("r1", "s1", listOf(
            AudioCardTask.Card(1, "s2", "Ben", "Agreed", 5_000L, 5_000L, true),
            AudioCardTask.Card(0, "s1", "Ana", "Budget first", 0L, 4_000L, true),
        ))
        // The same second key under recording r2, so clearing r1 must not remove it.
        cache.cacheCardList("r2", "s1", listOf(AudioCardTask.Card(0, "s1", null, "Other", 0L, 1L)))

        // "Budget first" has index 0, so it comes before "Agreed".
        assertEquals(listOf("Budget first", "Agreed"), cache.getCardList("r1", "s1").map { it.content })
        assertEquals(2, cache.getCardCount("r1", "s1"))
        cache.clearRecordingCache("r1", "s1")
        assertFalse(cache.hasCache("r1", "s1"))
        assertTrue(cache.hasCache("r2", "s1"))
    }
}
