/*
 * Calls renderVpnWarning on the activity once a second until the coroutine running the loop is
 * cancelled.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.delay

internal suspend fun ImportTaskActivity.renderVpnWarningLoop() {
    while (true) {
        renderVpnWarning()
        delay(1000)
    }
}
