/*
 * Connects the app to a hotspot identified by SSID and WPA2 passphrase through a
 * ConnectivityManager network request, and publishes progress as StateFlows. setDeviceWifiInfo
 * stores the credentials, sets CONNECTING and registers a NetworkCallback. That callback's
 * onAvailable binds the whole process to the network and sets CONNECTED, while onLost and
 * onUnavailable set DISCONNECTED or CONNECTION_FAILED. networkCallback keeps one callback at a
 * time: a new request unregisters the previous one, and disconnect releases it and clears the
 * process binding. isConnectedToDeviceWifi requires both the stored SSID to match the radio's
 * current SSID and the state flow to be CONNECTED.
 */
package com.ralsanix.ai.box.sdk.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * WiFi管理器
 * 用于连接设备的热点
 *
 * 使用新的 WifiNetworkSpecifier API (Android Q+)
 */
class WifiManager(private val context: Context) {

    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Starts as DISCONNECTED and is written both by the public methods and by the NetworkCallback
     * methods, which the system invokes rather than callers.
     */
    private val _wifiState = MutableStateFlow(WifiConnectionState.DISCONNECTED)
    val wifiState: StateFlow<WifiConnectionState> = _wifiState.asStateFlow()

    /**
     * Null until setDeviceWifiInfo runs and again after cleanup; while it is null,
     * isConnectedToDeviceWifi returns false.
     */
    private val _deviceWifiInfo = MutableStateFlow<DeviceWifiInfo?>(null)
    val deviceWifiInfo: StateFlow<DeviceWifiInfo?> = _deviceWifiInfo.asStateFlow()

    /**
     * Holds the callback of the latest request, or null once disconnect has released it.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * WiFi连接状态
     */
    enum class WifiConnectionState {
        DISCONNECTED,       // 未连接
        CONNECTING,         // 正在连接
        CONNECTED,          // 已连接
        CONNECTION_FAILED   // 连接失败
    }

    /**
     * 设备WiFi信息
     */
    data class DeviceWifiInfo(
        val ssid: String,
        val password: String,
        val state: Int
    )

    /**
     * 设置设备WiFi信息并尝试连接
     */
    fun setDeviceWifiInfo(ssid: String, password: String, state: Int) {
        Log.d("WifiManager", "设置设备WiFi信息: ssidLen=${ssid.length}, State=$state")

        /**
         * Stored before the connection attempt, so the flow shows the requested network even if
         * the request then fails.
         */
        _deviceWifiInfo.value = DeviceWifiInfo(ssid, password, state)
        connectToDeviceWifi(ssid, password)
    }

    /**
     * 连接到设备热点
     * 使用新的 WifiNetworkSpecifier API (Android Q+)
     */
    private fun connectToDeviceWifi(ssid: String, password: String) {
        Log.d("WifiManager", "开始连接设备WiFi: ssidLen=${ssid.length}")
        // Set before the request is made, so observers see CONNECTING until a callback or the
        // catch block replaces it.
        _wifiState.value = WifiConnectionState.CONNECTING
        connectWithNewApi(ssid, password)
    }

    /**
     * 使用新的 WifiNetworkSpecifier API 连接 (Android Q+)
     */
    private fun connectWithNewApi(ssid: String, password: String) {
        try {
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build()

            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build()

            // Any callback from an earlier call is unregistered before the new one is stored, so
            // disconnect() only has the latest to release.
            networkCallback?.let {
                try {
                    connectivityManager.unregisterNetworkCallback(it)
                } catch (e: Exception) {
                    Log.e("WifiManager", "注销 NetworkCallback 失败: ${e.message}")
                }
            }
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.d("WifiManager", "WiFi网络可用: $network")
                    // 绑定进程到该网络
                    connectivityManager.bindProcessToNetwork(network)
                    // Binding happens before CONNECTED is published, so observers reacting to
                    // CONNECTED already have the process's traffic routed over this network.
                    _wifiState.value = WifiConnectionState.CONNECTED
                }

                override fun onLost(network: Network) {
                    Log.d("WifiManager", "WiFi网络丢失: $network")
                    // Does not undo the process binding; only disconnect calls
                    // bindProcessToNetwork(null).
                    _wifiState.value = WifiConnectionState.DISCONNECTED
                }

                override fun onUnavailable() {
                    Log.d("WifiManager", "WiFi网络不可用")
                    // The callback stays stored here until the next request or disconnect
                    // unregisters it.
                    _wifiState.value = WifiConnectionState.CONNECTION_FAILED
                }
            }

            connectivityManager.requestNetwork(request, networkCallback!!)
        } catch (e: Exception) {
            Log.e("WifiManager", "连接WiFi失败: exception=${e.javaClass.simpleName}")
            _wifiState.value = WifiConnectionState.CONNECTION_FAILED
        }
    }

    /**
     * 检查是否已连接到设备热点
     */
    fun isConnectedToDeviceWifi(): Boolean {
        val deviceInfo = _deviceWifiInfo.value ?: return false
        val currentSsid = getCurrentWifiSsid()
        Log.d("WifiManager", "WiFi匹配检查: currentSsidLen=${currentSsid?.length ?: 0}, deviceSsidLen=${deviceInfo.ssid.length}")
        // Both conditions are needed: for example, a matching SSID while the state is still
        // CONNECTING, or after onLost, still returns false.
        return currentSsid == deviceInfo.ssid && _wifiState.value == WifiConnectionState.CONNECTED
    }

    private fun getCurrentWifiSsid(): String? {
        return try {
            val wifiInfo = wifiManager.connectionInfo
            val ssid = wifiInfo.ssid
            // The platform reports UTF-8 SSIDs wrapped in double quotes, so "\"Box\"" becomes
            // "Box" for comparison with the raw stored SSID; unquoted values pass through
            // unchanged.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid.substring(1, ssid.length - 1)
            } else {
                ssid
            }
        } catch (e: Exception) {
            Log.e("WifiManager", "获取当前WiFi SSID失败: exception=${e.javaClass.simpleName}")
            // Null makes the comparison in isConnectedToDeviceWifi false.
            null
        }
    }

    /**
     * 断开WiFi连接
     */
    fun disconnect() {
        Log.d("WifiManager", "断开WiFi连接")

        // 取消注册网络回调
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
                Log.d("WifiManager", "已注销 NetworkCallback")
            } catch (e: Exception) {
                Log.e("WifiManager", "注销 NetworkCallback 失败: ${e.message}")
            }
        }
        // Cleared even if unregistering threw, so a later call does not try to release the same
        // callback again.
        networkCallback = null

        // 解除进程网络绑定
        try {
            // Passing null restores default routing for the process, undoing the binding made in
            // onAvailable.
            connectivityManager.bindProcessToNetwork(null)
            Log.d("WifiManager", "已解除进程网络绑定")
        } catch (e: Exception) {
            Log.e("WifiManager", "解除进程网络绑定失败: ${e.message}")
        }

        // Set unconditionally, so the state reads DISCONNECTED even if either release step failed.
        _wifiState.value = WifiConnectionState.DISCONNECTED
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // Unlike disconnect, this also forgets the credentials, so isConnectedToDeviceWifi returns
        // false until setDeviceWifiInfo is called again.
        disconnect()
        _deviceWifiInfo.value = null
    }
}
