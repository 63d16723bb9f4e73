package com.bravavio.aiows.android.common.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.upload.UploadStatusActivity

/**
 * 目的：在允许通知时展示上传失败通知；不能发送时直接跳过，不请求权限。
 * Purpose: Post an upload-failure notification when possible, or silently skip when notifications are blocked.
 */
object NotificationAlertHelper {

    private const val TAG = "NotificationAlertHelper"
    private const val CHANNEL_ID = "upload_alert_channel"

    /** 通知点击后打开的页面。 Screen opened when the notification is tapped. */
    enum class Target {
        HOME,
        UPLOAD_STATUS,
    }

    /**
     * 目的：表示通知是否可发送，以及被禁用时是 App 级别还是 channel 级别。
     * Purpose: Whether notifications can be posted, and if not, whether the app or the channel is disabled.
     */
    enum class Access {
        ALLOWED,
        APP_DISABLED,
        CHANNEL_DISABLED,
    }

    /** 功能：由 App 与 channel 的开关状态得出通知可用状态；App 禁用优先。 Function: Derive the access state from app and channel switches; app-level blocking takes precedence. */
    internal fun access(appAllowed: Boolean, channelAllowed: Boolean): Access {
        return when {
            !appAllowed -> Access.APP_DISABLED
            !channelAllowed -> Access.CHANNEL_DISABLED
            else -> Access.ALLOWED
        }
    }

    /** 功能：返回上传失败提醒通道的通知可用状态。 Function: Return notification availability for the upload-alert channel. */
    fun access(context: Context): Access {
        // The system manager is needed here because NotificationManagerCompat does not expose
        // channel groups.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = notificationManager.getNotificationChannel(CHANNEL_ID)
        // A channel inside a blocked group cannot show notifications even when its own importance
        // is above none.
        val groupBlocked = channel?.group?.let(notificationManager::getNotificationChannelGroup)?.isBlocked == true
        // A null channel counts as allowed: it has not been created yet, and createChannel will
        // make it at default importance.
        val channelAllowed = (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE) && !groupBlocked
        return access(canPostNotifications(context), channelAllowed)
    }

    /** 功能：构建系统通知设置 Intent；channel 禁用时打开上传失败通知 channel 页，否则打开 App 通知页。 Function: Build a notification-settings Intent; channel blocking opens this upload-alert channel, otherwise the app notification page. */
    fun settingsIntent(context: Context): Intent {
        // Only a blocked channel opens the channel page; app-level blocking or ALLOWED falls
        // through to the app page, which holds the master switch.
        return if (access(context) == Access.CHANNEL_DISABLED) {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID)
        } else {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
    }

    /** 功能：提醒手机侧上传最终失败，点击打开上传状态页。 Function: Notify a final phone upload failure; tapping opens the upload status page. */
    fun notifyPhoneUploadFailed(context: Context, cardId: String) {
        notifyUploadFailed(
            context = context,
            // 功能：用卡片 id 区分失败提醒，同一卡片复用同一通知。
            // Function: Use the card id to key the reminder, so the same card reuses one notification.
            stableKey = "phone:$cardId",
            title = AppLocaleResolver.localized(context).getString(R.string.upload_failed_notification_title),
            message = AppLocaleResolver.localized(context).getString(R.string.upload_failed_notification_text),
            target = Target.UPLOAD_STATUS
        )
    }

    /** 功能：提醒箱子上传最终失败，点击打开首页。 Function: Notify a final box upload failure; tapping opens the home page. */
    fun notifyBoxUploadFailed(context: Context, fileName: String) {
        notifyUploadFailed(
            context = context,
            // 功能：用文件名区分失败提醒，同一文件复用同一通知。
            // Function: Use the file name to key the reminder, so the same file reuses one notification.
            stableKey = "box:$fileName",
            title = AppLocaleResolver.localized(context).getString(R.string.box_upload_failed_notification_title),
            message = AppLocaleResolver.localized(context).getString(R.string.box_upload_failed_notification_text),
            target = Target.HOME
        )
    }

    private fun notifyUploadFailed(
        context: Context,
        stableKey: String,
        title: String,
        message: String,
        target: Target
    ) {
        val appContext = context.applicationContext
        // The check uses only app-level state, so a blocked channel still reaches notify and the
        // system drops it there.
        if (!canPostNotifications(appContext)) {
            Log.i(TAG, "Notification permission disabled, skip upload alert: $stableKey")
            return
        }

        // Re-creating an existing channel updates only its name and description; importance and
        // other user settings are kept, so this is done on every post.
        createChannel(appContext)
        val intent = when (target) {
            Target.HOME -> Intent(appContext, HomeActivity::class.java)
            Target.UPLOAD_STATUS -> Intent(appContext, UploadStatusActivity::class.java)
        }.apply {
            // 功能：在新任务中打开目标 Activity，并清除其上方的 Activity。
            // Function: Open the target Activity in a new task and clear activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // 功能：派生同一失败来源的稳定通知 id，避免同一失败反复堆叠。
        // Function: Derive a stable notification id for the same failed source so the same failure does not stack repeatedly.
        val notificationId = stableNotificationId(stableKey)

        // 功能：生成失败通知的点击 PendingIntent，打开首页或上传状态页。
        // Function: Build the failure-notification tap PendingIntent that opens the home page or upload status page.
        val contentIntent = PendingIntent.getActivity(
            appContext,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 功能：构建一条普通优先级失败通知。
        // Function: Build one normal-priority failure notification.
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(contentIntent)
            // 步骤：点击后自动取消通知。
            // Step: Cancel the notification after tapping.
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            // 步骤：同一 id 更新时不再重复提醒。
            // Step: Updates with the same id do not alert again.
            .setOnlyAlertOnce(true)
            .build()

        // 步骤：用稳定 notificationId 提交失败通知，失败时只记录日志。
        // Step: Post the failure notification with the stable notificationId; failures are only logged.
        runCatching {
            // Throws are caught so that a posting failure, such as a missing permission, never
            // reaches the upload path that called it.
            NotificationManagerCompat.from(appContext).notify(notificationId, notification)
        }.onFailure { throwable ->
            Log.w(TAG, "Failed to post upload alert: ${throwable.message}")
        }
    }

    /** 功能：读取 Android 通知开关与运行时权限状态，返回是否允许发通知。 Function: Read the Android notification switch and runtime permission state; the result indicates whether notifications may be posted. */
    private fun canPostNotifications(context: Context): Boolean {
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!enabled) {
            return false
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, the enabled
        // switch alone decides.
        return Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    /** 功能：以默认重要性创建失败提醒通道。 Function: Create the failure-alert channel with default importance. */
    private fun createChannel(context: Context) {
        val localized = AppLocaleResolver.localized(context)
        val channel = NotificationChannel(
            CHANNEL_ID,
            localized.getString(R.string.upload_alert_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = localized.getString(R.string.upload_alert_channel_desc)
            setShowBadge(true)
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun stableNotificationId(stableKey: String): Int {
        // The id range is 30000..34095, taking the low 12 bits of the hash. Different keys can
        // collide and replace each other's notification.
        return 30_000 + (stableKey.hashCode() and 0xFFF)
    }
}
