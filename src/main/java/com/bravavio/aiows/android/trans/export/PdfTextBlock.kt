package com.bravavio.aiows.android.trans.export

/** A styled text block lowered from [ExportContent] before native PDF drawing. */
internal data class PdfTextBlock(
    val text: String,
    val style: PdfTextStyle,
    val keepWithNext: Boolean = false,
)
