/*
 * Tracks one resend cooldown: start sets a deadline from the caller's clock, the remaining queries
 * count down to zero, and clear drops the deadline.
 */
package com.bravavio.aiows.android.auth.otp

/**
 * Client-side resend cooldown for OTP entry screens.
 */
class OtpResendWindow(
    private val throttleMillis: Long = DEFAULT_THROTTLE_MILLIS,
) {

    private var resendAllowedAt: Long? = null

    fun start(nowMillis: Long) {
        resendAllowedAt = nowMillis + throttleMillis
    }

    fun remainingMillis(nowMillis: Long): Long {
        // No deadline before start or after clear means no wait.
        val allowedAt = resendAllowedAt ?: return 0L
        return maxOf(0L, allowedAt - nowMillis)
    }

    fun remainingSeconds(nowMillis: Long): Int =
        ceilSeconds(remainingMillis(nowMillis))

    fun clear() {
        resendAllowedAt = null
    }

    companion object {
        const val DEFAULT_THROTTLE_MILLIS = 60_000L

        fun ceilSeconds(millis: Long): Int {
            val clamped = maxOf(0L, millis)
            // Rounds up: 1 ms left gives 1 second, 1001 ms gives 2.
            return ((clamped + 999L) / 1000L).toInt()
        }
    }
}
