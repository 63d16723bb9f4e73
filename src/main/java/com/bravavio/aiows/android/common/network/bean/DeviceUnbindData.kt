package com.bravavio.aiows.android.common.network.bean

/**
 * Unbind device data
 */
data class DeviceUnbindData(
    val unbound: Boolean, // true-unbind success false-unbind fail
    val already_unbound: Boolean? = null // Whether the device was already unbound
)
