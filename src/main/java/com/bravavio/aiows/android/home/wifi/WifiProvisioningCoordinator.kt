/*
 * Turns WiFi credentials from the sync listener into a hotspot connection, and follows up with
 * device queries. onInfoReceived stores the ssid and password in the lazily built WifiUtil,
 * connects, and schedules a version query on the main-thread scope. WifiUtil callbacks report
 * hotspot availability with a network generation number, which is checked again before the WiFi
 * state query so that callbacks from an older network are dropped. Both queries are skipped while
 * the file sync manager reports WiFi boost sync as active.
 */
package com.bravavio.aiows.android.home.wifi

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * WiFi 配网协调器。
 *
 * 连接录音盒热点,收到 WiFi 信息后查询版本。
 * 绑定状态对外只读暴露(代理 [WifiUtil])。
 */
class WifiProvisioningCoordinator private constructor(private val appContext: Context) : DeviceFileSyncManager.SyncListener {

    companion object {
        private const val TAG = "WifiProvisioningCoord"

        @Volatile
        private var instance: WifiProvisioningCoordinator? = null

        fun getInstance(context: Context): WifiProvisioningCoordinator {
            // This is double-checked locking: the volatile read skips the lock once an instance
            // exists, and only the application context is kept.
            return instance ?: synchronized(this) {
                instance ?: WifiProvisioningCoordinator(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * The scope referenced in these callbacks is already initialized by the time this lazy block
     * first runs, because lazy evaluation happens only after construction.
     */
    private val wifiUtil: WifiUtil by lazy {
        WifiUtil(appContext).apply {
            // 热点可用后查询录音盒 WiFi 状态
            onHotspotAvailable = { generation ->
                scope.launch {
                    queryWifiStateAfterHotspotAvailable(generation)
                }
            }
            // 进程网络绑定变化时刷新 API 网络可用性
            onProcessNetworkBindingChanged = {
                NetworkManager.getInstance(appContext).refreshApiNetworkAvailability()
            }
            // Generation and availability flags are forwarded to the file sync manager unchanged.
            onHotspotStateChanged = { generation, available, validated ->
                FileSyncCoordinator.getInstance(appContext).getFileSyncManager()
                    .onHotspotStateChanged(generation, available, validated)
            }
        }
    }
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /** 延迟查询 WiFi 版本的任务 */
    @Volatile
    private var versionQueryJob: Job? = null

    /** 系统 WiFi 开关是否开启。 */
    fun isSystemWifiEnabled(): Boolean = try {
        (appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.isWifiEnabled == true
    } catch (e: Exception) {
        // 读不到视作未开启
        Log.w(TAG, "读取系统 WiFi 开关状态失败,按未开启处理: ${e.message}")
        // A missing WifiManager also yields false, through the safe cast and the == true
        // comparison.
        false
    }

    /**
     * 热点当前是否仍已绑定。
     */
    fun isHotspotBound(): Boolean = wifiUtil.lastOnAvailableFired

    /**
     * 是否曾经成功绑定过热点。
     * <p>
     * 若要判断当前是否还绑定,用 [isHotspotBound]。
     */
    fun isHotspotEverBound(): Boolean = wifiUtil.everOnAvailableFired

    /**
     * 当前热点网络代号。
     * <p>
     * 用于校验回调是否仍属于当前网络。
     */
    fun currentNetworkGeneration(): Long = wifiUtil.networkGeneration

    /**
     * 重新连接录音盒热点网络(连上又掉后恢复)。
     *
     * <p>
     * ssid 未就绪时跳过。
     */
    fun reconnectHotspot() {
        val openSSID=wifiUtil.ssid
        // A null or empty ssid skips the reconnect; within this class the ssid is set only in
        // onInfoReceived.
        if (openSSID!=null && openSSID.isNotEmpty()){
            Log.i(TAG, "重新请求录音盒热点网络(连上又掉后恢复)")
            wifiUtil.connectToHotspot()
        }else{
            Log.w(TAG, "reconnectHotspot:ssid 未就绪,跳过重连")
        }

    }

    /** 查询 WiFi 版本 */
    fun queryVersion() {
        // Failures in the coordinator lookup or the query are logged and swallowed, so callers
        // never see an exception.
        try {
            val fileSyncManager = FileSyncCoordinator.getInstance(appContext).getFileSyncManager()
            if (fileSyncManager.isWifiBoostSyncActive()) {
                Log.d(TAG, "WiFi 加速同步进行中,跳过 WiFi 版本查询(APP&WF),避免污染文件传输关键窗口")
                return
            }
            Log.d(TAG, "发送WiFi版本查询命令")
            fileSyncManager.queryWifiVersion()
        } catch (e: Exception) {
            Log.e(TAG, "查询WiFi版本失败: ${e.message}")
        }
    }

    /**
     * 热点绑定可用后主动查询录音盒 WiFi 状态。
     *
     * <p>网络代号已变化或热点已解绑时跳过。
     */
    private fun queryWifiStateAfterHotspotAvailable(generation: Long) {
        try {
            // A callback captured with generation 5 returns here if the network is now at 6 or has
            // been unbound since.
            if (generation != wifiUtil.networkGeneration || !wifiUtil.lastOnAvailableFired) {
                return
            }
            val fileSyncManager = FileSyncCoordinator.getInstance(appContext).getFileSyncManager()
            if (fileSyncManager.isWifiBoostSyncActive()) {
                Log.d(TAG, "WiFi 加速同步进行中,跳过热点 onAvailable 后的 APP&WIFIS,避免插入 APP&U&WIFI 关键窗口")
                return
            }
            Log.d(TAG, "热点 onAvailable 已绑定,主动查询设备 WiFi 状态(APP&WIFIS)")
            // The same staleness check is passed as a lambda, so it is evaluated whenever
            // queryWifiState invokes it rather than being fixed now.
            fileSyncManager.queryWifiState("hotspot onAvailable") {
                generation == wifiUtil.networkGeneration && wifiUtil.lastOnAvailableFired
            }
        } catch (e: Exception) {
            Log.e(TAG, "热点绑定后查询WiFi状态失败: ${e.message}")
        }
    }

    /**
     * Both listener overrides delegate to public handlers, which can also be called directly.
     */
    override fun onWifiInfoReceived(ssid: String, password: String) = onInfoReceived(ssid, password)

    override fun onWifiVersionReceived(version: String) = onVersionReceived(version)

    /** 收到 WiFi 版本 */
    fun onVersionReceived(version: String) {
        Log.d(TAG, "收到WiFi版本: $version")
        // The stored version is overwritten on every report.
        SharedPreferencesUtil.deviceWifiVersion = version
    }

    /** 断开热点连接 */
    fun disconnectHotspot(): Boolean {
        Log.i(TAG, "[WiFi拆链] disconnectHotspot 进入:注销热点请求并清除热点 Network")
        // 取消待执行的 WiFi 版本查询,防止断开后再发版本查询命令
        versionQueryJob?.cancel()
        val result = wifiUtil.disconnect()
        Log.i(TAG, "[WiFi拆链] disconnectHotspot 完成")
        return result
    }

    /** 收到 WiFi 信息 */
    fun onInfoReceived(ssid: String, password: String) {
        Log.d(TAG, "收到WiFi信息: ssidLen=${ssid.length}, hasPwd=${password.isNotEmpty()}")

        // Credentials are set before connecting so that connectToHotspot uses the new ssid and
        // password.
        wifiUtil.setSsidAndPassword(ssid, password)
        wifiUtil.connectToHotspot()

        // 取消上次未完成的延迟任务,重新埋下,2 秒后查询 WiFi 版本
        versionQueryJob?.cancel()
        versionQueryJob = scope.launch {
            delay(2000)
            Log.d(TAG, "WiFi信息获取成功，查询WiFi版本")
            queryVersion()
        }
    }
}
