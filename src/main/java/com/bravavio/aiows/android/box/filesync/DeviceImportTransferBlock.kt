package com.bravavio.aiows.android.box.filesync

/**
 * Pairs the start failure kind with the message describing why the transfer was blocked.
 */
internal data class DeviceImportTransferBlock(
    val failure: AutomaticImportStartFailure,
    val message: String
)
