/*
 * Pairs a ledger id with the import proof for one loss copy.
 */
package com.bravavio.aiows.android.box.filesync

internal data class ManualDeviceLossCopy(
    val ledgerId: Long,
    val proof: DeviceImportProof,
)
