/*
 * Renders export content as plain text or Markdown. format picks a renderer by options.format, and
 * each renderer writes the title, then the summary, transcript or analysis body chosen by
 * options.kind, into one StringBuilder. Shared helpers take a Boolean that switches between plain
 * headings and Markdown markup, so both outputs keep the same section order.
 */
package com.bravavio.aiows.android.trans.export

import java.util.Locale

internal object TextExportFormatter {

    fun format(
        content: ExportContent,
        options: TextExportOptions,
        labels: ExportLabels
    ): String {
        return when (options.format) {
            TextExportFormat.TXT -> formatPlainText(content, options, labels)
            TextExportFormat.MARKDOWN -> formatMarkdown(content, options, labels)
            // These formats are not rendered to a string here; passing them throws
            // IllegalStateException, so callers must route them elsewhere before calling format.
            TextExportFormat.PDF ->
                error("PDF must be written with PdfExportWriter")
            TextExportFormat.DOCX ->
                error("DOCX must be written with DocxExportWriter")
        }
    }

    private fun formatPlainText(
        content: ExportContent,
        options: TextExportOptions,
        labels: ExportLabels
    ): String {
        val output = StringBuilder()
        output.append(content.title).append("\n\n")
        when (options.kind) {
            ExportContentKind.SUMMARY -> appendSummary(output, content, labels, bold = false)
            ExportContentKind.TRANSCRIPT ->
                appendTranscript(output, content, options, labels, markdown = false)
            ExportContentKind.ANALYSIS -> {
                // requireNotNull throws IllegalArgumentException when an analysis export is asked
                // for on content without analysis.
                val analysis = requireNotNull(content.analysis)
                output.append(analysis.body).append('\n')
            }
        }
        // Trailing blank lines left by the section helpers are dropped and one newline is added,
        // so the output always ends in exactly one newline.
        return output.toString().trimEnd() + "\n"
    }

    private fun formatMarkdown(
        content: ExportContent,
        options: TextExportOptions,
        labels: ExportLabels
    ): String {
        val output = StringBuilder()
        output.append("# ").append(content.title).append("\n\n")
        when (options.kind) {
            ExportContentKind.SUMMARY -> appendSummary(output, content, labels, bold = true)
            ExportContentKind.TRANSCRIPT ->
                appendTranscript(output, content, options, labels, markdown = true)
            ExportContentKind.ANALYSIS -> {
                val analysis = requireNotNull(content.analysis)
                output.append(analysis.body).append('\n')
            }
        }
        return output.toString().trimEnd() + "\n"
    }

    private fun appendSummary(
        output: StringBuilder,
        content: ExportContent,
        labels: ExportLabels,
        bold: Boolean
    ) {
        output.appendSectionHeading(labels.summary, bold)
        // The heading is written even when the summary is null or blank; only the text is skipped,
        // and it is trimmed first.
        content.summary?.takeIf { it.isNotBlank() }?.let { summary ->
            output.append(summary.trim()).append('\n').append('\n')
        }
        if (content.actionItems.isNotEmpty()) {
            output.appendSectionHeading(labels.actionItems, bold)
            content.actionItems.forEach { item ->
                val check = if (item.checked) "x" else " "
                // Writes a task-list line such as "- [x] Title"; continuation lines of a
                // multi-line title get two spaces, so "a\nb" becomes "a\n  b" and stays under its
                // bullet.
                output.append("- [").append(check).append("] ")
                    .append(item.title.lines().joinToString(separator = "\n  "))
                if (item.metadata.isNotEmpty()) {
                    // Metadata goes in parentheses joined by a middle dot, e.g. "(a · b)", and
                    // only when the list is non-empty.
                    output.append(" (").append(item.metadata.joinToString(" · ")).append(")")
                }
                output.append('\n')
            }
        }
    }

    private fun appendTranscript(
        output: StringBuilder,
        content: ExportContent,
        options: TextExportOptions,
        labels: ExportLabels,
        markdown: Boolean
    ) {
        output.appendSectionHeading(labels.transcript, markdown)
        // With both options on, the prefix reads like "[01:05] speaker"; with both off, the line
        // holds only the segment text.
        content.transcript.forEach { segment ->
            val prefix = buildList {
                if (options.includeTimestamp) add("[${formatTimestamp(segment.startMs)}]")
                if (options.includeSpeaker) add(segment.speaker)
            }.joinToString(" ")
            if (prefix.isNotEmpty()) {
                if (markdown) {
                    output.append("**").append(prefix).append("**: ")
                } else {
                    output.append(prefix).append(": ")
                }
                output.append(segment.text).append('\n')
            } else {
                output.append(segment.text).append('\n')
            }
            // Markdown joins consecutive lines into one paragraph, so a blank line keeps each
            // segment separate.
            if (markdown) output.append('\n')
        }
    }

    private fun StringBuilder.appendSectionHeading(
        heading: String,
        markdown: Boolean
    ) {
        append(if (markdown) "## $heading" else heading).append('\n')
        append('\n')
    }

    fun formatTimestamp(startMs: Long): String {
        // Negative offsets clamp to zero and milliseconds are truncated; 3725000 gives 3725 s,
        // that is 1 h 2 min 5 s, shown as "01:02:05".
        val totalSeconds = startMs.coerceAtLeast(0L) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        // Hours appear only when nonzero, so 65000 ms becomes "01:05"; Locale.US keeps ASCII
        // digits whatever the device locale.
        return if (hours > 0) {
            String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }
}
