/*
 * Checks a TranscriptReplacement session in the order it is used. Preview finds hits across the
 * segment bodies, apply replaces only the chosen hits and counts them, and undo restores the
 * bodies once. The second test expects null from a stale preview, an empty choice, and a blank or
 * unchanged replacement.
 */
package com.bravavio.aiows.android.trans.edit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TranscriptReplacementTest {

    @Test
    fun replacesOnlyWholeWordHitsThatWereChosenAndUndoesOnce() {
        val bodies = listOf("cat and concat", "the cat sat", "Cat food")
        val session = TranscriptReplacement()
        // The query is padded with spaces, yet "Cat food" in segment 2 is expected as a hit, so
        // matching is expected to ignore the surrounding spaces and letter case.
        val preview = session.preview(bodies, " cat ", "dog")!!
        // "concat" ends in "cat" but is part of a longer word, so it is no hit.
        assertEquals(listOf(0, 1, 2), preview.hits.map { it.segment })

        // Segments 0 and 2 are chosen, so segment 1 keeps "the cat sat" although it had a hit, and
        // replacedCount is 2.
        val replaced = session.apply(bodies, preview, setOf(0, 2))
        assertEquals(listOf("dog and concat", "the cat sat", "dog food"), replaced)
        assertEquals(2, session.replacedCount)

        // Undo takes the replaced bodies and gives back the originals; the test expects only one
        // undo, so a second one returns null.
        assertEquals(bodies, session.undo(replaced!!))
        assertNull(session.undo(replaced))
    }

    @Test
    fun refusesAStalePreviewAndAnEmptyOrUnchangedReplacement() {
        val session = TranscriptReplacement()
        val preview = session.preview(listOf("one two"), "two", "three")!!
        // The preview was made on "one two", so applying it to bodies that have since changed is
        // expected to return null instead of replacing at stale positions.
        assertNull(session.apply(listOf("one two edited"), preview, setOf(0)))
        assertNull(session.apply(listOf("one two"), preview, emptySet()))
        assertNull(session.preview(listOf("one two"), "two", " "))
        assertNull(session.preview(listOf("one two"), "two", "two"))
    }
}
