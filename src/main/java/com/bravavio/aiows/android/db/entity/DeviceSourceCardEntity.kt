package com.bravavio.aiows.android.db.entity

/** 设备来源卡 */
data class DeviceSourceCardEntity(
    val ownerFingerprint: String,
    val cardId: String,
    val deviceType: Int,
    val deviceFileKey: String,
)
