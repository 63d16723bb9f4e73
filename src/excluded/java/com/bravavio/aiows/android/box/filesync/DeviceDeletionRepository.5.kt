package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceDeletionRepository internal constructor(
    private val account: () -> DeviceDeletionAccount?,
    private val now: () -> Long
) {
    /**
     * Serializes each load-filter-save pass so concurrent calls cannot overwrite each other's
     * rows.
     */
    private val mutex = Mutex()

    // Retires every file-occupying task of the given device. Tasks that may already have been
    // sent move to RECONCILING, the others are CANCELLED; all are blocked on identity and get a
    // new cancel generation.
    suspend fun invalidateDevice(
        type: DeviceType,
        mac: String,
        expectedAccount: DeviceDeletionAccount
    ): DeviceDeletionChange = mutex.withLock {
        // The account is re-read under the lock, so a closed or switched account rejects the call
        // rather than writing rows under the wrong account.
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        if (current != expectedAccount) return@withLock DeviceDeletionChange.Rejected("account_changed")
        val all = load()
        val changed = all.filter {
            it.phase.occupiesFile &&
                it.target.deviceType == type &&
                it.target.deviceMac.equals(mac, ignoreCase = true)
        }.map {
            it.copy(
                phase = if (it.phase.mayHaveSent) {
                    DeviceDeletionPhase.RECONCILING
                } else {
                    DeviceDeletionPhase.CANCELLED
                },
                block = DeviceDeletionBlock.IDENTITY,
                cancelGeneration = it.cancelGeneration + 1,
                updatedAt = now()
            )
        }
        save(current, all, changed)
    }

    // Repoints the tasks pinned to pinnedId at originalId. Refused while any of those tasks still
    // occupies a file or has not been deleted yet, since the proof copy is still needed then.
    suspend fun replaceRedundantProof(
        pinnedId: String,
        originalId: String,
        expectedAccount: DeviceDeletionAccount
    ): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        if (current != expectedAccount) return@withLock DeviceDeletionChange.Rejected("account_changed")
        val all = load()
        val rows = all.filter { it.proofId == pinnedId }
        // With no rows for pinnedId nothing blocks here, and an empty change list is saved.
        if (rows.any { it.phase.occupiesFile || it.phase == DeviceDeletionPhase.NOT_DELETED }) {
            return@withLock DeviceDeletionChange.Rejected("copy_still_needed")
        }
        save(current, all, rows.map { it.copy(proofId = originalId) })
    }
}
