/*
 * Abstracts the Wi-Fi lock so lease code can run without Android's WifiManager.
 */
package com.bravavio.aiows.android.box.filesync

internal interface Mr20WifiPerformanceLock {
    val isHeld: Boolean
    fun acquire()
    fun release()
}
