/*
 * Binds readMode's arguments so that invoking the object later, from a coroutine, reads the device
 * recording mode with no parameters.
 */
package com.bravavio.aiows.android.box.device

internal class ReadModeCall(
    private val protocol: Mr20DeviceProtocol,
    private val identityGuard: () -> Boolean,
    private val manager: BleDeviceManager,
    private val session: DeviceSession,
    private val ownsImportStart: Boolean
) {
    suspend operator fun invoke(): Mr20DeviceRecordingMode =
        readMode(protocol, identityGuard, manager, session, ownsImportStart)
}
