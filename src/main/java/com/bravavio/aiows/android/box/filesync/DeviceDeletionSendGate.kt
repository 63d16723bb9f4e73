/*
 * Pairs the scope a send runs under with an optional block.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceDeletionSendGate(
    val scope: DeviceDeletionSendScope?,
    val block: DeviceDeletionBlock?,
)
