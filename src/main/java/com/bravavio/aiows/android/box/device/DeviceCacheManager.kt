/*
 * Works on subfolders of the app's external files directory. It recursively sizes the recordings,
 * transcription and audio folders and sums them, formats byte counts into readable units, and
 * wipes only the recordings folder. Exceptions are logged and swallowed rather than rethrown to
 * callers.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Locale

/**
 * 管理录音、转写和音频的本地缓存目录。
 */
class DeviceCacheManager(private val context: Context) {
    companion object {
        private const val TAG = "DeviceCacheManager"
        private const val RECORDINGS_DIR = "recordings"
        private const val TRANSCRIPTION_DIR = "transcription"
        private const val AUDIO_DIR = "audio"
    }

    fun clearRecordingFiles() {
        try {
            val recordingsDir = File(context.getExternalFilesDir(null), RECORDINGS_DIR)
            if (recordingsDir.exists()) {
                val deletedCount = deleteDirectory(recordingsDir)
                Log.d(TAG, "已清除录音文件: $deletedCount 个文件")
            }
        } catch (e: Exception) {
            Log.e(TAG, "清除录音文件失败", e)
        }
    }

    /**
     * Depth-first delete that returns the count of files removed; subdirectories are not counted.
     * Each directory is deleted after its contents, so its own delete can only succeed once it is
     * empty.
     */
    private fun deleteDirectory(directory: File): Int {
        var count = 0
        if (directory.exists()) {
            val files = directory.listFiles()
            if (files != null) {
                for (file in files) {
                    when {
                        file.isDirectory -> count += deleteDirectory(file)
                        file.delete() -> count++
                    }
                }
            }
            directory.delete()
        }
        return count
    }

    fun getCacheSize(): Long {
        var totalSize = 0L
        try {
            totalSize += getDirectorySize(File(context.getExternalFilesDir(null), RECORDINGS_DIR))
            totalSize += getDirectorySize(File(context.getExternalFilesDir(null), TRANSCRIPTION_DIR))
            totalSize += getDirectorySize(File(context.getExternalFilesDir(null), AUDIO_DIR))
        } catch (e: Exception) {
            Log.e(TAG, "获取缓存大小失败", e)
        }
        return totalSize
    }

    private fun getDirectorySize(directory: File): Long {
        var size = 0L
        if (directory.exists()) {
            val files = directory.listFiles()
            if (files != null) {
                for (file in files) {
                    size += if (file.isDirectory) getDirectorySize(file) else file.length()
                }
            }
        }
        return size
    }

    fun formatFileSize(bytes: Long): String {
        // Picks the largest unit whose value is at least 1. For example, 1536 bytes gives kb 1.5
        // and mb below 1, so the result is "1.50 KB". Locale.US keeps the decimal point fixed.
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        return when {
            gb >= 1 -> String.format(Locale.US, "%.2f GB", gb)
            mb >= 1 -> String.format(Locale.US, "%.2f MB", mb)
            kb >= 1 -> String.format(Locale.US, "%.2f KB", kb)
            else -> "$bytes B"
        }
    }
}
