/*
 * Holds one export request's settings; timestamps, speakers and bilingual output default on, with
 * no target language.
 */
package com.bravavio.aiows.android.trans.export

internal data class TextExportOptions(
    val kind: ExportContentKind,
    val format: TextExportFormat,
    val includeTimestamp: Boolean = true,
    val includeSpeaker: Boolean = true,
    val targetLanguage: String? = null,
    val bilingual: Boolean = true
)
