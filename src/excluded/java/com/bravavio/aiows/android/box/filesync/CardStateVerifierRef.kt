/*
 * Adapts the coordinator's card-state check into a suspend function value that forwards each
 * scoped key to verifyCardState.
 */
package com.bravavio.aiows.android.box.filesync

private class CardStateVerifierRef(
    private val coordinator: DeviceDeletionCoordinator
) : suspend (String) -> DeviceDeletionBlock? {
    override suspend fun invoke(scopedKey: String): DeviceDeletionBlock? = coordinator.verifyCardState(scopedKey)
}
