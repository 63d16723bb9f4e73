/*
 * onForeground increments a generation counter, then consumes the pending scope. defer records a
 * scope and reports whether a foreground return happened after the caller read generation.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * 记录待重试的导入范围; 回到前台时若当前范围与之相同则重试一次, 每次消费后清空.
 */
internal class ForegroundImportRetry {
    private var pendingScope: DeviceImportPresentationScope? = null
    var generation: Long = 0L
        private set

    fun defer(scope: DeviceImportPresentationScope?, observedGeneration: Long = generation): Boolean {
        pendingScope = scope
        // True tells the caller that a foreground return was missed, so it can retry now.
        return scope != null && generation > observedGeneration
    }

    fun onForeground(currentScope: DeviceImportPresentationScope?): Boolean {
        generation += 1L
        return consume(currentScope)
    }

    fun consume(currentScope: DeviceImportPresentationScope?): Boolean {
        val shouldRetry = pendingScope != null && pendingScope == currentScope
        // Cleared even on a mismatch, so a stale scope never causes a later retry.
        pendingScope = null
        return shouldRetry
    }
}
