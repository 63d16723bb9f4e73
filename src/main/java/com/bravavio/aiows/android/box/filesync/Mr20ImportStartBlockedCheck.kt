/*
 * Reports whether the coordinator currently blocks starting an MR20 import.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20ImportStartBlockedCheck(private val coordinator: FileSyncCoordinator) {
    fun invoke(): Boolean = coordinator.mr20ImportStartBlocked()
}
