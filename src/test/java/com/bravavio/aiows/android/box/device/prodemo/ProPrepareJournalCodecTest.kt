/*
 * Checks ProPrepareJournalCodec in two ways. An entry encoded under a scope decodes back equal
 * under the same scope. When the raw form's requestId loses its first hex digit, so it is no
 * longer a canonical UUID, decode refuses it with IllegalStateException.
 */
package com.bravavio.aiows.android.box.device.prodemo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProPrepareJournalCodecTest {
    private val entry = ProPrepareJournal.Entry(
        requestId = "0b4c7a52-3f7e-4d3a-9a53-1f6f0e2d9c11",
        mode = "stream",
        target = "ja",
        meetingId = null,
        source = "en",
    )

    @Test
    fun journalEntryRoundTripsThroughTheWireHelpers() {
        val raw = ProPrepareJournalCodec.encode(entry, "scope-a")
        assertEquals(entry, ProPrepareJournalCodec.decode(raw, "scope-a"))
    }

    @Test
    fun requestIdThatIsNotACanonicalUuidIsRejected() {
        val raw = ProPrepareJournalCodec.encode(entry, "scope-a")
            .replace(entry.requestId, "b4c7a52-3f7e-4d3a-9a53-1f6f0e2d9c11")
        assertThrows(IllegalStateException::class.java) { ProPrepareJournalCodec.decode(raw, "scope-a") }
    }
}
