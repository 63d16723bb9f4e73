/*
 * Pairs a user id with a DeviceRef as one record.
 */
package com.bravavio.aiows.android.box.device

data class ActiveDevice(
    val userId: String,
    val ref: DeviceRef,
)
