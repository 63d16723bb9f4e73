/*
 * Shows toasts from any thread by funnelling every display through one runnable that runs on the
 * main thread. That runnable cancels the previous toast, shows the new one and records the message
 * and its show time in shared state. The Activity overloads return without showing anything when
 * the activity is finishing or destroyed. The resource-id overloads resolve the string first.
 * showSuccess and showError fix the duration at 1500 and 2000 ms. hideToast cancels the current
 * toast through the same main-thread handler.
 */
package com.bravavio.aiows.android.common.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast

object ToastHelper {

    /**
     * A message equal to the last shown one is dropped if fewer than this many milliseconds have
     * passed since it appeared.
     */
    private const val DEDUP_WINDOW_MS = 800L

    private var currentToast: Toast? = null
    private var lastMessage: String? = null
    private var lastShowAt: Long = 0L
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    fun showMessageSafe(activity: Activity, message: String, duration: Long = 1500, isSuccess: Boolean = false) {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        showMessage(activity, message, duration, isSuccess)
    }

    fun showMessageSafe(activity: Activity, resId: Int, duration: Long = 1500, isSuccess: Boolean = false) {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        showMessage(activity, activity.getString(resId), duration, isSuccess)
    }

    fun showMessage(context: Context, resId: Int, duration: Long = 1500, isSuccess: Boolean = false) {
        showMessage(context, context.getString(resId), duration, isSuccess)
    }

    fun showMessage(context: Context, message: String, duration: Long = 1500, isSuccess: Boolean = false) {
        if (message.isEmpty()) {
            return
        }

        // Use application context for the Toast
        val appContext = context.applicationContext
        // Only two platform lengths exist, so 2000 (showError) still maps to LENGTH_SHORT and only
        // 2001 or more gives LENGTH_LONG.
        val toastDuration = if (duration > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        // An identical message shown again within the dedup window is suppressed
        val now = SystemClock.elapsedRealtime()
        // Measured with the monotonic elapsedRealtime clock at call time. For example, the same
        // text 500 ms after the last show is suppressed, but at 900 ms it is shown.
        val isDuplicate = message == lastMessage && (now - lastShowAt) < DEDUP_WINDOW_MS

        val showAction = Runnable {
            if (isDuplicate) {
                return@Runnable
            }

            // Record the latest message and when it was shown
            lastMessage = message
            lastShowAt = SystemClock.elapsedRealtime()

            // Cancel previous Toast if exists
            currentToast?.cancel()

            // Show Toast message with default system style
            val toast = Toast.makeText(appContext, message, toastDuration)
            toast.show()
            currentToast = toast
        }

        // Toasts need a Looper thread, so the action runs inline on the main thread and is posted
        // to it from any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showAction.run()
        } else {
            mainHandler.post(showAction)
        }
    }

    fun showSuccess(context: Context, message: String) {
        showMessage(context, message, 1500, true)
    }

    fun showSuccess(context: Context, resId: Int) {
        showMessage(context, context.getString(resId), 1500, true)
    }

    fun showError(context: Context, message: String) {
        showMessage(context, message, 2000, false)
    }

    fun showError(context: Context, resId: Int) {
        showMessage(context, context.getString(resId), 2000, false)
    }

    /**
     * Posted even from the main thread, so it runs after any show that was already queued ahead of
     * it.
     */
    fun hideToast() {
        mainHandler.post {
            currentToast?.cancel()
            currentToast = null
        }
    }
}
