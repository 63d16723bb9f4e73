/*
 * Builds a share-sheet chooser that sends a local file to another app as a content URI from the
 * app's FileProvider, with temporary read access granted.
 */
package com.bravavio.aiows.android.trans.export

import android.content.ClipData
import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

fun createExportFileShareChooser(
    context: Context,
    file: File,
    mimeType: String,
    chooserTitle: CharSequence,
): Intent {
    val fileUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
    val target = Intent(Intent.ACTION_SEND).apply {
        setDataAndType(fileUri, mimeType)
        putExtra(Intent.EXTRA_STREAM, fileUri)
        // Setting clipData as well as the stream extra lets the read grant reach whichever app is
        // picked in the chooser.
        clipData = ClipData(
            file.name,
            arrayOf(mimeType),
            ClipData.Item(fileUri),
        )
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return Intent.createChooser(target, chooserTitle)
}
