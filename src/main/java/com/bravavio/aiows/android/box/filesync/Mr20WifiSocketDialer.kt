/*
 * Makes one non-suspending dial over a lease and reports its outcome.
 */
package com.bravavio.aiows.android.box.filesync

internal interface Mr20WifiSocketDialer {
    fun dial(lease: Mr20WifiNetworkLease): Mr20WifiDialResult
}
