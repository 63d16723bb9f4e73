/*
 * Hooks around one Wi-Fi read: started before it, completed with its result count.
 */
package com.bravavio.aiows.android.box.filesync

interface Mr20WifiReadObserver {
    fun started()
    fun completed(count: Int)
}
