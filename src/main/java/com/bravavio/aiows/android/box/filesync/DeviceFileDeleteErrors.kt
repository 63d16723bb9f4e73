/*
 * Returns an Android string resource id rather than text, so the caller needs a Context to resolve
 * it.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.R

/**
 * 把远端删除失败的异常翻译成用户可见文案。
 *
 * - [DeviceDeletionBusyException]：设备忙
 * - 其余：提示删除失败并重试
 */
object DeviceFileDeleteErrors {
    fun messageRes(failure: Exception): Int = when (failure) {
        is DeviceDeletionBusyException -> R.string.device_file_delete_busy
        else -> R.string.device_file_delete_failed_retry
    }
}
