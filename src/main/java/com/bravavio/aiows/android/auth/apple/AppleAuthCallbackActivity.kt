package com.bravavio.aiows.android.auth.apple

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bravavio.aiows.android.auth.view.FirebaseLoginActivity

/**
 * Intent sink for the Apple sign-in return redirect. Hands the redirect URI
 * to [AppleSignInFlow] and forwards to the activity it returns — parse +
 * forward only, no business logic. Falls through to [FirebaseLoginActivity]
 * when there is no URI or no target is returned.
 */
class AppleAuthCallbackActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val deepLink = intent?.dataString
        val resumeTarget = deepLink?.let(AppleSignInFlow::onRedirect)
            ?: FirebaseLoginActivity::class.java
        startActivity(
            Intent(this, resumeTarget)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }
}
