package com.bravavio.aiows.android.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.bravavio.aiows.android.auth.proxy.StoredSessionRead
import com.bravavio.aiows.android.auth.view.FirebaseLoginActivity

/**
 * Process-wide glue between [SessionExpiryNotices] and the screens: every activity attaches a
 * [SessionExpiryUiController] that shows the "session expired" dialog, and the sign-in screen is
 * opened through here.
 */
object SessionExpiryUiRuntime {

    /** Called from each activity's onCreate; the dialog shows only while that activity is resumed. */
    fun attach(activity: AppCompatActivity) {
        SessionExpiryUiController(
            activity = activity,
            notices = SessionExpiryNotices.pending,
            snapshot = { snapshot(activity.applicationContext) },
            isTop = { activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) },
            otaActive = { false },
            consume = SessionExpiryNotices::consume,
            navigate = { requestReauthentication(activity) },
        ).attach(activity)
    }

    /** Opens the sign-in screen on a fresh task, so no signed-in screen stays behind it. */
    fun requestReauthentication(context: Context) {
        val intent = Intent(context, FirebaseLoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        (context as? Activity)?.finish()
    }

    /**
     * Cold start without a refreshable session: opens sign-in. If a session is found after all
     * (signed in meanwhile), [onSessionPresent] runs instead.
     */
    fun openInitialLogin(activity: Activity, onSessionPresent: () -> Unit) {
        when (HybridAuthManager.getInstance(activity).readRefreshableSession()) {
            is StoredSessionRead.Present -> onSessionPresent()
            StoredSessionRead.Absent -> requestReauthentication(activity)
            StoredSessionRead.Unavailable -> {
                activity.startActivity(
                    Intent(activity, FirebaseLoginActivity::class.java)
                        .putExtra("session_recovery_failed", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                )
                activity.finish()
            }
        }
    }

    private fun snapshot(context: Context): SessionExpiryUiSnapshot {
        val auth = ProxyAuthManager.getInstance(context)
        val gate = AccountEpochGates.get(context).snapshot()
        val read = auth.tokenManager.readSession()
        val lastUserId = runCatching { auth.tokenManager.getLastUserId() }.getOrNull()
        return SessionExpiryUiSnapshot(
            credentialsReadable = read != StoredSessionRead.Unavailable,
            generation = gate.generation,
            currentOwnerFingerprint = (read as? StoredSessionRead.Present)?.session?.userId
                ?.let(AccountEpochGates::fingerprintFor),
            lastOwnerFingerprint = lastUserId?.let(AccountEpochGates::fingerprintFor),
        )
    }
}
