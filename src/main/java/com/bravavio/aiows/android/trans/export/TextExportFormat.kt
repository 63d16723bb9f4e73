/*
 * Lists the supported text export formats. Each carries its file extension, without a dot, and its
 * MIME type.
 */
package com.bravavio.aiows.android.trans.export

enum class TextExportFormat(val extension: String, val mimeType: String) {
    TXT(extension = "txt", mimeType = "text/plain"),
    MARKDOWN(extension = "md", mimeType = "text/markdown"),
    DOCX(
        extension = "docx",
        mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    ),
    PDF(extension = "pdf", mimeType = "application/pdf"),
}
