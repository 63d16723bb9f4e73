/*
 * Reads, writes, checks and deletes text files in a subdirectory, "text" by default, under the
 * app's external files directory. Each method gets the base directory from
 * context.getExternalFilesDir(null) on every call. When that directory is unavailable, the method
 * returns false or null instead of throwing. Exceptions are caught and logged, so callers see only
 * the Boolean or nullable result, and file paths in log messages pass through
 * DiagnosticToken.fileToken. Only the save method creates the subdirectory, so the other methods
 * find a file only after it has been saved.
 */
package com.bravavio.aiows.android.common.utils

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.common.log.DiagnosticToken
import java.io.File
import java.io.FileWriter

/**
 * 文件操作工具类
 * 提供文本文件的保存、读取等功能
 */
object FileUtils {
    
    private const val TAG = "FileUtils"
    
    /**
     * 保存文本到文件
     * 
     * @param context 应用上下文
     * @param fileName 文件名（不包含路径）
     * @param content 要保存的文本内容
     * @param subDir 子目录名称（可选，为空则保存到根目录）
     * @return 是否保存成功
     */
    fun saveTextToFile(context: Context, fileName: String, content: String, subDir: String = "text"): Boolean {
        // The early returns inside this try leave the function directly, and they are still
        // covered by the catch below.
        return try {
            val externalFilesDir = context.getExternalFilesDir(null)
            if (externalFilesDir == null) {
                Log.e(TAG, "saveTextToFile: 无法获取外部存储目录")
                return false
            }
            
            val targetDir = File(externalFilesDir, subDir)
            // mkdirs returns false when the directory already exists, so the exists check keeps an
            // existing folder from being reported as a failure.
            if (!targetDir.exists()) {
                val dirCreated = targetDir.mkdirs()
                if (!dirCreated) {
                    Log.e(TAG, "saveTextToFile: 无法创建目录 ${DiagnosticToken.fileToken(targetDir.absolutePath)}")
                    return false
                }
            }
            
            val targetFile = File(targetDir, fileName)
            // Passing append = false truncates any existing file, so a save replaces the old
            // content. The use block closes the writer even if the write throws.
            FileWriter(targetFile, false).use { writer ->
                writer.write(content)
                writer.flush()
            }
            
            Log.i(TAG, "saveTextToFile: 文件保存成功 ${DiagnosticToken.fileToken(targetFile.absolutePath)}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "saveTextToFile: 保存失败", e)
            false
        }
    }
    
    /**
     * 从文件读取文本内容
     * 
     * @param context 应用上下文
     * @param fileName 文件名
     * @param subDir 子目录名称（可选）
     * @return 文件内容，失败时返回null
     */
    fun readTextFromFile(context: Context, fileName: String, subDir: String = "text"): String? {
        return try {
            val externalFilesDir = context.getExternalFilesDir(null)
            if (externalFilesDir == null) {
                Log.e(TAG, "readTextFromFile: 无法获取外部存储目录")
                return null
            }
            
            // The path is built as "subDir/fileName" rather than as a nested File, as in the save
            // method. For plain names both forms point to the same file.
            val targetFile = File(externalFilesDir, "$subDir/$fileName")
            if (!targetFile.exists()) {
                Log.w(TAG, "readTextFromFile: 文件不存在 ${DiagnosticToken.fileToken(targetFile.absolutePath)}")
                return null
            }
            
            // Loads the whole file into memory and decodes it with Kotlin's default charset,
            // UTF-8.
            targetFile.readText()
        } catch (e: Exception) {
            Log.e(TAG, "readTextFromFile: 读取失败", e)
            null
        }
    }
    
    /**
     * 检查文件是否存在
     * 
     * @param context 应用上下文
     * @param fileName 文件名
     * @param subDir 子目录名称（可选）
     * @return 文件是否存在
     */
    fun fileExists(context: Context, fileName: String, subDir: String = "text"): Boolean {
        return try {
            val externalFilesDir = context.getExternalFilesDir(null)
            if (externalFilesDir == null) {
                false
            } else {
                // Also returns true when a directory of that name exists.
                File(externalFilesDir, "$subDir/$fileName").exists()
            }
        } catch (e: Exception) {
            Log.e(TAG, "fileExists: 检查文件存在性失败", e)
            false
        }
    }
    
    /**
     * 删除文件
     * 
     * @param context 应用上下文
     * @param fileName 文件名
     * @param subDir 子目录名称（可选）
     * @return 是否删除成功
     */
    fun deleteFile(context: Context, fileName: String, subDir: String = "text"): Boolean {
        return try {
            val externalFilesDir = context.getExternalFilesDir(null)
            if (externalFilesDir == null) {
                return false
            }
            
            val targetFile = File(externalFilesDir, "$subDir/$fileName")
            // A missing file returns true, so calling delete again after a successful delete still
            // reports success.
            if (targetFile.exists()) {
                val deleted = targetFile.delete()
                Log.i(TAG, "deleteFile: 文件删除${if (deleted) "成功" else "失败"} ${DiagnosticToken.fileToken(targetFile.absolutePath)}")
                deleted
            } else {
                Log.w(TAG, "deleteFile: 文件不存在 ${DiagnosticToken.fileToken(targetFile.absolutePath)}")
                true // 文件不存在也算删除成功
            }
        } catch (e: Exception) {
            Log.e(TAG, "deleteFile: 删除文件失败", e)
            false
        }
    }
}
