/*
 * Millisecond clock since boot, including deep sleep, unaffected by wall-clock changes.
 */
package com.bravavio.aiows.android.box.filesync

import android.os.SystemClock

/** 默认运行时时钟：elapsed realtime。 */
internal object DeviceImportRuntime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
