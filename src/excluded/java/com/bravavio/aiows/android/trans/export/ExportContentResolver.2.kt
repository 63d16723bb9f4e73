package com.bravavio.aiows.android.trans.export

/**
 * Blank text does not count as content, so a card holding only whitespace segments or titles
 * reports nothing to export for that kind.
 */
internal fun ExportContent.hasContent(kind: ExportContentKind): Boolean = when (kind) {
    ExportContentKind.TRANSCRIPT -> transcript.any { it.text.isNotBlank() }
    ExportContentKind.SUMMARY -> !summary.isNullOrBlank() ||
        actionItems.any { it.title.isNotBlank() }
    ExportContentKind.ANALYSIS -> !analysis?.body.isNullOrBlank()
}
