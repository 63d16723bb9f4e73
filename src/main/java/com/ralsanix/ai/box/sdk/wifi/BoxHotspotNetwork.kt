/*
 * Keeps one process-wide hotspot Network and binds single sockets to it, so only those sockets use
 * the hotspot while the rest of the process keeps the default network. update sets or clears the
 * Network, and bindSocket uses whatever is registered at call time.
 */
package com.ralsanix.ai.box.sdk.wifi

import android.net.Network
import android.util.Log

import java.net.Socket

/**
 * 录音盒热点 [Network] 的持有者:按 socket 绑定到热点,不绑定整个进程。
 */
object BoxHotspotNetwork {
    private const val TAG = "BoxHotspotNetwork"

    @Volatile private var hotspotNetwork: Network? = null

    /** 登记热点 Network;传 null 清除。 */
    fun update(network: Network?) {
        hotspotNetwork = network
        if (network == null) Log.i(TAG, "热点 Network 已清除") else Log.i(TAG, "热点 Network 已登记(per-socket 绑定,不绑进程)")
    }

    /** 当前登记的热点 Network,未登记时为 null。 */
    fun current(): Network? = hotspotNetwork

    /** 把 [socket] 绑到录音盒热点 Network。无热点或绑定失败返 false(socket 走默认网络)。 */
    fun bindSocket(socket: Socket): Boolean {
        // Reads the volatile field once, so an update(null) from another thread between the check
        // and the bind cannot cause a null dereference.
        val network = hotspotNetwork
        if (network == null) {
            Log.w(TAG, "无可用热点 Network,socket 未绑定(将走默认网络,预期 connect 失败)")
            return false
        }
        return try {
            network.bindSocket(socket)
            Log.i(TAG, "socket 已绑定到录音盒热点")
            true
        } catch (e: Exception) {
            Log.w(TAG, "socket 绑定热点失败: ${e.message}")
            false
        }
    }
}
