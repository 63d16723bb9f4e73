/*
 * Gates a user action behind Bluetooth, runtime permissions, location service and a live device
 * connection, and runs it only once all of these hold. Each call to require computes a fresh
 * decision. When a step is missing, the action is stored as pending and a system screen is
 * launched, and that screen's result callback rechecks the condition in resumeAfter. The
 * not-connected and connecting cases instead wait in a coroutine for CONNECTED, with a timeout.
 * The three pending fields form one shared slot: each new entry overwrites it, resumeAfter
 * consumes it once, and dismiss clears it. The result launchers are registered in the initializer,
 * so the gate must be built before the host reaches STARTED, as the Activity Result API requires.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ToastHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 设备就绪闸门。
 *
 * 把"蓝牙 -> 权限 -> 定位 -> 连接"的引导 + 重连 + UI 提示收口成一处;按钮留可点,
 * 操作时先 [require],就绪才放行。
 *
 * **用法**:
 * ```
 * realDeviceButton.setOnClickListener {
 *     readinessGate.require { startVerification() }
 * }
 * ```
 *
 * - 蓝牙没开: 弹引导框 -> 用户点确定唤起系统蓝牙启用,返回后复检
 * - 缺权限: 请求系统权限,永久拒绝则转应用设置页
 * - 定位服务未开: 带去系统定位设置页,返回后复检
 * - 未连接: 请求重连并等待连上后执行;重连中: 直接等待
 *
 * 所有 UI 用 [FigDialog] / [ToastHelper]。
 */
class DeviceReadinessGate(
    caller: ActivityResultCaller,
    private val contextProvider: () -> Context?,
    /** 宿主是否仍在前台;待续动作执行前用它判断用户是否已经离开。 */
    private val isActive: () -> Boolean,
    private val scopeProvider: () -> CoroutineScope?,
    private val bleDeviceManagerProvider: () -> BleDeviceManager,
    private val permissionManagerProvider: () -> PermissionManager,
) {
    /** A gate for [activity] itself: alive while it is not finishing or destroyed, on its lifecycle scope. */
    constructor(activity: ComponentActivity) : this(
        activity,
        { activity },
        { !activity.isFinishing && !activity.isDestroyed },
        { activity.lifecycleScope },
        { BleDeviceManager.getInstance(activity) },
        PermissionManager(activity).let { manager -> { manager } },
    )

    /**
     * The provider is called on every access, so each use gets whatever instance the provider
     * returns at that moment; nothing is cached here.
     */
    private val bleDeviceManager: BleDeviceManager
        get() = bleDeviceManagerProvider()

    /**
     * This getter is also re-evaluated on each access, like the one above.
     */
    private val permissionManager: PermissionManager
        get() = permissionManagerProvider()

    /** 前置条件满足后要继续执行的待办动作;为 null 表示当前没有等用户操作。 */
    private var pendingAction: (() -> Unit)? = null

    /** 待办动作是否需经 [require] 重过一遍全链路;prompt 入口为 false,直接执行。 */
    private var pendingGated: Boolean = true

    /** 调用方传入的显式拒绝回调;前置条件未满足或取消时优先走它,未给才 toast。 */
    private var pendingDenied: (() -> Unit)? = null

    /** 蓝牙引导框的唯一引用 —— dismiss() 经它关闭。 */
    private var bluetoothDialog: FigDialog? = null

    /** "等重连完成后执行待办动作"的那个协程,唯一引用 —— 新等待和 dismiss 都会取消它。 */
    private var awaitJob: Job? = null

    /** 系统蓝牙开启请求返回后复检蓝牙开关。 */
    private val bluetoothLauncher = caller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored; the actual adapter state decides whether the pending action
        // resumes.
        resumeAfter(permissionManager.isBluetoothEnabled(), R.string.ble_disabled_cannot_connect)
    }

    /** 权限申请:全部授予 -> 成功;有拒绝 -> 走 [onPermissionDenied](永久拒绝转应用设置页)。 */
    private val permissionLauncher = caller.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (permissionManager.hasAllPermissions()) {
            // Success is judged by rechecking every permission, not only those in the result map,
            // so a grant that leaves some other permission missing goes to the denied branch.
            resumeAfter(true, R.string.ble_permission_denied_cannot_connect)
        } else {
            // Only the entries whose value is false are passed on, so a result of {A=true,
            // B=false} reports just B.
            onPermissionDenied(result.filterValues { !it }.keys)
        }
    }

    /** 设置页返回后复检权限,以实际授权状态为准,不看 resultCode。 */
    private val appSettingsLauncher = caller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        resumeAfter(permissionManager.hasAllPermissions(), R.string.ble_permission_denied_cannot_connect)
    }

    /** 系统定位设置页返回后复检定位开关。 */
    private val locationLauncher = caller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        resumeAfter(permissionManager.isLocationEnabled(), R.string.permission_location_service_required)
    }

    /** 当前就绪结论,每次实时计算,不依赖快照。 */
    fun decide(): GateDecision = bleDeviceManager.let { manager ->
        DeviceReadiness.decide(
            BleReconnectReadiness.decide(
                manager.currentDevice.value != null,
                manager.connectionState.value,
                permissionManager.hasAllPermissions(),
                permissionManager.isBluetoothEnabled(),
                permissionManager.needsLocationService(),
                permissionManager.isLocationEnabled(),
            ),
            bleDeviceManager.isConnected(),
        )
    }

    /**
     * 闸门入口:就绪则 **立即**执行 [action]([GateDecision.Ready]);否则弹对应引导。
     *
     * 非 Ready 时 [action] 不会立刻执行 —— 只在连接建立后(由内部等待触发)执行,或被
     * 蓝牙/权限/定位路径(launcher 回调复检通过后)触发。
     *
     * @param onBlocked 非 Ready 被拦截时的回调,传入当前判定。
     */
    fun require(onBlocked: ((GateDecision) -> Unit)? = null, action: () -> Unit) {
        // With no context the call returns at once: the action is not run, onBlocked is not
        // called, and any earlier pending state is left as it was.
        val ctx = contextProvider() ?: return
        // Clears an onDenied left over from an earlier prompt call, so failures on this path fall
        // back to toasts.
        pendingDenied = null
        when (val d = decide()) {
            GateDecision.Ready -> {
                // Clears any older pending action, so a later launcher callback cannot run a stale
                // action after this one has run.
                pendingAction = null
                action()
            }

            GateDecision.NeedBluetooth -> {
                pendingAction = action
                // Marking the action as gated makes resumeAfter send it back through require, so
                // the next missing step (permissions, location) is caught after Bluetooth is
                // switched on.
                pendingGated = true
                onBlocked?.invoke(d)
                showBluetoothDialog(ctx)
            }

            GateDecision.NeedPermission -> {
                pendingAction = action
                pendingGated = true
                onBlocked?.invoke(d)
                // The permissions still missing are requested; the launcher callback then resumes
                // the pending action or hands the refusal to onPermissionDenied.
                val missing = permissionManager.getMissingPermissionsToRequest()
                if (missing.isNotEmpty()) {
                    permissionLauncher.launch(missing)
                } else {
                    // 无可请求项却判"缺权限" = 状态不一致,直接转应用设置页兜底。
                    Log.w(TAG, "判据说缺权限但无可请求项,状态不一致;转设置页兜底")
                    launchAppSettings(ctx)
                }
            }

            GateDecision.NeedLocation -> {
                // 把用户直接带去系统定位设置页,返回后复检。
                pendingAction = action
                pendingGated = true
                onBlocked?.invoke(d)
                // The toast is shown before leaving for the settings screen, so the user sees why
                // the screen opened.
                ToastHelper.showMessage(
                    ctx,
                    ctx.getString(R.string.permission_location_service_required),
                    3000,
                )
                locationLauncher.launch(
                    Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                )
            }

            GateDecision.NotConnected -> {
                // This case keeps no pending action; the action is handed to startReconnect, which
                // either waits for the connection or stores it again for the Bluetooth or
                // permission steps.
                pendingAction = null
                onBlocked?.invoke(d)
                startReconnect(ctx, action)
            }

            GateDecision.Connecting -> {
                pendingAction = null
                onBlocked?.invoke(d)
                ToastHelper.showMessage(ctx, ctx.getString(R.string.device_reconnecting), 1500)
                // The action runs only if CONNECTED arrives within CONNECT_WAIT_TIMEOUT_MS while
                // the host is still active.
                awaitConnectedThenRun(action)
            }

            GateDecision.NoPairedDevice -> {
                pendingAction = null
                onBlocked?.invoke(d)
                // The action is dropped here; there is nothing to wait for.
                ToastHelper.showMessage(ctx, ctx.getString(R.string.device_not_paired), 2000)
            }
        }
    }

    /** 只处理蓝牙开关:弹引导框,用户点确定 -> 请求系统蓝牙启用,开启后直接执行 [onEnabled]。 */
    fun promptBluetooth(onDenied: (() -> Unit)? = null, onEnabled: () -> Unit) {
        val ctx = contextProvider() ?: return
        pendingAction = onEnabled
        pendingDenied = onDenied
        // Prompt entries are not gated, so once the switch is on resumeAfter runs onEnabled
        // directly and does not recheck the other conditions.
        pendingGated = false
        showBluetoothDialog(ctx)
    }

    /** 只处理定位服务开关:带去系统定位设置页,开启后直接执行 [onEnabled]。 */
    fun promptLocation(onDenied: (() -> Unit)? = null, onEnabled: () -> Unit) {
        val ctx = contextProvider() ?: return
        pendingAction = onEnabled
        pendingDenied = onDenied
        // As in promptBluetooth, onEnabled runs directly once location is on, and onDenied
        // replaces the failure toast.
        pendingGated = false
        ToastHelper.showMessage(
            ctx,
            ctx.getString(R.string.permission_location_service_required),
            3000,
        )
        locationLauncher.launch(
            Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        )
    }

    /** 宿主销毁时调用:取消等待协程、关闭蓝牙引导框、清空待办。 */
    fun dismiss() {
        // Cancelling the wait ensures the action cannot run after the host is gone, because the
        // body exits before action() is reached.
        awaitJob?.cancel()
        awaitJob = null
        bluetoothDialog?.dismiss()
        bluetoothDialog = null
        pendingAction = null
        pendingDenied = null
        // Restores the default, so the next entry that stores an action without setting this flag
        // is treated as gated.
        pendingGated = true
    }

    /** 弹蓝牙未开引导框: 标题 + 说明 + 开启/取消。 */
    private fun showBluetoothDialog(ctx: Context) {
        // Only one guide dialog is shown at a time; the caller has already overwritten the pending
        // action, so the latest action is the one that resumes.
        if (bluetoothDialog?.isShowing == true) return
        val d = FigDialog.Builder(ctx)
            .setTitle(ctx.getString(R.string.ble_enable_title))
            .setMessage(ctx.getString(R.string.ble_enable_message))
            .setPrimaryAction(ctx.getString(R.string.ble_enable_action)) { launchBluetoothRequest(ctx) }
            .setSecondaryAction(ctx.getString(R.string.cancel)) {
                // Cancel drops the pending action, so a later Bluetooth result has nothing to
                // resume.
                pendingAction = null
                // 调用方给了 onDenied 走回调;否则给友好反馈,别静默吞点击。
                val denied = pendingDenied
                pendingDenied = null
                if (denied != null) denied() else {
                    ToastHelper.showMessage(ctx, ctx.getString(R.string.ble_disabled_cannot_connect), 2000)
                }
            }
            .setOnDismissListener { bluetoothDialog = null }
            .show()
        // The reference is stored after show; the dismiss listener nulls it again, which lets the
        // isShowing check above allow a new dialog.
        bluetoothDialog = d
    }

    private fun launchBluetoothRequest(ctx: Context) {
        try {
            // If launching throws (for example when no activity handles the intent), the fallback
            // below is used instead.
            bluetoothLauncher.launch(permissionManager.buildBluetoothEnableIntent())
        } catch (e: Exception) {
            Log.e(TAG, "无法发起系统蓝牙开启请求,回退到蓝牙设置页", e)
            // The fallback does not report back through bluetoothLauncher, so the pending action
            // is dropped rather than left waiting.
            pendingAction = null
            permissionManager.requestBluetoothEnable()
        }
    }

    /** 蓝牙/权限/定位引导返回后复检;满足且有待办则按 gate 语义继续。 */
    private fun resumeAfter(satisfied: Boolean, failToast: Int) {
        // The pending slot is copied and reset before anything else, so each stored action is
        // consumed at most once and a re-entrant require can store a new one.
        val action = pendingAction
        val denied = pendingDenied
        val gated = pendingGated
        pendingAction = null
        pendingDenied = null
        pendingGated = true
        // The slot is already cleared at this point, so a missing context drops the action
        // silently.
        val ctx = contextProvider() ?: return
        when {
            !satisfied -> {
                // 调用方给了 onDenied:走回调;未给才 toast 兜底,不双重反馈。
                if (denied != null) denied() else
                    ToastHelper.showMessage(ctx, ctx.getString(failToast), 2000)
            }
            action == null -> Log.w(TAG, "前置条件已满足但没有待续动作 —— 可能是 prompt 之后 pendingAction 被别处清掉了")
            // 用户已切到后台,不把操作硬拽回来。
            !isActive() -> Log.d(TAG, "宿主已不在前台,丢弃待续动作(用户已经走开,不该把他拽回来)")
            // gate 入口:经 require 重过一遍全链路;prompt 入口:直接执行。
            gated -> require(action = action)
            else -> action()
        }
    }

    /**
     * 系统权限弹窗被拒后处置:
     * - 永久拒绝 -> "手动授权"toast + 直接转应用设置页,返回时 [appSettingsLauncher] 复检;
     * - 否则只丢弃待办并提示,不再递归触发权限请求。
     */
    private fun onPermissionDenied(denied: Collection<String>) {
        val ctx = contextProvider() ?: return
        // The pending action is kept on this branch, so appSettingsLauncher's callback can resume
        // it after the user returns from settings.
        if (permissionManager.isPermanentlyDenied(denied)) {
            Log.w(TAG, "权限被永久拒绝($denied),转应用设置页")
            ToastHelper.showMessage(ctx, ctx.getString(R.string.permission_denied_manual), 3000)
            launchAppSettings(ctx)
        } else {
            // A plain refusal drops the action; asking again here would show the system dialog in
            // a loop.
            pendingAction = null
            pendingGated = true
            ToastHelper.showMessage(ctx, ctx.getString(R.string.permission_bluetooth_location), 3000)
        }
    }

    private fun launchAppSettings(ctx: Context) {
        try {
            appSettingsLauncher.launch(permissionManager.buildAppSettingsIntent())
        } catch (e: Exception) {
            Log.e(TAG, "无法打开应用设置页", e)
            pendingAction = null
            ToastHelper.showMessage(ctx, ctx.getString(R.string.ble_permission_denied_cannot_connect), 2000)
        }
    }

    /**
     * 连接阶段:在 scope 里挂起等 CONNECTED(带超时),连上且宿主仍在前台则执行 [action]。
     * 用 `withTimeoutOrNull` —— 协程被取消时原动作不会执行。
     * 超时后若设备、账号都没变且仍未连上,按归属证据弹"其他手机占用"提示框,否则 toast 重连失败。
     */
    private fun awaitConnectedThenRun(action: () -> Unit) {
        // scope 取不到时原动作直接丢弃,不回退到立即执行。
        val scope = scopeProvider() ?: run {
            // Without a scope the action is dropped, not run at once, so it never runs while the
            // device is disconnected.
            Log.w(TAG, "无可用作用域,放弃等待重连(原动作丢弃)")
            return
        }
        // Only one wait runs at a time: a new wait cancels the previous one, and that earlier
        // action never runs.
        awaitJob?.cancel()
        awaitJob = scope.launch {
            // 起点采样:设备与账号纪元,超时后用来判断等待期间是否变了。
            val startDevice = bleDeviceManager.activeDeviceRef.value
            val startAccountEpoch = bleDeviceManager.boundDevicesState.value.accountEpoch
            // withTimeoutOrNull yields null on timeout; otherwise first suspends until a CONNECTED
            // state is collected.
            val connected = withTimeoutOrNull(CONNECT_WAIT_TIMEOUT_MS) {
                bleDeviceManager.connectionState.first { it == ConnectionState.CONNECTED }
            }
            // Without a context the coroutine ends, even after a successful connection, and the
            // action is not run.
            val anchorCtx = contextProvider() ?: return@launch
            // 成功也要确认用户没走开。
            if (connected != null) {
                // The host is checked again here, because the user may have left during the wait.
                if (!isActive()) {
                    Log.d(TAG, "重连成功但用户已离开,不硬拽回原动作")
                    return@launch
                }
                action()
                return@launch
            }
            Log.w(TAG, "等待重连超时(${CONNECT_WAIT_TIMEOUT_MS}ms),不执行原动作")
            // 只对起点设备查询其他手机占用的归属证据。
            val summary = bleDeviceManager.activeBoundSummary()
            // Owner evidence is fetched only when the active bound summary still refers to the
            // device sampled at the start; otherwise deviceId is null and the generic failure
            // toast is shown.
            val deviceId = summary?.takeIf { it.ref == startDevice }?.deviceId
            val observation = deviceId?.let {
                OtherPhoneConnectionHintClient.fetch(anchorCtx.applicationContext, it)
            }
            // 用户离开、设备或账号变了、或已连上:静默结束。
            if (!isActive() ||
                bleDeviceManager.activeDeviceRef.value != startDevice ||
                bleDeviceManager.boundDevicesState.value.accountEpoch != startAccountEpoch ||
                bleDeviceManager.isConnected()
            ) {
                return@launch
            }
            // The other-phone dialog appears only when an observation exists for the start device
            // and its owner equals ClientStatusSync.currentOwner; in every other case the user
            // gets the reconnect-failed toast.
            if (observation == null || deviceId == null ||
                startDevice == null ||
                ClientStatusSync.currentOwner(anchorCtx) != observation.owner
            ) {
                ToastHelper.showMessage(
                    anchorCtx,
                    anchorCtx.getString(R.string.ble_reconnect_failed),
                    2000,
                )
                return@launch
            }
            // 弹窗关闭即取消本协程,结束对弹窗的观察。
            val selfJob = kotlinx.coroutines.currentCoroutineContext()[Job]
            val dlg = FigDialog.Builder(anchorCtx)
                .setTitle(R.string.connect_fail_title)
                .setMessage(OtherPhoneConnectionHintClient.message(anchorCtx, observation.hint))
                .setPrimaryAction(R.string.retry, dismissPolicy = FigDialog.DismissPolicy.BEFORE_ACTION) {
                    // 重试前复核:仍在前台且账号、设备未变才重连。
                    if (isActive() &&
                        bleDeviceManager.boundDevicesState.value.accountEpoch == startAccountEpoch &&
                        bleDeviceManager.activeDeviceRef.value == startDevice) {
                        // Retry goes back through startReconnect, which can start a new wait with
                        // the same action.
                        startReconnect(anchorCtx, action)
                    }
                }
                .setSecondaryAction(R.string.cancel) { }
                .show()
            // The listener is attached after show, so closing the dialog in any way cancels this
            // coroutine.
            dlg.setOnDismissListener { selfJob?.cancel() }
            // Receives the dialog, the sampled device and account epoch, the observation and the
            // fallback text, so it can react while the dialog is open.
            watchOtherPhoneHintDialog(
                anchorCtx,
                dlg,
                bleDeviceManager,
                deviceId,
                startDevice,
                startAccountEpoch,
                startDevice,
                observation,
                anchorCtx.getString(R.string.ble_reconnect_failed),
            )
        }
    }

    /** 未连接时请求重连,按请求结果提示、等待连接或继续引导蓝牙/权限。 */
    private fun startReconnect(ctx: Context, action: () -> Unit) {
        // Each request result decides whether to wait, to report that no device is paired, or to
        // store the action for the Bluetooth or permission steps.
        when (bleDeviceManager.requestReconnectPairedDevice()) {
            ReconnectRequestResult.STARTED,
            ReconnectRequestResult.ALREADY_ACTIVE -> {
                // A reconnect that was just started and one already in progress are both waited on
                // in the same way.
                ToastHelper.showMessage(ctx, ctx.getString(R.string.device_reconnecting), 2000)
                awaitConnectedThenRun(action)
            }
            ReconnectRequestResult.NO_PAIRED_DEVICE -> {
                // No device is paired, so the action is dropped.
                ToastHelper.showMessage(ctx, ctx.getString(R.string.device_not_paired), 2000)
            }
            ReconnectRequestResult.BLUETOOTH_OFF -> {
                // The action is stored as gated, so the Bluetooth result sends it back through
                // require.
                pendingAction = action
                pendingGated = true
                showBluetoothDialog(ctx)
            }
            ReconnectRequestResult.PERMISSION_MISSING -> {
                pendingAction = action
                pendingGated = true
                // This mirrors the NeedPermission branch of require, but without onBlocked and
                // without the warning log.
                val missing = permissionManager.getMissingPermissionsToRequest()
                if (missing.isNotEmpty()) {
                    permissionLauncher.launch(missing)
                } else {
                    launchAppSettings(ctx)
                }
            }
        }
    }

    private companion object {
        const val TAG = "DeviceReadinessGate"

        /** 等待连接的上限;超时后原动作不执行。 */
        const val CONNECT_WAIT_TIMEOUT_MS = 15000L
    }
}
