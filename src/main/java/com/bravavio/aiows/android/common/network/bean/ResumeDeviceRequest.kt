/*
 * Request body naming by integer id the device to resume.
 */
package com.bravavio.aiows.android.common.network.bean

data class ResumeDeviceRequest(
    val device_id: Int
)
