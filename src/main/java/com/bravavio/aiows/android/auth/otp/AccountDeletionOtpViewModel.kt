package com.bravavio.aiows.android.auth.otp

import androidx.lifecycle.ViewModel

/**
 * Per-screen-instance OTP state for account deletion that survives configuration changes
 * (rotation).
 */
class AccountDeletionOtpViewModel : ViewModel() {
    /**
     * Held here so the resend window survives rotation along with the other fields.
     */
    val window = OtpResendWindow()

    /** Whether the account has an active subscription. Survives rotation. */
    var hasActiveSubscription: Boolean = false

    /** Whether this screen instance already issued the send-code request. */
    var otpSent: Boolean = false

    /** Masked recipient returned by the most recent successful send. */
    var sentToMasked: String? = null
}
