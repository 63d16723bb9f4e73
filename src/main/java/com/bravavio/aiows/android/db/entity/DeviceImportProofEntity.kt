package com.bravavio.aiows.android.db.entity

/** 设备导入证明 */
data class DeviceImportProofEntity(
    val proofId: String,
    val ownerFingerprint: String,
    val deviceType: Int,
    val deviceFileKey: String,
    val committedAtMillis: Long,
    val payload: String,
)
