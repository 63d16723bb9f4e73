/*
 * Counts start operations in flight; the finally block lowers the count even when action throws,
 * so isActive reflects only running calls.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicInteger

// 记录正在执行的启动操作数量。
internal class DeviceImportStartActivity {
    private val active = AtomicInteger(0)
    val isActive: Boolean get() = active.get() > 0
    suspend fun <T> track(action: suspend () -> T): T {
        active.incrementAndGet()
        return try { action() } finally { active.decrementAndGet() }
    }
}
