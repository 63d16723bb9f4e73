/*
 * Suspends the caller until a captcha WebView dialog delivers its result, returning that dialog's
 * Result<String> unchanged. show first checks configuration and that the host is a live
 * FragmentActivity, failing fast with one of the nested throwables. Otherwise it shows the dialog
 * and resumes the coroutine from the dialog's onResult callback. Cancelling the waiting coroutine
 * detaches that callback and dismisses the dialog.
 */
package com.bravavio.aiows.android.auth.view

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Thin wrapper around [CaptchaWebViewDialog] that turns the Fragment-based
 * dialog callback into a suspend point.
 *
 * If the captcha prefix or sceneId is missing, surfaces [CaptchaNotConfigured]
 * without showing anything.
 */
object CaptchaLauncher {

    private const val TAG = "CaptchaLauncher"

    /**
     * Error objects are singletons, so callers can compare them by identity; only
     * CaptchaLoadFailed carries a reason.
     */
    object CaptchaNotConfigured : Throwable("Captcha not configured: aliyun.captcha.prefix / scene_id missing")
    object CaptchaTokenEmpty : Throwable("Captcha returned empty token")
    object CaptchaCancelled : Throwable("Captcha dismissed by user")
    object CaptchaInvalidHost : Throwable("Captcha requires a live FragmentActivity host")
    class CaptchaLoadFailed(val reason: String) : Throwable("Captcha H5 failed: $reason")

    /**
     * True only when both the prefix and scene id strings passed to the dialog are non-blank.
     */
    fun isConfigured(): Boolean =
        "CAPTCHA_PREFIX_PLACEHOLDER".isNotBlank() && "CAPTCHA_SCENE_ID_PLACEHOLDER".isNotBlank()

    suspend fun show(activity: Activity): Result<String> {
        if (!isConfigured()) {
            Log.w(TAG, "Captcha prefix/sceneId not configured; sms-otp login is disabled")
            return Result.failure(CaptchaNotConfigured)
        }

        /**
         * The dialog needs supportFragmentManager, so a plain Activity yields CaptchaInvalidHost.
         */
        val host = activity as? FragmentActivity
        if (host == null) {
            val error = CaptchaInvalidHost
            Log.e(TAG, "CaptchaLauncher.show requires FragmentActivity host, got ${activity.javaClass.simpleName}")
            return Result.failure(error)
        }
        if (host.isFinishing || host.isDestroyed) {
            return Result.failure(CaptchaInvalidHost)
        }

        return suspendCancellableCoroutine { cont ->
            val dialog = CaptchaWebViewDialog.newInstance(
                prefix = "CAPTCHA_PREFIX_PLACEHOLDER",
                sceneId = "CAPTCHA_SCENE_ID_PLACEHOLDER"
            )
            // The isActive check keeps a late or repeated callback from resuming an already
            // completed or cancelled continuation, which would throw.
            dialog.onResult = { result ->
                if (cont.isActive) cont.resume(result)
            }
            try {
                // show can throw IllegalStateException, for example after the host saved its
                // state; the failure is returned instead of leaving the caller suspended.
                dialog.show(host.supportFragmentManager, "CaptchaWebViewDialog")
            } catch (e: IllegalStateException) {
                Log.w(TAG, "Failed to show CaptchaWebViewDialog", e)
                if (cont.isActive) cont.resume(Result.failure(e))
                return@suspendCancellableCoroutine
            }

            // Registered only after show succeeded; runCatching keeps errors from dismissing out
            // of the cancellation handler.
            cont.invokeOnCancellation {
                runCatching {
                    // onResult is cleared before dismissing so the dialog cannot resume the
                    // cancelled continuation.
                    dialog.onResult = null
                    dialog.dismissAllowingStateLoss()
                }
            }
        }
    }
}
