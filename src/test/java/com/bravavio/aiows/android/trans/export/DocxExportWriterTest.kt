/*
 * Writes a transcript-only export to DOCX in memory, unzips it, and checks both the exact set of
 * zip entries and the document's text runs in order. A change to markup escaping, timestamp
 * format, heading labels or the handling of blank segments makes this test fail.
 */
package com.bravavio.aiows.android.trans.export

import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DocxExportWriterTest {
    private val labels = ExportLabels(summary = "Summary", actionItems = "Action items", transcript = "Transcript")

    /**
     * Reads each zip entry into a map from entry name to its text as UTF-8; a repeated entry name
     * would overwrite the earlier one.
     */
    private fun parts(bytes: ByteArray): Map<String, String> {
        val parts = mutableMapOf<String, String>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                parts[entry.name] = zip.readBytes().toString(Charsets.UTF_8)
            }
        }
        return parts
    }

    @Test
    fun transcriptDocxHoldsEachSegmentWithSpeakerAndTimeInOrder() {
        // The times are in milliseconds: 3_723_000 ms is 3723 s, or 1 h 2 min 3 s, and is expected
        // as [01:02:03], while 65_000 ms is 1 min 5 s and is expected without hours as [01:05].
        val content = ExportContent(
            title = "Weekly <sync>",
            summary = null,
            actionItems = emptyList(),
            transcript = listOf(
                ExportTranscriptSegment(3_723_000L, "Ana", "Budget & plan"),
                ExportTranscriptSegment(65_000L, "Ben", "Agreed"),
                ExportTranscriptSegment(70_000L, "Ben", "   "),
            ),
        )
        val output = ByteArrayOutputStream()
        DocxExportWriter.write(output, content, TextExportOptions(ExportContentKind.TRANSCRIPT, TextExportFormat.DOCX), labels)

        val parts = parts(output.toByteArray())
        assertEquals(setOf("[Content_Types].xml", "_rels/.rels", "word/document.xml"), parts.keys)
        // The regex keeps the text between each <w:t ...> and </w:t>. Escaped text holds no '<',
        // so [^<]* keeps entities such as &amp; exactly as written.
        val text = Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(parts.getValue("word/document.xml"))
            .map { it.groupValues[1] }.toList()
        // Markup in the content is escaped, and the blank segment is left out.
        assertEquals(
            listOf("Weekly &lt;sync&gt;", "Transcript", "[01:02:03] Ana", "Budget &amp; plan", "[01:05] Ben", "Agreed"),
            text,
        )
        // The content types entry has to declare the main WordprocessingML document type.
        assertTrue(parts.getValue("[Content_Types].xml").contains("wordprocessingml.document.main+xml"))
    }
}
