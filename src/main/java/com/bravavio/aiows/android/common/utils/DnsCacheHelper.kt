/*
 * Tunes JVM DNS caching through the process-wide networkaddress.cache properties. clearDnsCache
 * sets both TTLs to 0 and can first resolve a given host, and restoreDnsCache sets them to 30 and
 * 10 seconds. The settings persist between the two calls and apply to every lookup in the process.
 */
package com.bravavio.aiows.android.common.utils

import android.util.Log

import java.net.InetAddress

/**
 * DNS缓存管理工具类
 * 提供清除DNS缓存和强制重新解析域名的工具方法
 */
object DnsCacheHelper {

    private const val TAG = "DnsCacheHelper"

    /**
     * 清除DNS缓存
     * 通过设置DNS缓存TTL为0来触发重新解析
     */
    fun clearDnsCache(hostname: String? = null) {
        try {
            // 方法1: 使用InetAddress强制重新解析
            if (hostname != null) {
                try {
                    // The resolved addresses are discarded; a lookup failure is only logged and
                    // does not stop the TTL change below.
                    InetAddress.getAllByName(hostname)
                    Log.d(TAG, "已触发域名重新解析: $hostname")
                } catch (e: Exception) {
                    Log.w(TAG, "域名解析失败: $hostname", e)
                }
            }

            // 方法2: 通过系统属性设置DNS缓存TTL
            try {
                System.setProperty("networkaddress.cache.ttl", "0")
                System.setProperty("networkaddress.cache.negative.ttl", "0")
                Log.d(TAG, "已设置DNS缓存TTL为0")
            } catch (e: Exception) {
                Log.w(TAG, "设置DNS缓存TTL失败", e)
            }

        } catch (e: Exception) {
            Log.e(TAG, "清除DNS缓存失败", e)
        }
    }

    /**
     * 重置DNS缓存设置
     */
    fun restoreDnsCache() {
        // These values are fixed, not whatever was in effect before clearDnsCache ran.
        try {
            // 恢复TTL设置（-1表示永久缓存，0表示不缓存）
            System.setProperty("networkaddress.cache.ttl", "30") // 30秒
            System.setProperty("networkaddress.cache.negative.ttl", "10") // 10秒
            Log.d(TAG, "已恢复DNS缓存设置")
        } catch (e: Exception) {
            Log.w(TAG, "恢复DNS缓存设置失败", e)
        }
    }
}
