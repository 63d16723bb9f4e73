package com.bravavio.aiows.android.auth.otp

import android.os.Handler
import android.os.Looper

/**
 * Main-thread Handler that ticks the OTP resend-countdown caption.
 * No-op if remaining ≤ 0 (so a never-started window doesn't tick).
 * Fires once, when the remaining time next crosses a whole-second boundary.
 */
class OtpCountdownTicker(private val onTick: () -> Unit) {
    /**
     * Posts to the main looper, so onTick always runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val runnable = Runnable { onTick() }

    fun scheduleFor(remainingMillis: Long) {
        // Removing the callback first keeps only one tick pending when this is called again.
        handler.removeCallbacks(runnable)
        if (remainingMillis <= 0) return
        val floor = 1_000L
        // Delay to the next whole-second boundary, within 1..1000 ms. For example, 2500 gives 500,
        // which leaves 2000; 3000 gives 1000, not 0.
        val next = remainingMillis - ((remainingMillis - 1) / floor) * floor
        handler.postDelayed(runnable, next)
    }

    fun cancel() = handler.removeCallbacks(runnable)
}
