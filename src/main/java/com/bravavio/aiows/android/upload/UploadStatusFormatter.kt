package com.bravavio.aiows.android.upload

import java.util.Locale

/** Text forms of the upload status screen's values. */
object UploadStatusFormatter {
    /** A file size in B, KB or MB; e.g. 1536 gives "1.5 KB". */
    fun formatBytes(bytes: Long): String = when {
        bytes >= 1_048_576 -> String.format(Locale.US, "%.2f MB", bytes / 1_048_576.0)
        bytes >= 1_024 -> String.format(Locale.US, "%.1f KB", bytes / 1_024.0)
        else -> "$bytes B"
    }
}
