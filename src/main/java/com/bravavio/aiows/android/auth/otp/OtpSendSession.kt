package com.bravavio.aiows.android.auth.otp

/**
 * OTP send/resend cooldown state.
 *
 * [target] is the trimmed recipient string the OTP was last sent to; the
 * cooldown applies only to that recipient (compared case-insensitively).
 */
class OtpSendSession(
    throttleMillis: Long = OtpResendWindow.DEFAULT_THROTTLE_MILLIS,
) {

    var target: String? = null
        private set

    private val window = OtpResendWindow(throttleMillis)

    fun onSent(target: String, nowMillis: Long) {
        // Blank input stores null, so no candidate matches and the cooldown reads as 0 even though
        // the window has started.
        this.target = target.trim().ifEmpty { null }
        window.start(nowMillis)
    }

    /**
     * Restarts the timer but keeps the stored target, so the cooldown stays tied to the recipient
     * it was last sent to.
     */
    fun startCooldown(nowMillis: Long) {
        window.start(nowMillis)
    }

    fun isCurrentTarget(candidate: String?): Boolean {
        val sent = target ?: return false
        val value = candidate?.trim().orEmpty()
        // A blank candidate never matches, even when the window is active.
        return value.isNotEmpty() && value.equals(sent, ignoreCase = true)
    }

    fun remainingMillisFor(candidate: String?, nowMillis: Long): Long =
        if (isCurrentTarget(candidate)) window.remainingMillis(nowMillis) else 0L

    fun remainingSecondsFor(candidate: String?, nowMillis: Long): Int =
        OtpResendWindow.ceilSeconds(remainingMillisFor(candidate, nowMillis))

    fun clear() {
        target = null
        window.clear()
    }
}
