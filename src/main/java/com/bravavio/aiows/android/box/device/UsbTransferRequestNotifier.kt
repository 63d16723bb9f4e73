/*
 * Prompts the user, over the foreground activity, to turn on USB file reading when a device asks
 * for it, then sends the enable command and waits for a matching state reply or a timeout. Each
 * request event passes through handleRequest's checks before showReminder shows the dialog. The
 * dialog's primary button calls startEnable, and either onUsbFileReadState or enableTimeout ends
 * the wait. EventBus handlers, lifecycle callbacks and mainHandler posts all run on the main
 * thread and share reminderSession, pendingEnable, dialog and resumedActivity. install must run
 * first, because handleRequest and startEnable return early while app is null.
 */
package com.bravavio.aiows.android.box.device

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.utils.ToastHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 设备请求读取 USB 文件时，在当前前台 Activity 上弹窗询问用户是否开启 USB 传输模式。
 * [AppEvent.UsbFileReadRequestEvent] 不带会话；[AppEvent.Mr20UsbFileReadRequestEvent] 只处理当前 MR20 会话。
 *
 * 用户选择开启后发送 `setUsbFileReadEnabled(true)`，并等待设备的状态应答或超时。
 * 请求经 [UsbTransferRequestGate] 节流，用户拒绝后本会话不再提醒。
 */
internal object UsbTransferRequestNotifier : Application.ActivityLifecycleCallbacks {

    private const val TAG = "UsbTransferRequest"
    /**
     * After the enable command is sent, enableTimeout fires at 2500 ms if no reply has arrived. It
     * clears pendingEnable and shows the failure toast, and the dialog stays open.
     */
    private const val ENABLE_CONFIRM_TIMEOUT_MS = 2500L

    /**
     * gate sees every request that survives the session check. onSignal returning false drops the
     * request, and suppressForSession is called on refusal, cancel or a confirmed enable.
     */
    private val gate = UsbTransferRequestGate()

    private var app: Application? = null
    /**
     * Set on resume and cleared on pause or destroy. showReminder only shows over this activity.
     */
    private var resumedActivity: Activity? = null
    private var dialog: FigDialog? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 提醒所属的会话；null 表示不带会话的请求。 */
    private var reminderSession: DeviceSession? = null
    /**
     * True from a successful send until a matching reply, the timeout or clearReminderWait. While
     * it is true, new requests and repeated taps do nothing.
     */
    private var pendingEnable = false
    /**
     * Every request pushes this 3 s timer back, so it only fires once requests stop. It keeps the
     * dialog if an enable is pending, so the reply can still close it.
     */
    private val staleReminderDismiss = Runnable {
        if (!pendingEnable && dialog?.isShowing == true) {
            Log.i(TAG, "设备已停止请求(疑似拔线)，收起 USB 传输模式提醒")
            dismissDialog()
        }
    }
    /**
     * If a reply already arrived, pendingEnable is false and the timer does nothing, though
     * onUsbFileReadState also removes it.
     */
    private val enableTimeout = Runnable {
        if (pendingEnable) {
            pendingEnable = false
            Log.w(TAG, "等待 MCU&USB&1 确认超时")
            app?.let { app ->
                ToastHelper.showError(app, R.string.usb_file_read_set_failed)
            }
        }
    }

    fun install(application: Application) {
        // A second call is ignored, so the lifecycle callbacks and the EventBus subscription are
        // registered once.
        if (app != null) return
        app = application
        application.registerActivityLifecycleCallbacks(this)
        EventBusUtils.register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUsbFileReadRequest(event: AppEvent.UsbFileReadRequestEvent) {
        handleRequest(reminderSession = null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMr20UsbFileReadRequest(event: AppEvent.Mr20UsbFileReadRequestEvent) {
        // MR20 events are dropped if the ref type is not MR20 or the session is not the current
        // control session, for example after switching devices.
        if (event.session.ref.type != DeviceType.MR20 ||
            event.session != currentSession()
        ) return
        handleRequest(reminderSession = event.session)
    }

    private fun handleRequest(reminderSession: DeviceSession?) {
        // 会话变化时清掉旧会话的等待与提醒
        if (this.reminderSession != reminderSession) {
            clearReminderWait()
            this.reminderSession = reminderSession
        }
        val app = app ?: return
        // 设备 3s 内未再次请求则视为已停止（疑似拔线），收起提醒
        mainHandler.removeCallbacks(staleReminderDismiss)
        // The timer is rescheduled before the gate and the other checks, so throttled or ignored
        // repeats still count as the device still asking.
        mainHandler.postDelayed(staleReminderDismiss, 3000L)
        val now = SystemClock.elapsedRealtime()
        if (!gate.onSignal(now, reminderSession)) return
        if (pendingEnable) return
        if (dialog?.isShowing == true) return
        if (!DeviceFileSyncManager.getInstance(app).usbFileAccessAvailable()) return
        // OTA 升级中不打断
        if (BleDeviceManager.peekInstance()?.isOtaInProgress() == true) return
        if (DeviceFileSyncManager.getInstance(app).isDeviceStorageControlBusy()) return
        showReminder()
    }

    /** 只接受与提醒会话一致的设备应答，结束等待并提示结果。 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUsbFileReadState(event: AppEvent.UsbFileReadStateEvent) {
        // A reply is ignored unless acceptsUsbReminderResponse accepts it for this reminder
        // session and the current session, and an enable is pending.
        if (!acceptsUsbReminderResponse(
                reminderSession = reminderSession,
                responseSession = event.session,
                currentSession = currentSession(),
            ) ||
            !pendingEnable
        ) return
        pendingEnable = false
        mainHandler.removeCallbacks(enableTimeout)
        val app = app ?: return
        // On a confirmed enable the session is suppressed and the dialog closes. On a refusal only
        // the error toast shows, and the dialog, which never closes from its primary button, stays
        // open for another tap.
        if (event.enabled) {
            gate.suppressForSession()
            dismissDialog()
            ToastHelper.showSuccess(app, R.string.usb_file_read_enabled_success)
        } else {
            ToastHelper.showError(app, R.string.usb_file_read_set_failed)
        }
    }

    private fun currentSession(): DeviceSession? =
        BleDeviceManager.peekInstance()?.currentDeviceControlSession()

    private fun showReminder() {
        val activity = resumedActivity
        // Nothing is shown without a live foreground activity, and a FragmentActivity must also
        // have reached the RESUMED state.
        if (
            activity == null ||
                activity.isFinishing ||
                activity.isDestroyed ||
                (activity is FragmentActivity &&
                    !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        ) {
            return
        }
        // 主按钮点击后不自动收起，等待设备确认
        val displayedReminderSession = reminderSession
        val xDialog = FigDialog.Builder(activity)
            .setTitle(R.string.usb_transfer_request_title)
            .setMessage(R.string.usb_transfer_request_message)
            .setPrimaryAction(R.string.usb_file_read_enable, dismissPolicy = FigDialog.DismissPolicy.NEVER) {
                startEnable(displayedReminderSession)
            }
            .setSecondaryAction(R.string.usb_transfer_request_later) {
                gate.suppressForSession()
            }
            .setOnCancelListener { gate.suppressForSession() }
            .setOnDismissListener { this.dialog = null }
            .build()
        dialog = xDialog

        // 弹窗失败只记录日志，不影响后续流程
        try {
            xDialog.show()
            Log.i(TAG, "已提示用户开启 USB 传输模式")
        } catch (e: Throwable) {
            dialog = null
            Log.w(TAG, "USB 传输模式提醒弹出失败: ${e.message}")
        }
    }

    private fun startEnable(displayedReminderSession: DeviceSession?) {
        // If the session changed since display, or the shown session is no longer accepted against
        // the current one, the wait is cleared and the dialog closed without sending.
        if (displayedReminderSession != reminderSession ||
            !acceptsUsbReminderResponse(
                reminderSession = displayedReminderSession,
                responseSession = displayedReminderSession,
                currentSession = currentSession(),
            )
        ) {
            clearReminderWait()
            return
        }
        val app = app ?: return
        if (pendingEnable) return
        // The timeout is armed only when the command went out. A failed send shows the error toast
        // at once and leaves pendingEnable false.
        val sent = DeviceFileSyncManager.getInstance(app).setUsbFileReadEnabled(true)
        if (sent) {
            pendingEnable = true
            mainHandler.postDelayed(enableTimeout, ENABLE_CONFIRM_TIMEOUT_MS)
        } else {
            ToastHelper.showError(app, R.string.usb_file_read_set_failed)
        }
    }

    private fun dismissDialog() {
        mainHandler.removeCallbacks(staleReminderDismiss)
        // Exceptions from dismiss are swallowed, and the field is cleared either way.
        runCatching { dialog?.dismiss() }
        dialog = null
    }

    /**
     * Resets the pending flag and cancels both timers, the stale timer through dismissDialog.
     */
    private fun clearReminderWait() {
        pendingEnable = false
        mainHandler.removeCallbacks(enableTimeout)
        dismissDialog()
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = activity
        // 当前会话已切换时放弃旧会话的提醒等待
        if (reminderSession != null && reminderSession != currentSession()) {
            clearReminderWait()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Only a pause of the tracked activity counts. A late pause of an older activity after
        // another has resumed changes nothing, and sessionless reminders survive the pause.
        if (resumedActivity == activity) {
            resumedActivity = null
            // 前台 Activity 进入后台时中止本会话的提醒等待
            if (reminderSession != null) {
                clearReminderWait()
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Closes a dialog whose context is the activity being destroyed.
        if (dialog?.context == activity) dismissDialog()
        if (resumedActivity == activity) resumedActivity = null
    }
}
