/*
 * Requests a Wi-Fi network for the stored SSID and WPA2 passphrase through WifiNetworkSpecifier
 * without requiring internet capability, and publishes the granted Network to BoxHotspotNetwork. A
 * generation counter that both connectToHotspot and disconnect increment, together with an
 * identity check on networkCallback, lets callbacks from a superseded request be ignored.
 * hotspotRouteLock guards the callback reference, the generation and every BoxHotspotNetwork
 * update. Listener callbacks run after that lock is released. setSsidAndPassword must come first;
 * otherwise connectToHotspot does nothing.
 */
package com.bravavio.aiows.android.home.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import com.ralsanix.ai.box.sdk.wifi.BoxHotspotNetwork
import java.util.concurrent.atomic.AtomicLong

class WifiUtil(private val context: Context) {
    private val TAG = "WifiUtil"
    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    var ssid: String? = null
    var password: String? = null

    @Volatile
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val hotspotRouteLock = Any()
    /**
     * Each connect and disconnect increments this. A callback created with generation 1 stops
     * counting as current once a later call moves it to 2.
     */
    private val networkGenerationCounter = AtomicLong()

    @Volatile
    var lastOnAvailableFired: Boolean = false
        private set

    /** 自上次 disconnect 以来是否收到过至少一次 onAvailable。用于区分
     *  "首次建立失败" 和 "已经连过又断了" 两种情况。 */
    @Volatile
    var everOnAvailableFired: Boolean = false
        private set

    val networkGeneration: Long get() = networkGenerationCounter.get()

    /** 热点路由绑定成功后触发；过期迟到回调不会触发。 */
    var onHotspotAvailable: ((generation: Long) -> Unit)? = null

    /** 热点状态变化通知；generation 用于识别最新请求。 */
    var onHotspotStateChanged: ((generation: Long, bound: Boolean, lost: Boolean) -> Unit)? = null

    /** 进程网络绑定变化通知。 */
    var onProcessNetworkBindingChanged: (() -> Unit)? = null

    fun setSsidAndPassword(ssid: String, password: String) {
        this.ssid = ssid
        this.password = password
    }

    fun connectToHotspot() {
        synchronized(hotspotRouteLock) {
        // With either value missing, this returns before the generation or any shared state
        // changes.
        val ssidValue = ssid ?: return
        val passwordValue = password ?: return
        lastOnAvailableFired = false
        // 防止上一轮连接失败时残留的旧 Network 让 App 误以为仍绑定在热点上。
        BoxHotspotNetwork.update(null)
        // The new callback captures this value and compares it on every event.
        val generation = networkGenerationCounter.incrementAndGet()

        // Android 10+ (API 29+) 使用 WifiNetworkSpecifier
        Log.i(TAG, "connectToHotspot: ssidLen=${ssidValue.length} ${Build.MANUFACTURER} ${Build.MODEL} SDK${Build.VERSION.SDK_INT}")

        // 再次触发连接时先注销旧回调；注销失败则放弃本次连接。
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.w(TAG, "注销旧 NetworkCallback 失败: ${e.message}")
                // Giving up here leaves the old callback stored, but its generation is now stale,
                // so its later events are ignored.
                return
            }
        }

        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssidValue)
            .setWpa2Passphrase(passwordValue)
            .build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // 不要求热点提供 INTERNET 能力。
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val newCallback = object : ConnectivityManager.NetworkCallback() {
            // Both checks are needed. A new connect replaces the reference, while a disconnect
            // whose unregister throws may leave the same callback stored, so only the generation
            // comparison rejects it.
            private fun isCurrentRequest(): Boolean =
                networkCallback === this && generation == networkGenerationCounter.get()

            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                synchronized(hotspotRouteLock) {
                    if (!isCurrentRequest()) {
                        Log.i(TAG, "忽略过期热点请求的 onAvailable(gen=$generation,当前=${networkGenerationCounter.get()})")
                        return
                    }
                    Log.i(TAG, "Connected to hotspot (onAvailable, per-socket 绑定)")
                    BoxHotspotNetwork.update(network)
                    lastOnAvailableFired = true
                    everOnAvailableFired = true
                }
                // Listeners are notified outside the lock, so their code never runs while
                // hotspotRouteLock is held.
                notifyHotspotStateChanged(generation, true, false)
                notifyProcessNetworkBindingChanged()
                // Unlike the two notify helpers, this invocation is not wrapped, so an exception
                // from it propagates out of onAvailable.
                onHotspotAvailable?.invoke(generation)
            }

            override fun onUnavailable() {
                super.onUnavailable()
                // 用户拒绝许可弹窗 / 无匹配 AP 时会走到这里
                synchronized(hotspotRouteLock) {
                    // Only the reference is dropped. The generation stays unchanged, and no
                    // listener is told.
                    if (networkCallback === this) {
                        networkCallback = null
                    }
                }
                Log.e(TAG, "Failed to connect to hotspot (onUnavailable: request denied / consent dialog dismissed / no matching AP)")
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                synchronized(hotspotRouteLock) {
                    if (!isCurrentRequest()) {
                        Log.i(TAG, "忽略过期热点请求的 onLost(gen=$generation,当前=${networkGenerationCounter.get()})")
                        return
                    }
                    Log.i(TAG, "Hotspot connection lost (onLost, 清除热点 Network)")
                    lastOnAvailableFired = false
                    BoxHotspotNetwork.update(null)
                }
                notifyHotspotStateChanged(generation, false, true)
                notifyProcessNetworkBindingChanged()
            }
        }
        // The reference is stored before requestNetwork while the lock is still held, so an early
        // callback blocks on the lock and then passes the identity check.
        networkCallback = newCallback
        try {
            connectivityManager.requestNetwork(request, newCallback)
        } catch (e: RuntimeException) {
            // The reference is cleared before rethrowing. The incremented generation stays in
            // place, so nothing from this attempt counts as current.
            if (networkCallback === newCallback) networkCallback = null
            throw e
        }
        }
    }

    /**
     * 返回旧的 NetworkCallback 是否已成功注销（没有回调时也返回 true）。
     */
    fun disconnect(): Boolean {
        Log.i(TAG, "断开录音盒热点:注销 NetworkCallback + 清除热点 Network")
        // This stays true when there is no callback or unregistering succeeds. It becomes false
        // only if unregistering throws while that callback is still the stored one.
        var unregistered = true
        synchronized(hotspotRouteLock) {
            // Bumping the generation first makes any in-flight event from the old request stale,
            // even if unregistering then fails.
            networkGenerationCounter.incrementAndGet()
            val hadCallback = networkCallback
            if (hadCallback != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(hadCallback)
                    if (networkCallback === hadCallback) networkCallback = null
                } catch (e: Exception) {
                    Log.e(TAG, "取消网络回调失败: ${e.message}")
                    if (networkCallback === hadCallback) unregistered = false
                }
            }
            BoxHotspotNetwork.update(null)
            // This is the only place everOnAvailableFired is reset.
            everOnAvailableFired = false
            lastOnAvailableFired = false

        }
        // The binding listener is told even when nothing was bound.
        notifyProcessNetworkBindingChanged()
        return unregistered
    }

    private fun notifyProcessNetworkBindingChanged() {
        try {
            onProcessNetworkBindingChanged?.invoke()
        } catch (e: Exception) {
            Log.w(TAG, "通知网络状态变化失败: ${e.message}")
        }
    }

    /**
     * Exceptions from the state listener are logged by class name only, so they cannot stop the
     * notifications that follow in onAvailable or onLost.
     */
    private fun notifyHotspotStateChanged(generation: Long, bound: Boolean, lost: Boolean) {
        try {
            onHotspotStateChanged?.invoke(generation, bound, lost)
        } catch (e: Exception) {
            Log.w(TAG, "通知热点状态变化失败: ${e.javaClass.simpleName}")
        }
    }
}
