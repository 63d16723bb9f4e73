package com.ralsanix.ai.box.sdk.file

import java.io.File

/**
 * Sync progress callback
 */
sealed class SyncEvent {
    /** 同步开始，回传文件总大小 */
    data class Started(val totalSize: Long) : SyncEvent()
    
    /** 同步进度 */
    data class Progress(val progress: Int, val total: Long, val received: Long) : SyncEvent()
    
    /** 同步完成 */
    data class Completed(val file: File) : SyncEvent()
    
    /** 同步失败 */
    data class Error(val message: String) : SyncEvent()
}
