/*
 * Process-wide one-shot flag: compareAndSet lets only the first consume return true, even across
 * threads; resetForTest re-arms it.
 */
package com.bravavio.aiows.android.startup

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 单次 App 进程的开屏品牌动画门：同进程只有第一次 [consume] 返回 true。
 */
object ProcessBrandRevealGate {
    private val consumed = AtomicBoolean(false)

    fun consume(): Boolean = consumed.compareAndSet(false, true)

    internal fun resetForTest() = consumed.set(false)
}
