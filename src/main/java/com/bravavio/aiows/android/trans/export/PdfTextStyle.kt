/*
 * Names the visual roles a PDF text block can take.
 */
package com.bravavio.aiows.android.trans.export

internal enum class PdfTextStyle {
    TITLE,
    HEADING,
    META,
    BODY,
    ACTION_ITEM,
}
