package com.bravavio.aiows.android.auth.identity

/**
 * Recovery policy after a concurrent account/security mutation. Bind creates a
 * brand-new delegated authorization; unbind retries the same request.
 */
enum class ConcurrentRetryMode {
    /**
     * Used for bind, because the saved flags are reissued as a fresh authorization with a new
     * attempt id.
     */
    NEW_AUTHORIZATION,
    SAME_REQUEST,
}
