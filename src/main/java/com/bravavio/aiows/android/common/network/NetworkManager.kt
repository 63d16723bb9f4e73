/*
 * Tracks whether the network that API calls would use is validated for internet and, when the API
 * base host is a private IPv4 address, whether that network is WiFi. A default-network callback
 * feeds onAvailable (after a one-second delay), onLost and onCapabilitiesChanged into
 * refreshApiNetworkAvailability. That method recomputes availability, publishes it on
 * apiNetworkAvailable and asks NetworkRecoveryTransitionPolicy whether the change counts as a
 * recovery. On a recovery, the named listeners run in turn on one background thread. While
 * suppression is on, a recovery is only remembered, and it is replayed once when suppression is
 * switched off.
 */
package com.bravavio.aiows.android.common.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The constructor is private, so getInstance is the only way to create an instance, and that
 * instance registers the single network callback.
 */
class NetworkManager private constructor(private val context: Context) {
    
    companion object {
        @Volatile
        private var instance: NetworkManager? = null
        
        fun getInstance(context: Context): NetworkManager {
            // The volatile read skips the lock once the instance is set. The second check inside
            // synchronized stops two racing first callers from each building an instance and
            // registering its own callback.
            return instance ?: synchronized(NetworkManager::class) {
                // Only the application context is kept, so the singleton never holds an Activity.
                instance ?: NetworkManager(context.applicationContext).also { instance = it }
            }
        }

        private const val TAG = "NetworkManager"

        fun isNetworkAvailable(context: Context): Boolean {
            try {
                val connectivityManager = context.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Having no default network, getting no capabilities, or hitting any exception all
                // count as unavailable.
                val network = connectivityManager.activeNetwork ?: return false
                val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
                return hasValidatedInternet(caps)
            } catch (e: Exception) {
                Log.e(TAG, "isNetworkAvailable error", e)
                return false
            }
        }

        /**
         * API 请求所用网络(优先进程绑定网络,否则默认网络)是否已验证可用;
         * API 基址为局域网地址时还要求该网络是 WiFi。
         */
        fun isApiNetworkAvailable(context: Context): Boolean {
            try {
                val connectivityManager = context.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // 优先使用进程绑定网络,否则回退到默认网络。
                val apiNetwork = connectivityManager.getBoundNetworkForProcess()
                    ?: connectivityManager.activeNetwork
                    ?: return false
                val caps = connectivityManager.getNetworkCapabilities(apiNetwork) ?: return false
                // Validation is checked first; the WiFi rule applies only to a validated network
                // whose base host is private.
                if (!hasValidatedInternet(caps)) return false
                if (!apiBaseUrlRequiresWifi()) return true

                // 局域网 API 基址只能经 WiFi 可达。
                val isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                if (!isWifi) {
                    Log.d(TAG, "API_BASE_URL 是局域网地址,当前 API 网络不是 WiFi,暂不触发后端请求: type=${networkTypeFromCaps(caps)}")
                }
                return isWifi
            } catch (e: Exception) {
                Log.e(TAG, "isApiNetworkAvailable error", e)
                return false
            }
        }

        private fun hasValidatedInternet(caps: NetworkCapabilities?): Boolean {
            // Both capabilities are required: INTERNET alone is reported before the system has
            // confirmed that traffic actually gets through.
            return caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }

        /**
         * 仅当 API 基址是局域网地址(而非可公网直达的域名)时,API 可达性才等同于"连上 WiFi"。
         * 公网域名无需此限制。
         */
        private fun apiBaseUrlRequiresWifi(): Boolean {
            // A parse failure or a URL with no host gives an empty host, so the WiFi rule is
            // skipped.
            val host = try {
                Uri.parse(ApiOrigin.value).host.orEmpty()
            } catch (e: Throwable) {
                ""
            }
            if (host.isBlank()) return false
            return isPrivateIpv4(host)
        }

        /** RFC1918 私网 IPv4:10/8、172.16/12、192.168/16。 */
        private fun isPrivateIpv4(host: String): Boolean {
            val parts = host.split('.')
            if (parts.size != 4) return false
            // This `return false` is a non-local return from isPrivateIpv4, so the check stops at
            // the first non-numeric part.
            val octets = parts.map { it.toIntOrNull() ?: return false }
            return octets[0] == 10 ||
                (octets[0] == 172 && octets[1] in 16..31) ||
                (octets[0] == 192 && octets[1] == 168)
        }

        /**
         * This label is used only for the log line. The order of checks decides the result when
         * several transports are set, so WiFi plus VPN reads as WiFi.
         */
        private fun networkTypeFromCaps(caps: NetworkCapabilities): String {
            return when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "Vpn"
                else -> "Unknown"
            }
        }

        fun getNetworkType(context: Context): String {
            try {
                val connectivityManager = context.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Having no default network gives "NoNetwork", while missing capabilities or an
                // exception give "Unknown".
                val network = connectivityManager.activeNetwork ?: return "NoNetwork"
                val caps = connectivityManager.getNetworkCapabilities(network) ?: return "Unknown"
                val base = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "Vpn"
                    else -> "Unknown"
                }
                // A VPN running over another transport gets a suffix, so WiFi plus VPN gives
                // "WiFi+Vpn" and VPN alone gives "Vpn".
                return if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && base != "Vpn") {
                    "$base+Vpn"
                } else {
                    base
                }
            } catch (e: Exception) {
                Log.e(TAG, "getNetworkType error", e)
                return "Unknown"
            }
        }
    }
    
    /**
     * The value is computed synchronously during construction, so collectors see real state before
     * any callback fires.
     */
    private val _apiNetworkAvailable = MutableStateFlow(isApiNetworkAvailable(context))
    val apiNetworkAvailable: StateFlow<Boolean> = _apiNetworkAvailable.asStateFlow()

    @Volatile
    private var lastNetworkAvailable = _apiNetworkAvailable.value
    /**
     * When this or the current handle is null, a handle change alone never counts as a recovery.
     */
    private var lastApiNetworkHandle: Long? = currentApiNetworkHandle()
    // 记录抑制期间是否发生过恢复事件，抑制结束且网络可用时补发一次。
    @Volatile
    private var recoveryPendingWhileSuppressed = false
    // 为 true 时只更新可用性状态，不向 listener 扇出恢复通知。
    @Volatile
    private var suppressRecoveryNotify = false

    /**
     * 开启时抑制 API 网络恢复通知的扇出;关闭时重新计算一次 API 网络可用性,
     * 如抑制期间发生过恢复则补发通知。
     */
    @Synchronized
    fun setSuppressRecoveryNotify(suppress: Boolean) {
        // Only a real change of the flag logs. Only a true-to-false change triggers the catch-up
        // refresh, which runs on the same monitor because the lock is reentrant.
        val changed = suppressRecoveryNotify != suppress
        suppressRecoveryNotify = suppress
        if (changed) {
            android.util.Log.d(TAG, "网络恢复通知抑制 = $suppress(WiFi 加速同步绑无公网热点期间不补发 API 重试)")
        }
        if (changed && !suppress) {
            // 窗口结束：如果抑制期间确实发生过恢复事件，窗口结束后补发一次。
            refreshApiNetworkAvailability()
        }
    }

    /** 重新计算 API 网络可用性,在恢复时通知所有 listener。 */
    @Synchronized
    fun refreshApiNetworkAvailability() {
        val available = isApiNetworkAvailable(context)
        val previousAvailable = lastNetworkAvailable
        val currentHandle = currentApiNetworkHandle()
        // If the network was available on handle 100 and is now available on handle 200, this
        // gives true; the same handle gives false; a network that was unavailable gives true as
        // soon as it is available.
        val shouldNotifyRecovery = NetworkRecoveryTransitionPolicy.shouldNotify(
            previousAvailable = previousAvailable,
            available = available,
            previousHandle = lastApiNetworkHandle,
            handle = currentHandle,
        )
        // The handle and the flow are updated before branching, so stored state is the same
        // whether or not notification is suppressed.
        lastApiNetworkHandle = currentHandle
        val stateChanged = _apiNetworkAvailable.value != available
        _apiNetworkAvailable.value = available

        if (suppressRecoveryNotify) {
            // 抑制期间只记录是否发生过恢复,待抑制结束时补发。
            if (!available) {
                // A loss clears any pending recovery, so a recover-then-lose sequence is not
                // replayed when suppression ends.
                recoveryPendingWhileSuppressed = false
            } else if (shouldNotifyRecovery) {
                recoveryPendingWhileSuppressed = true
            }
            lastNetworkAvailable = available
            if (stateChanged) {
                android.util.Log.d(TAG, "API 网络可用性更新为 $available；WiFi 加速同步中，仅抑制恢复副作用")
            }
            return
        }

        val shouldNotifyRecoveryDuringSuppression = recoveryPendingWhileSuppressed && available
        // The pending flag is consumed here whatever happens next; it fires only if the network is
        // still available now.
        recoveryPendingWhileSuppressed = false

        lastNetworkAvailable = available
        // 只在恢复沿(或抑制期间挂起的恢复)时通知 listener 重连。
        if (shouldNotifyRecovery || (shouldNotifyRecoveryDuringSuppression && available)) {
            android.util.Log.d(TAG, "网络从不可用恢复,通知 ${resetListeners.size} 个 listener")
            TelemetryReporter.onRecoverySignal()
            notifyNetworkChange()
        } else {
            android.util.Log.d(TAG, "API 网络可用性=$available(stateChanged=$stateChanged),未触发恢复通知")
        }
    }

    /**
     * The network is chosen the same way as in isApiNetworkAvailable, so the handle matches the
     * network that was judged. Any failure gives null.
     */
    private fun currentApiNetworkHandle(): Long? {
        return try {
            val connectivityManager = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // 与 isApiNetworkAvailable 使用同一网络。
            (connectivityManager.getBoundNetworkForProcess()
                ?: connectivityManager.activeNetwork)?.networkHandle
        } catch (e: Throwable) {
            null
        }
    }
    
    private fun registerNetworkCallback(context: Context) {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The callback only follows the system default network, so changes to a bound network
            // that is not the default arrive only through these callbacks or explicit refresh
            // calls.
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            Log.d(TAG, "Network callback registered")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register network callback", e)
        }
    }

    /**
     * The handler is used only to delay the refresh after onAvailable.
     */
    private val callbackHandler = Handler(Looper.getMainLooper())
    
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // onLost and capability changes refresh immediately; only onAvailable waits one
            // second.
            Log.d(TAG, "Network available: $network")
            // 延迟 1 秒再刷新 API 网络可用性
            callbackHandler.postDelayed({ refreshApiNetworkAvailability() }, 1000)
        }
        
        override fun onLost(network: Network) {
            super.onLost(network)
            Log.d(TAG, "Network lost: $network")
            refreshApiNetworkAvailability()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            refreshApiNetworkAvailability()
        }
    }
    
    // 使用ConcurrentHashMap存储监听器
    private val resetListeners = ConcurrentHashMap<String, () -> Unit>()
    /**
     * A single daemon thread runs notification batches in order, keeps listeners off the callback
     * thread and never holds up process exit.
     */
    private val executorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "NetworkManager-Reset").apply {
            isDaemon = true
        }
    }
    
    /**
     * Initializers run in declaration order, so this block must stay after networkCallback,
     * resetListeners and executorService; placed earlier, it would register a callback that has
     * not been created yet.
     */
    init {
        registerNetworkCallback(context)
    }
    
    /**
     * 添加网络恢复监听器
     * @param name 监听器名称,用于后续移除
     * @param listener 网络恢复时的回调函数
     */
    fun addResetListener(name: String, listener: () -> Unit) {
        // Adding a listener under an existing name replaces the previous listener.
        resetListeners[name] = listener
    }
    
    /**
     * 移除网络恢复监听器
     * @param name 监听器名称
     */
    fun removeResetListener(name: String) {
        resetListeners.remove(name)
    }
    
    /**
     * 通知所有监听器网络已恢复
     */
    private fun notifyNetworkChange() {
        // The map's weakly consistent view is read when the task runs, so changes made after
        // queuing may or may not be seen. An Exception thrown by one listener is logged and the
        // other listeners still run.
        executorService.execute {
            resetListeners.values.forEach { listener ->
                try {
                    listener()
                } catch (e: Exception) {
                    Log.e(TAG, "Error notifying network change listener", e)
                }
            }
        }
    }
}
