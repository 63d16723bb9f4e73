/*
 * Collects import-exit cleanup facts and derives one verified flag from them.
 */
package com.bravavio.aiows.android.box.filesync

data class ImportExitCleanupFacts(
    val stopped: Boolean?,
    val localCleanupRan: Boolean,
    val wifiCloseAcknowledged: Boolean?,
    val hotspotOff: Boolean?,
    val scopeCurrent: Boolean
) {
    /**
     * Null stopped or hotspotOff passes; only explicit false fails.
     */
    val verified: Boolean
        get() = stopped != false && localCleanupRan && scopeCurrent && hotspotOff != false
}
