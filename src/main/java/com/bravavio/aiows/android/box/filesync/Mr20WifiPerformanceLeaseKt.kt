/*
 * Builds a Mr20WifiPerformanceLease from the current SDK level, a factory that creates a
 * high-performance Wi-Fi lock wrapped as Mr20WifiPerformanceLock, and a reporter that logs each
 * field map as space-separated key=value pairs.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

internal fun androidMr20WifiPerformanceLease(context: Context): Mr20WifiPerformanceLease = Mr20WifiPerformanceLease(
    sdkInt = Build.VERSION.SDK_INT,
    createLock = {
        val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Hera:BondWifiImport")
        // A single release must drop the lock no matter how often it was acquired.
        lock.setReferenceCounted(false)
        object : Mr20WifiPerformanceLock {
            // Reads the platform lock's own state, so it stays correct even after a single release
            // drops several acquires.
            override val isHeld: Boolean get() = lock.isHeld
            override fun acquire() = lock.acquire()
            override fun release() = lock.release()
        }
    },
    report = { fields ->
        Log.i("Mr20WifiNetwork", "wifi_performance ${fields.entries.joinToString(" ") { "${it.key}=${it.value}" }}")
    }
)
