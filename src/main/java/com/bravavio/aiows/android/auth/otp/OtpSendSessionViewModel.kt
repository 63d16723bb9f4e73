/*
 * Holds an OtpSendSession and draft recipient across configuration changes.
 */
package com.bravavio.aiows.android.auth.otp

import androidx.lifecycle.ViewModel

class OtpSendSessionViewModel : ViewModel() {
    val session: OtpSendSession = OtpSendSession()
    var draftRecipient: String? = null
}
