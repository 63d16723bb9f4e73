/*
 * Refreshes the activity every 300 ms, skipping frozen turns, until the calling coroutine is
 * cancelled.
 */
package com.bravavio.aiows.android.box.filesync.lab

import kotlinx.coroutines.delay

internal class WifiTransferLabRefresher(private val activity: WifiTransferLabActivity) {
    suspend fun run() {
        while (true) {
            if (!activity.frozen) activity.refresh()
            delay(300L)
        }
    }
}
