package com.bravavio.aiows.android.box.device.prodemo

/** The owner, device and live session that transcript and audio leases belong to. */
data class ProLiveScope(
    val owner: String,
    val deviceId: Int,
    val sessionId: String,
)
