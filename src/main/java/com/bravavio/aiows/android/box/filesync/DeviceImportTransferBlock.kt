/*
 * Pairs an automatic-import start failure with a message text.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceImportTransferBlock(
    val failure: AutomaticImportStartFailure,
    val message: String
)
