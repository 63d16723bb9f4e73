/*
 * Runs the two cleanup exchanges one after another, each with its own command and expected
 * acknowledgement, and stores on the source whether both succeeded.
 */
package com.bravavio.aiows.android.box.filesync

/** Runs both cleanup exchanges in order; exit is confirmed only if both succeed. */
internal suspend fun closeHotspot(
    source: Mr20LiveBleSource,
    control: Mr20WifiControl,
    controlTimeoutMs: Long,
    ownerCurrent: () -> Boolean,
    pollMs: Long,
) {
    // Because of the && operator, the second exchange is only attempted if the first returns true;
    // a first failure leaves preparationExitConfirmed false.
    source.preparationExitConfirmed = prepareMr20WifiWhileBleReceivesCleanupReply(
        source = source,
        control = control,
        controlTimeoutMs = controlTimeoutMs,
        ownerCurrent = ownerCurrent,
        pollMs = pollMs,
        hotspotCommand = "YJJ_BLE&WIFIC",
        ackCommand = "YJJ_DEV&WIFIC",
    ) && prepareMr20WifiWhileBleReceivesCleanupReply(
        source = source,
        control = control,
        controlTimeoutMs = controlTimeoutMs,
        ownerCurrent = ownerCurrent,
        pollMs = pollMs,
        hotspotCommand = "YJJ_BLE&WIFIS",
        ackCommand = "YJJ_DEV&WIFIS&0",
    )
}
