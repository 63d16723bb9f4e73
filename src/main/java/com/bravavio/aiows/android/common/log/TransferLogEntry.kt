/*
 * One formatted transfer log line paired with its severity level.
 */
package com.bravavio.aiows.android.common.log

data class TransferLogEntry(
    val level: TransferLogLevel,
    val message: String,
)
