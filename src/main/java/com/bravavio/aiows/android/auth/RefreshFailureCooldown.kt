/*
 * Caches the latest network refresh failure with its ID token and time, so repeated refreshes of
 * the same token within the window can reuse it.
 */
package com.bravavio.aiows.android.auth

/**
 * 同一 ID Token 的短时失败冷却器。
 *
 * 只记录 [RefreshResult.NetworkError]；ID Token 变化后不再返回记录的失败。
 */
internal class RefreshFailureCooldown(
    private val windowMs: Long,
    private val now: () -> Long,
) {

    private var idToken: String? = null
    private var failedAt: Long = 0L
    private var failure: RefreshResult.NetworkError? = null

    fun recent(currentIdToken: String): RefreshResult.NetworkError? {
        val recorded = failure ?: return null
        val elapsed = now() - failedAt
        // With a 15000 ms window, a failure recorded at 1000 is returned through 15999 and is null
        // from 16000. A clock that steps back makes elapsed negative, which also yields null.
        return recorded.takeIf { idToken == currentIdToken && elapsed in 0 until windowMs }
    }

    fun record(
        currentIdToken: String,
        result: RefreshResult.NetworkError,
    ) {
        idToken = currentIdToken
        failedAt = now()
        failure = result
    }

    /**
     * failedAt is left unchanged; recent ignores it while failure is null.
     */
    fun clear() {
        idToken = null
        failure = null
    }

    internal companion object {
        /** 冷却窗口（毫秒）。 */
        const val WINDOW_MS: Long = 15_000L
    }
}
