/*
 * Sends a set-VAD-timeout frame and accepts either a VadTimeout reply or VadTimeoutError, even
 * across phases.
 */
package com.bravavio.aiows.android.box.device

/**
 * Returns the seconds from a VadTimeout reply, and null for VadTimeoutError or any other result
 * from request.
 */
internal suspend fun setVadTimeoutStep(
    protocol: Mr20DeviceProtocol,
    identityGuard: () -> Boolean,
    manager: BleDeviceManager,
    session: DeviceSession,
    ownsImportStart: Boolean,
    timeoutSeconds: Int
): Int? = (
    request(
        identityGuard,
        manager,
        session,
        ownsImportStart,
        protocol.buildSetVadTimeout(timeoutSeconds),
        allowCrossPhase = true,
        accept = { message ->
            message is Mr20Message.VadTimeout ||
                message == Mr20Message.VadTimeoutError
        }
    ) as? Mr20Message.VadTimeout
    )?.seconds
