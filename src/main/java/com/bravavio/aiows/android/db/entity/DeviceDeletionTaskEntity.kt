package com.bravavio.aiows.android.db.entity

/**
 * 设备删除任务记录。
 */
data class DeviceDeletionTaskEntity(
    val taskId: String,
    val ownerFingerprint: String,
    val deviceType: Int,
    val deviceFileKey: String,
    val activeSlot: Int?,
    val payload: String,
)
