/*
 * Payload of a resume-device reply, holding a single integer resume_device_id.
 */
package com.bravavio.aiows.android.common.network.bean

data class ResumeDeviceData(
    val resume_device_id: Int
)
