/*
 * Suspend predicate for Flow.first: only CONNECTED ends the wait, and every other state is
 * skipped.
 */
package com.bravavio.aiows.android.box.ota

import com.bravavio.aiows.android.box.device.ConnectionState

/** 重连等待用的谓词：判断连接状态是否为 CONNECTED。 */
internal class ConnectedStateCheck : suspend (ConnectionState) -> Boolean {
    override suspend operator fun invoke(state: ConnectionState): Boolean = state == ConnectionState.CONNECTED
}
