package com.bravavio.aiows.android.box.device

/** Whether a locally held key may be claimed for the server bind of a device. */
internal object KeyClaimSemantics {
    /** A key can only be claimed for a device with a MAC; a blank key claims nothing. */
    fun permitsServerBind(localKey: String?, mac: String): Boolean = !localKey.isNullOrBlank() && mac.isNotBlank()
}
