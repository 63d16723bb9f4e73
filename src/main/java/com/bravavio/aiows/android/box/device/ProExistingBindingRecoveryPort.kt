/*
 * Callbacks that ProExistingBindingRecovery.run uses to check relevance and report its outcome;
 * selectionStillCurrent defaults to stillCurrent.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.common.network.bean.DeviceItem

interface ProExistingBindingRecoveryPort {
    fun stillCurrent(): Boolean
    fun selectionStillCurrent(): Boolean = stillCurrent()
    fun adopt(device: DeviceItem): Boolean
    fun connectExisting()
    fun continueLegacy()
    fun unavailable()
}
