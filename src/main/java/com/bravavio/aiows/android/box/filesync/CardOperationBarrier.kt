/*
 * Checks that the account is still current and records the card sources. It then asks the
 * repository for a barrier over those cards and reports whether the change was Applied.
 */
package com.bravavio.aiows.android.box.filesync

internal class CardOperationBarrier(
    private val account: DeviceDeletionAccount?,
    private val coordinator: DeviceDeletionCoordinator,
    private val cardIds: List<String>,
    private val purge: Boolean,
) {
    suspend operator fun invoke(): Boolean {
        val owner = account ?: return false
        // A null or no-longer-current account yields false before anything is written.
        if (coordinator.currentAccount() != owner) return false
        coordinator.rememberCardSources(cardIds, owner)
        // These are the (deviceType, deviceFileKey) pairs read back for the owner's cards, passed
        // as the authoritative set.
        val authoritative = coordinator.database.deviceDeletionDao()
            .cardSources(owner.ownerFingerprint, cardIds)
            .map { it.deviceType to it.deviceFileKey }
            .toSet()
        val change = coordinator.repository.barrierForCards(cardIds, owner, purge, authoritative)
        return change is DeviceDeletionChange.Applied
    }
}
