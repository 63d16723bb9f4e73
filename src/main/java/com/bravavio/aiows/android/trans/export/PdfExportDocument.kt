/*
 * Turns export content into an ordered list of styled text blocks for the PDF writer. The list
 * starts with a title block, then adds the section picked by the options' kind. Headings and
 * transcript meta lines set keepWithNext so the renderer keeps them on the same page as the block
 * after them. The blocks hold only text and style, with no positions or sizes.
 */
package com.bravavio.aiows.android.trans.export

internal object PdfExportDocument {
    fun blocks(
        content: ExportContent,
        options: TextExportOptions,
        labels: ExportLabels,
    ): List<PdfTextBlock> {
        // Non-PDF options are rejected with IllegalArgumentException before any block is built.
        require(options.format == TextExportFormat.PDF)

        val result = mutableListOf<PdfTextBlock>()
        result += PdfTextBlock(content.title, PdfTextStyle.TITLE)
        when (options.kind) {
            ExportContentKind.SUMMARY -> addSummary(result, content, labels)
            ExportContentKind.TRANSCRIPT -> addTranscript(result, content, options, labels)
            ExportContentKind.ANALYSIS -> {
                // The analysis kind requires analysis content, and null throws
                // IllegalArgumentException. Every line of its body, blank ones included, becomes
                // its own BODY block.
                val analysis = requireNotNull(content.analysis)
                analysis.body.lines().forEach { line ->
                    result += PdfTextBlock(line, PdfTextStyle.BODY)
                }
            }
        }
        return result
    }

    private fun addSummary(
        output: MutableList<PdfTextBlock>,
        content: ExportContent,
        labels: ExportLabels,
    ) {
        content.summary?.takeIf { it.isNotBlank() }?.let { summary ->
            output += PdfTextBlock(labels.summary, PdfTextStyle.HEADING, keepWithNext = true)
            // Paragraphs split on blank lines that may contain whitespace, so A, then a line of
            // only spaces, then B yields two BODY blocks.
            summary.trim().split(Regex("\\n\\s*\\n")).forEach { paragraph ->
                output += PdfTextBlock(paragraph.trim(), PdfTextStyle.BODY)
            }
        }

        val actionItems = content.actionItems.filter { it.title.isNotBlank() }
        if (actionItems.isNotEmpty()) {
            output += PdfTextBlock(
                labels.actionItems,
                PdfTextStyle.HEADING,
                keepWithNext = true,
            )
            actionItems.forEach { item ->
                val metadata = item.metadata
                    .takeIf(List<String>::isNotEmpty)
                    ?.joinToString(prefix = " — ", separator = " · ")
                    .orEmpty()
                // Each item renders as a checkbox marker, the title and optional metadata. For
                // example, a checked item with metadata owner and due becomes "[x] Title — owner ·
                // due".
                val marker = if (item.checked) "x" else " "
                output += PdfTextBlock(
                    "[$marker] ${item.title}$metadata",
                    PdfTextStyle.ACTION_ITEM,
                )
            }
        }
    }

    private fun addTranscript(
        output: MutableList<PdfTextBlock>,
        content: ExportContent,
        options: TextExportOptions,
        labels: ExportLabels,
    ) {
        output += PdfTextBlock(labels.transcript, PdfTextStyle.HEADING, keepWithNext = true)
        content.transcript
            .filter { it.text.isNotBlank() }
            .forEach { segment ->
                val meta = buildList {
                    if (options.includeTimestamp) {
                        add("[${TextExportFormatter.formatTimestamp(segment.startMs)}]")
                    }
                    if (options.includeSpeaker) add(segment.speaker)
                }.joinToString(" ")
                // With both timestamp and speaker turned off, the meta string is empty and no META
                // block is added, so the body stands alone.
                if (meta.isNotEmpty()) {
                    output += PdfTextBlock(meta, PdfTextStyle.META, keepWithNext = true)
                }
                output += PdfTextBlock(segment.text, PdfTextStyle.BODY)
            }
    }
}
