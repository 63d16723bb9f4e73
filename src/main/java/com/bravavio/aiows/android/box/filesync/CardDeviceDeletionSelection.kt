/*
 * Pairs a deletion account with the deletion intents chosen for a card device.
 */
package com.bravavio.aiows.android.box.filesync

data class CardDeviceDeletionSelection(
    val account: DeviceDeletionAccount,
    val intents: List<DeviceDeletionIntent>
)
