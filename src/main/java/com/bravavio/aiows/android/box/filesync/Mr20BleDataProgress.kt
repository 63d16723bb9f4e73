/*
 * Byte counters for one file in an MR20 BLE import.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20BleDataProgress(
    val identity: ImportTaskIdentity,
    val fileKey: String,
    val declaredBytes: Long,
    val receivedBytes: Long,
    val freshWrittenBytes: Long,
) {
    /**
     * True for example with 5 MiB declared, 1 MiB received and 64 KiB fresh: fresh ≥ 16 KiB and 4
     * MiB remain, above the 1 MiB minimum.
     */
    fun isWorthBoosting(): Boolean =
        freshWrittenBytes >= 16 * 1024L &&
            receivedBytes >= freshWrittenBytes &&
            receivedBytes <= declaredBytes &&
            declaredBytes - receivedBytes >= 1024L * 1024L
}
