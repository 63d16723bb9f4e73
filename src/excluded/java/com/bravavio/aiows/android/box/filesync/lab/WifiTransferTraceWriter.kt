/*
 * Saves trace text as a timestamped file in a cache subfolder, pruning older traces first; returns
 * the file, or null if any step throws.
 */
package com.bravavio.aiows.android.box.filesync.lab

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class WifiTransferTraceWriter(
    private val activity: WifiTransferLabActivity,
    private val text: String,
) {
    fun write(): File? = runCatching {
        val dir = File(activity.cacheDir, "wifi_transfer_lab")
        dir.mkdirs()
        // Keep only the four most recently modified traces before writing a new one.
        dir.listFiles()?.sortedBy { it.lastModified() }?.dropLast(4)?.forEach { it.delete() }
        // Stamps have one-second resolution, so a second write within the same second overwrites
        // the first; otherwise five traces remain after writing.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val target = File(dir, "wifi-transfer-$stamp.txt")
        target.writeText(text)
        target
    }.getOrNull()
}
