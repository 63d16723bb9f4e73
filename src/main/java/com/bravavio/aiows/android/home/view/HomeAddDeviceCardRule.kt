package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.AccountDeviceBindingStatus

/** Shows the Home “Add device” card only while the account has no bound device. */
object HomeAddDeviceCardRule {
    /**
     * Any status other than UNBOUND hides the card.
     */
    fun shouldShow(status: AccountDeviceBindingStatus): Boolean = status == AccountDeviceBindingStatus.UNBOUND
}
