/*
 * Decides when and how the app offers an upgrade of itself, and routes each check either through a
 * Store update platform or through the app's own version server. Launch, foreground and manual
 * entry points all funnel into queryStore or check. Both paths pass through enqueuePrompt, which
 * polls a set of UI gates and then runs one prompt action. The gates include RESUMED state, window
 * focus, no firmware update, no saved state and no other upgrade dialog. State lives in this
 * singleton and is shared by all hosts: the once-per-session flag, the prompt and check tokens in
 * promptPriority, the visible dialog, and the versions already queued.
 */
package com.bravavio.aiows.android.upgrade

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast

import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.ota.FirmwareUpdatePresentationState
import com.bravavio.aiows.android.box.ota.OtaController
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.UpdateCheckResolver
import com.bravavio.aiows.android.common.network.UpdateCheckResult
import com.bravavio.aiows.android.common.network.bean.LatestVersion
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await

/**
 * 应用自身升级流程的入口对象：启动、回到前台与手动“检查更新”共用同一套版本检查。
 *
 * [launchChecked] 在 [checkOnLaunch] 置位，使同一进程生存期内只做一次启动静默检查；
 * 检查失败、提示被放弃或宿主销毁时清除，以便下一次重试。
 */
object AppUpgradeManager {

    private const val TAG = "AppUpgradeManager"
    /**
     * Holds the wall-clock millis of the last silent check that got a usable answer;
     * checkOnForeground reads it to throttle, and manual checks never write it.
     */
    private const val KEY_LAST_CHECK_AT = "app_upgrade_last_check_at"
    /**
     * The same tag is used to show the dialog and to find one still held by the FragmentManager,
     * so showDialog and the prompt gate both see a leftover instance.
     */
    private const val DIALOG_TAG = "app_upgrade_dialog"

    /**
     * Set by checkOnLaunch and cleared from failure, abandon and destroy callbacks; once cleared,
     * the next checkOnLaunch call runs again.
     */
    @Volatile
    private var launchChecked = false

    /**
     * Shared by prompts and checks: prompts reserve and release tokens, checks begin and finish
     * tokens, and firmware prompts consult blocksFirmware.
     */
    internal val promptPriority = UpdatePromptPriority()

    /**
     * Weak, so this process-wide object does not keep a dismissed dialog or its activity
     * reachable.
     */
    private var visibleDialog = WeakReference<AppUpgradeDialog>(null)

    /**
     * Version codes whose prompt is waiting in enqueuePrompt; an entry leaves when that prompt
     * runs or is abandoned.
     */
    private val queuedSelfVersions = LinkedHashSet<Int>()
    /**
     * True while one foreground retry is parked behind a running firmware update, so repeated
     * foreground events add no second one.
     */
    private var otaRecheckQueued = false

    internal fun isFirmwareUpdateActive(): Boolean =
        FirmwareUpdatePresentationState.isPreparing || OtaController.hasRunningAttempt()

    /**
     * True if any of these hold: a firmware update is active, a prompt holds priority, an upgrade
     * dialog is showing, or the Store platform itself asks to hold firmware prompts.
     */
    fun blocksFirmwarePrompt(): Boolean =
        isFirmwareUpdateActive() || promptPriority.blocksFirmware ||
            visibleDialog.get()?.dialog?.isShowing == true ||
            getStoreUpdate().blocksFirmwarePrompt

    internal fun dialogPresented(dialog: AppUpgradeDialog) {
        visibleDialog = WeakReference(dialog)
    }

    internal fun dialogDismissed(dialog: AppUpgradeDialog) {
        // Compared by identity, so a late dismissal of an older dialog cannot clear the reference
        // to a newer one.
        if (visibleDialog.get() === dialog) visibleDialog.clear()
    }

    /**
     * Reserves a prompt token and polls every 250 ms on the activity's lifecycle scope until every
     * gate opens, then runs action once. The token is released exactly once. onAbandoned runs only
     * if action never finished normally: because of cancellation, destruction or an exception. The
     * default onAbandoned clears launchChecked, so the launch check may run again.
     */
    internal fun enqueuePrompt(
        activity: FragmentActivity,
        onAbandoned: () -> Unit = { launchChecked = false },
        otaActive: () -> Boolean = { isFirmwareUpdateActive() },
        action: () -> Unit
    ) {
        // A dead host takes no token and counts as abandoned right away.
        if (activity.isDestroyed || activity.isFinishing) {
            onAbandoned()
            return
        }
        val reservationToken = promptPriority.reservePrompt()
        val consumed = AtomicBoolean(false)
        val released = AtomicBoolean(false)
        // Called from both the finally block and invokeOnCompletion, whichever comes first;
        // compareAndSet makes the second call a no-op.
        fun releasePrompt() {
            if (released.compareAndSet(false, true)) {
                promptPriority.releasePrompt(reservationToken)
                if (!consumed.get()) onAbandoned()
            }
        }
        val job = activity.lifecycleScope.launch {
            try {
                // Every condition must be false before the action runs. For example, while the
                // activity is only STARTED or a dialog holds focus, the loop keeps sleeping. If
                // the scope is cancelled during delay, finally releases the token with consumed
                // still false.
                while (
                    !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
                    otaActive() ||
                    !activity.window.decorView.hasWindowFocus() ||
                    activity.supportFragmentManager.isStateSaved ||
                    activity.supportFragmentManager.findFragmentByTag(DIALOG_TAG) != null ||
                    visibleDialog.get()?.dialog?.isShowing == true ||
                    getStoreUpdate().blocksFirmwarePrompt
                ) delay(250)
                action()
                // Set only after action returns, so an action that throws still reports
                // abandonment.
                consumed.set(true)
            } finally {
                releasePrompt()
            }
        }
        // Cancellation by lifecycle teardown must still return an unconsumed token.
        job.invokeOnCompletion { releasePrompt() }
    }

    /**
     * Registers only version/store checks, not the queued prompt action. The
     * returned callback finishes the check and removes the lifecycle observer.
     */
    private fun trackCheck(activity: FragmentActivity): (() -> Unit)? {
        if (activity.isDestroyed || activity.isFinishing) {
            launchChecked = false
            return null
        }
        // A check already in flight makes the caller drop this one without clearing launchChecked.
        if (promptPriority.isChecking) return null

        val token = promptPriority.beginCheck()
        // Starts as a no-op because the observer below must capture it before the real callback
        // can be built.
        var removeObserver = {}
        val observer = object : DefaultLifecycleObserver {
            // If the host dies mid-check, the check token is finished and the launch flag is
            // cleared, so a recreated activity can check again.
            override fun onDestroy(owner: LifecycleOwner) {
                removeObserver()
                launchChecked = false
            }
        }
        // This is the done callback handed to callers; it finishes this check's token and detaches
        // the observer.
        removeObserver = {
            promptPriority.finishCheck(token)
            activity.lifecycle.removeObserver(observer)
        }
        activity.lifecycle.addObserver(observer)
        return removeObserver
    }

    /**
     * The current Store update provider.
     */
    private fun getStoreUpdate(): StoreUpdatePlatform = StoreUpdatePlatformProvider.platform

    /**
     * The first call after the flag is cleared sets it before routing, so a second launch call in
     * the meantime does nothing.
     */
    fun checkOnLaunch(activity: FragmentActivity) {
        if (launchChecked) return
        launchChecked = true
        if (getStoreUpdate().isAvailable(activity)) {
            checkStore(activity, StoreUpdateTrigger.AUTO)
        } else {
            check(activity, manual = false)
        }
    }

    /**
     * 从后台回到前台时的静默检查，按 [FOREGROUND_RECHECK_INTERVAL_MS] 节流：
     * 自有服务器检查在节流窗口内直接跳过；商店渠道仍会检查，只是以节流触发类型进行。
     * 检查失败不写入上次检查时间，下一次回到前台仍会重试；手动检查也不改动节流计时。
     * 固件升级进行中时，只排队一次重试，等升级结束后再检查。
     */
    fun checkOnForeground(activity: FragmentActivity) {
        if (isFirmwareUpdateActive()) {
            // A queued retry owns the one pending prompt.
            if (!otaRecheckQueued) {
                // Set before queuing so a foreground event during the wait sees the retry already
                // pending. It is cleared when the retry runs or is abandoned; on abandonment
                // launchChecked is cleared as well.
                otaRecheckQueued = true
                enqueuePrompt(
                    activity,
                    onAbandoned = {
                        otaRecheckQueued = false
                        launchChecked = false
                    }
                ) {
                    otaRecheckQueued = false
                    // Re-entering from the top recomputes the throttle when the gates open, and
                    // queues again if firmware has become busy once more.
                    checkOnForeground(activity)
                }
            }
            return
        }
        val now = System.currentTimeMillis()
        val lastCheckedAt = SharedPreferencesUtil.getLong(KEY_LAST_CHECK_AT, 0L)
        // Example: last check two hours ago gives a difference inside the six-hour window, so
        // throttled. A stored 0 (never checked) gives a huge difference, so not throttled. A clock
        // set backwards gives a negative difference, which is outside the range and also not
        // throttled.
        val throttled =
            now - lastCheckedAt in 0 until FOREGROUND_RECHECK_INTERVAL_MS
        // The Store path still runs when throttled and only changes the trigger; checkStore does
        // not refresh the timestamp for AUTO_THROTTLED.
        if (getStoreUpdate().isAvailable(activity)) {
            checkStore(
                activity,
                if (throttled) StoreUpdateTrigger.AUTO_THROTTLED else StoreUpdateTrigger.AUTO
            )
            return
        }
        if (throttled) return
        check(activity, manual = false)
    }

    /**
     * The toast is shown before routing, so it appears even if the check is later dropped because
     * another check is in flight.
     */
    fun checkManually(activity: FragmentActivity) {
        // applicationContext 不绑定 Activity，配置变更后宿主销毁也不内存泄漏。
        Toast.makeText(activity.applicationContext, R.string.checking_update, Toast.LENGTH_SHORT).show()
        if (getStoreUpdate().isAvailable(activity)) {
            checkStoreManually(activity)
        } else {
            check(activity, manual = true)
        }
    }

    private fun checkStoreManually(activity: FragmentActivity) {
        // The outcome arrives after queryStore has passed it through the prompt gates a second
        // time, so these toasts and the listing launch wait for a quiet, focused screen.
        queryStore(activity, StoreUpdateTrigger.MANUAL) { outcome ->
            when (outcome) {
                // The Store's own update UI is already on screen, so no message is added.
                StoreUpdateOutcome.FLOW_LAUNCHED -> Unit
                StoreUpdateOutcome.NO_UPDATE ->
                    toast(activity, R.string.already_latest_version)
                // Fall back to the store listing; toast only if it can't be opened.
                StoreUpdateOutcome.STORE_ONLY ->
                    if (!openStoreListing(activity)) {
                        toast(activity, R.string.upgrade_check_failed)
                    }
                StoreUpdateOutcome.UNREACHABLE ->
                    if (!openStoreListing(activity)) {
                        toast(activity, R.string.store_update_unreachable)
                    }
                StoreUpdateOutcome.IN_PROGRESS ->
                    toast(activity, R.string.store_update_downloading)
            }
        }
    }

    /** Supplies the self-server force-update decision for Store upgrades. */
    private fun forceProbe(activity: FragmentActivity): (((Boolean) -> Unit) -> Unit) = { onDecided ->
        val decided = AtomicBoolean(false)
        fun decide(force: Boolean) {
            // The first decision wins: either the queried flag, or false from invokeOnCompletion
            // when the job ends without deciding.
            if (decided.compareAndSet(false, true)) onDecided(force)
        }
        val job = activity.lifecycleScope.launch {
            // Waits for the firmware update to end so the version request does not run during it.
            while (isFirmwareUpdateActive()) delay(250)
            // force is true only when the resolver returns Available and its latest has
            // forceUpdate set; any other result or any error counts as not forced.
            val force = try {
                val envelope = ApiClient.apiService
                    .checkAppVersion(
                        platform = getStoreUpdate().versionCheckPlatform,
                        versionCode = 4040303,
                        versionName = "4.4.3"
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .await()
                (UpdateCheckResolver.resolveStoreApp(envelope) as? UpdateCheckResult.Available)
                    ?.latest
                    ?.forceUpdate ?: false
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job really ends; invokeOnCompletion then decides
                // false.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "force flag query failed: ${e.javaClass.simpleName}")
                false
            }
            // Waits again in case a firmware update started during the request.
            while (isFirmwareUpdateActive()) delay(250)
            decide(force)
        }
        job.invokeOnCompletion { decide(false) }
    }

    private fun toast(activity: FragmentActivity, resId: Int) {
        Toast.makeText(activity.applicationContext, resId, Toast.LENGTH_SHORT).show()
    }

    private fun checkStore(
        activity: FragmentActivity,
        trigger: StoreUpdateTrigger
    ) {
        // Only an AUTO check with a usable Store answer restarts the throttle window;
        // AUTO_THROTTLED and MANUAL never write the timestamp.
        queryStore(activity, trigger) { outcome ->
            if (trigger == StoreUpdateTrigger.AUTO &&
                outcome != StoreUpdateOutcome.STORE_ONLY &&
                outcome != StoreUpdateOutcome.UNREACHABLE
            ) {
                SharedPreferencesUtil.putLong(
                    KEY_LAST_CHECK_AT,
                    System.currentTimeMillis()
                )
            }
            // Unusable Store answers clear the launch flag so a later launch call can retry.
            when (outcome) {
                // The Store gave no usable answer; allow a later retry.
                StoreUpdateOutcome.STORE_ONLY,
                StoreUpdateOutcome.UNREACHABLE -> launchChecked = false
                StoreUpdateOutcome.FLOW_LAUNCHED,
                StoreUpdateOutcome.NO_UPDATE,
                StoreUpdateOutcome.IN_PROGRESS -> Unit
            }
        }
    }

    /**
     * Runs the Store check once the prompt gates (RESUMED, OTA, focus, no other
     * dialog) are open. Manual outcomes are queued through the gates again.
     */
    private fun queryStore(
        activity: FragmentActivity,
        trigger: StoreUpdateTrigger,
        result: (StoreUpdateOutcome) -> Unit
    ) {
        // The default onAbandoned applies here for every trigger, so abandoning a manual Store
        // check also clears launchChecked.
        enqueuePrompt(activity) {
            // When another check is running this action returns normally, so the prompt counts as
            // consumed and onAbandoned is not called.
            val done = trackCheck(activity) ?: return@enqueuePrompt
            try {
                // The done callback runs before the result is handled, so the check token is freed
                // before any follow-up prompt is queued.
                getStoreUpdate().check(
                    activity,
                    trigger,
                    forceProbe(activity)
                ) { outcome ->
                    done()
                    // Manual results queue again so they pass through prompt and OTA gates.
                    if (trigger == StoreUpdateTrigger.MANUAL) {
                        enqueuePrompt(activity) { result(outcome) }
                    } else {
                        result(outcome)
                    }
                }
            } catch (e: Exception) {
                // A check that throws while starting is reported as UNREACHABLE and follows the
                // same manual re-queue rule as a normal outcome.
                done()
                Log.w(TAG, "Store update check could not start", e)
                if (trigger == StoreUpdateTrigger.MANUAL) {
                    enqueuePrompt(activity) {
                        result(StoreUpdateOutcome.UNREACHABLE)
                    }
                } else {
                    result(StoreUpdateOutcome.UNREACHABLE)
                }
            }
        }
    }

    /**
     * Opens the current app's Play detail page. Tries the Play app first, then
     * the web listing URL in a browser. Returns false when no handler can show
     * the listing so the caller can show a toast.
     */
    private fun openStoreListing(activity: FragmentActivity): Boolean {
        val packageName = activity.packageName
        val market = Intent(
            Intent.ACTION_VIEW,
            "market://details?id=$packageName".toUri()
        ).setPackage("com.android.vending")
        // Pinned to the Play client package; if that app is missing, the start fails and the
        // browser listing is tried instead.
        if (startActivitySafely(activity, market)) return true
        Log.w(TAG, "Play client unavailable, fallback to web listing")
        if (openInBrowser(
                activity,
                "https://play.google.com/store/apps/details?id=$packageName"
            )
        ) return true
        Log.w(TAG, "no handler for Play web listing")
        return false
    }

    /**
     * 在浏览器中打开 [url]，返回是否成功启动。先逐个尝试解析到的浏览器包，
     * 全部失败后再用不指定包名的 BROWSABLE Intent 兜底。
     */
    fun openInBrowser(activity: FragmentActivity, url: String): Boolean {
        val uri = url.toUri()
        // Try each resolved browser package explicitly.
        for (pkg in browserPackages(activity)) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(pkg)
            if (startActivitySafely(activity, intent)) return true
        }
        // Keep a final generic attempt only after every concrete candidate failed.
        val fallback = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
        if (startActivitySafely(activity, fallback)) return true
        Log.w(TAG, "no browser for url")
        return false
    }

    /**
     * HTTPS browser package names, the resolver's default first. The system
     * chooser ("android") is not counted as a default browser.
     */
    private fun browserPackages(activity: FragmentActivity): List<String> {
        val packageManager = activity.packageManager
        // A bare https scheme finds every activity that handles generic https links.
        val probe = Intent(Intent.ACTION_VIEW, "https:".toUri())
            .addCategory(Intent.CATEGORY_BROWSABLE)
        return try {
            // The resolver's default is put first. distinct then drops its second copy from the
            // query list, so default B and query [A, B] become [B, A].
            val defaultPackage = packageManager
                .resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo
                ?.packageName
                ?.takeIf { it.isNotEmpty() && it != "android" }
            @Suppress("DEPRECATION")
            listOfNotNull(defaultPackage) +
                packageManager.queryIntentActivities(probe, 0)
                    .mapNotNull { it.activityInfo?.packageName }
        } catch (t: Throwable) {
            Log.w(TAG, "browser resolve failed", t)
            emptyList()
        }.distinct()
    }

    /**
     * Only a missing handler or a SecurityException turns into false; any other exception from
     * startActivity propagates.
     */
    private fun startActivitySafely(
        activity: FragmentActivity,
        intent: Intent
    ): Boolean = try {
        activity.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        Log.w(TAG, "startActivity blocked: ${intent.`package`}", e)
        false
    }

    /**
     * Self-server path: the request runs on the IO scheduler and is awaited on the main thread,
     * and done() in finally frees the check token on every exit, cancellation included.
     */
    private fun check(
        activity: FragmentActivity, manual: Boolean
    ) {
        // No check token means no request at all.
        val done = trackCheck(activity) ?: return
        activity.lifecycleScope.launch {
            try {
                val envelope = ApiClient.apiService
                    .checkAppVersion(
                        versionCode = 4040303,
                        versionName = "4.4.3"
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .await()

                val result = UpdateCheckResolver.resolveApp(envelope)
                // 按解析结果分流：失败、有新版本或已是最新
                when (result) {
                    is UpdateCheckResult.Failed -> {
                        Log.w(TAG, "version check failed: ${result.reason}")
                        onCheckFailed(activity, manual)
                    }
                    is UpdateCheckResult.Available -> {
                        // Manual checks leave the throttle window untouched, matching the Store
                        // path.
                        if (!manual) {
                            SharedPreferencesUtil.putLong(KEY_LAST_CHECK_AT, System.currentTimeMillis())
                        }
                        // An available version is not shown at once: showDialog can still drop it
                        // as a duplicate or queue it behind the prompt gates.
                        showDialog(activity, result.latest)
                    }
                    else -> {
                        if (!manual) {
                            SharedPreferencesUtil.putLong(KEY_LAST_CHECK_AT, System.currentTimeMillis())
                        }
                        if (manual) {
                            // applicationContext 不绑定 Activity，配置变更后宿主销毁也不内存泄漏。
                            Toast.makeText(
                                activity.applicationContext,
                                R.string.already_latest_version,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "version check failed: ${e.javaClass.simpleName}", e)
                // Network and parsing errors share the resolver's failure handling, so a silent
                // check clears launchChecked and a manual check shows a toast.
                onCheckFailed(activity, manual)
            } finally {
                done()
            }
        }
    }

    private fun onCheckFailed(
        activity: FragmentActivity,
        manual: Boolean
    ) {
        if (manual) {
            // applicationContext 不绑定 Activity，配置变更后宿主销毁也不内存泄漏。
            Toast.makeText(
                activity.applicationContext,
                R.string.upgrade_check_failed,
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // 网络错误把标志清除回原样，下次 resume 有机会重试——已进入对话框的成功路径不触碰该标志，
            // 使得本轮会话只弹一次更新对话框。
            launchChecked = false
        }
    }

    /**
     * otaActive is passed to enqueuePrompt so callers can replace the firmware gate; by default it
     * is the same OTA check used elsewhere.
     */
    internal fun showDialog(
        activity: FragmentActivity,
        latest: LatestVersion,
        otaActive: () -> Boolean = { isFirmwareUpdateActive() }
    ) {
        // 已显示或仍留在 FragmentManager 中的同版本对话框不再重复弹出。
        val residualDialog =
            activity.supportFragmentManager.findFragmentByTag(DIALOG_TAG) as? AppUpgradeDialog
        // Example: if the showing or leftover dialog displays version 100 and latest is also 100,
        // nothing is queued; version 101 continues.
        if (visibleDialog.get()?.displayedVersionCode == latest.versionCode ||
            residualDialog?.displayedVersionCode == latest.versionCode) return
        // Queue each version at most once until its prompt runs or is abandoned.
        if (!queuedSelfVersions.add(latest.versionCode)) return
        // Abandoning the prompt removes the version so a later check can queue it again, and
        // clears launchChecked.
        enqueuePrompt(
            activity,
            onAbandoned = {
                queuedSelfVersions.remove(latest.versionCode)
                launchChecked = false
            },
            otaActive = otaActive
        ) {
            // Removed before showing, so from then on the dialog's displayedVersionCode does the
            // deduplication.
            queuedSelfVersions.remove(latest.versionCode)
            AppUpgradeDialog.newInstance(latest)
                .showNow(activity.supportFragmentManager, DIALOG_TAG)
        }
    }

    /**
     * 前台节流窗口：距上次静默检查不足 6 小时则视为节流。
     */
    private const val FOREGROUND_RECHECK_INTERVAL_MS: Long = 6L * 60 * 60 * 1000L
}
