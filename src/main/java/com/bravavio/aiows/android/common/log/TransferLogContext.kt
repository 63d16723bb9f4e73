/*
 * Correlation and account data attached to transfer log lines; every field may be null.
 */
package com.bravavio.aiows.android.common.log

data class TransferLogContext(
    val taskId: String?,
    val attemptId: Int?,
    val fileToken: String?,
    val sourceDeviceType: Int? = null,
    val accountEpoch: Long? = null,
)
