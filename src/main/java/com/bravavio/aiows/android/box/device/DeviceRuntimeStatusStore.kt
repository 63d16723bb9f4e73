package com.bravavio.aiows.android.box.device

/**
 * Holds the runtime status of a single device session. Every update must carry the identity of the
 * current snapshot, so replies from an earlier session or transport epoch are dropped instead of
 * overwriting fresh state.
 */
internal class DeviceRuntimeStatusStore {
    var snapshot: DeviceRuntimeStatus = DeviceRuntimeStatus()
        private set

    /**
     * Each pending slot records which session asked. At most one request per kind is outstanding,
     * and a reply is accepted only if its identity matches both this slot and the snapshot.
     */
    private var pendingBattery: DeviceSessionIdentity? = null
    private var pendingSpace: DeviceSessionIdentity? = null
    private var pendingTime: DeviceSessionIdentity? = null
    private var pendingUsb: Pair<DeviceSessionIdentity, DeviceUsbRequestKind>? = null
    private val pendingFirmware = mutableMapOf<DeviceFirmwareComponent, DeviceSessionIdentity>()

    fun beginSession(identity: DeviceSessionIdentity): DeviceRuntimeStatus {
        // Calling again with the same identity keeps the snapshot and any pending requests. Only a
        // new identity resets both.
        if (snapshot.identity != identity) {
            snapshot = DeviceRuntimeStatus(identity = identity)
            clearPending()
        }
        return snapshot
    }

    fun clearSession(): DeviceRuntimeStatus {
        snapshot = DeviceRuntimeStatus()
        clearPending()
        return snapshot
    }

    fun markBatteryRequest(identity: DeviceSessionIdentity): Boolean {
        // A request already in flight blocks a second one, even one from another identity, until
        // it is accepted, cancelled or the session changes.
        if (pendingBattery != null) return false
        return markIfCurrent(identity) { pendingBattery = identity }
    }

    fun cancelBatteryRequest(identity: DeviceSessionIdentity) {
        // The identity check stops a late cancel from an old session from clearing a request made
        // by the current one.
        if (pendingBattery == identity) pendingBattery = null
    }

    fun acceptBattery(identity: DeviceSessionIdentity, percent: Int): DeviceRuntimeStatus? {
        // Out-of-range readings such as -1 or 101 are rejected and leave the request pending.
        if (percent !in 0..100 || pendingBattery != identity || snapshot.identity != identity) return null
        pendingBattery = null
        snapshot = snapshot.copy(liveBatteryPercent = percent)
        return snapshot
    }

    fun markSpaceRequest(identity: DeviceSessionIdentity): Boolean {
        if (pendingSpace != null) return false
        return markIfCurrent(identity) { pendingSpace = identity }
    }

    fun cancelSpaceRequest(identity: DeviceSessionIdentity) {
        if (pendingSpace == identity) pendingSpace = null
    }

    fun acceptSpace(identity: DeviceSessionIdentity, space: DeviceStorageStatus): DeviceRuntimeStatus? {
        if (pendingSpace != identity || snapshot.identity != identity) return null
        pendingSpace = null
        snapshot = snapshot.copy(storage = space)
        return snapshot
    }

    fun markTimeRequest(identity: DeviceSessionIdentity): Boolean {
        if (pendingTime != null) return false
        return markIfCurrent(identity) {
            pendingTime = identity
            // The acknowledgement flag is reset when the request is marked, so a true value only
            // ever reflects an ack for the latest time request.
            snapshot = snapshot.copy(timeSyncConfirmed = false)
        }
    }

    fun cancelTimeRequest(identity: DeviceSessionIdentity) {
        if (pendingTime == identity) pendingTime = null
    }

    fun hasPendingTimeAck(identity: DeviceSessionIdentity): Boolean =
        pendingTime == identity && snapshot.identity == identity

    fun acceptTimeAck(identity: DeviceSessionIdentity): DeviceRuntimeStatus? {
        if (!hasPendingTimeAck(identity)) return null
        pendingTime = null
        snapshot = snapshot.copy(timeSyncConfirmed = true)
        return snapshot
    }

    fun invalidateFirmwareVersions(identity: DeviceSessionIdentity): DeviceRuntimeStatus? {
        if (snapshot.identity != identity) return null
        // Firmware requests that are still pending are dropped as well, so a reply that is already
        // on its way cannot refill the versions that were just cleared.
        pendingFirmware.clear()
        snapshot = snapshot.copy(firmwareVersion = null, wifiFirmwareVersion = null)
        return snapshot
    }

    fun markFirmwareRequest(identity: DeviceSessionIdentity, component: DeviceFirmwareComponent): Boolean {
        if (pendingFirmware.containsKey(component) || snapshot.identity != identity) return false
        pendingFirmware[component] = identity
        return true
    }

    fun cancelFirmwareRequest(identity: DeviceSessionIdentity, component: DeviceFirmwareComponent) {
        if (pendingFirmware[component] == identity) pendingFirmware.remove(component)
    }

    fun acceptFirmware(
        identity: DeviceSessionIdentity,
        component: DeviceFirmwareComponent,
        version: String
    ): DeviceRuntimeStatus? {
        // A blank or whitespace-only version is rejected before the identity check and leaves the
        // request pending. A version such as " 1.2 " is stored as "1.2".
        val value = version.trim().ifEmpty { return null }
        if (pendingFirmware[component] != identity || snapshot.identity != identity) return null
        pendingFirmware.remove(component)
        snapshot = when (component) {
            DeviceFirmwareComponent.MCU -> snapshot.copy(firmwareVersion = value)
            DeviceFirmwareComponent.WIFI -> snapshot.copy(wifiFirmwareVersion = value)
        }
        return snapshot
    }

    fun markUsbRequest(identity: DeviceSessionIdentity, kind: DeviceUsbRequestKind): Boolean {
        if (pendingUsb != null) return false
        return markIfCurrent(identity) { pendingUsb = identity to kind }
    }

    fun cancelUsbRequest(identity: DeviceSessionIdentity) {
        if (pendingUsb?.first == identity) pendingUsb = null
    }

    fun acceptUsbState(identity: DeviceSessionIdentity, enabled: Boolean): DeviceUsbStateAcceptance? {
        val pending = pendingUsb ?: return null
        if (pending.first != identity || snapshot.identity != identity) return null
        pendingUsb = null
        snapshot = snapshot.copy(usbFileReadEnabled = enabled)
        // The cache is updated only for SET requests. A reply to any other request kind still
        // updates the snapshot but reports no cache change.
        return DeviceUsbStateAcceptance(snapshot, confirmsSet = pending.second == DeviceUsbRequestKind.SET)
    }

    fun invalidateRecordingMode(identity: DeviceSessionIdentity): DeviceRuntimeStatus? {
        if (snapshot.identity != identity) return null
        snapshot = snapshot.copy(recordingMode = null)
        return snapshot
    }

    /**
     * Unlike the request/accept pairs, recording mode needs no pending request. Any value for the
     * current identity is accepted.
     */
    fun acceptRecordingMode(identity: DeviceSessionIdentity, mode: Mr20DeviceRecordingMode): DeviceRuntimeStatus? {
        if (snapshot.identity != identity) return null
        snapshot = snapshot.copy(recordingMode = mode)
        return snapshot
    }

    fun acceptCardRecordingMode(session: DeviceSession, rawMode: String): DeviceRuntimeStatus? {
        // The identity is rebuilt from the session, so card readings are matched the same way as
        // the other updates.
        val identity = DeviceSessionIdentity.of(
            deviceType = session.ref.type,
            mac = session.ref.mac,
            sessionEpoch = session.transportEpoch
        )
        if (identity.deviceType != DeviceType.HERA_CLIP || snapshot.identity != identity) return null
        // Only the exact strings "CON" and "CALL" are recognised. Any other value, including
        // different case, is ignored.
        val mode = when (rawMode) {
            "CON" -> CardDeviceRecordingMode.ROOM
            "CALL" -> CardDeviceRecordingMode.CALL
            else -> return null
        }
        snapshot = snapshot.copy(cardRecordingMode = CardRecordingModeReading(session, mode))
        return snapshot
    }

    fun acceptCardFirmware(session: DeviceSession, rawVersion: String): DeviceRuntimeStatus? {
        val identity = DeviceSessionIdentity.of(
            deviceType = session.ref.type,
            mac = session.ref.mac,
            sessionEpoch = session.transportEpoch
        )
        val version = rawVersion.trim().takeIf { it.isNotEmpty() } ?: return null
        if (identity.deviceType != DeviceType.HERA_CLIP || snapshot.identity != identity) return null
        snapshot = snapshot.copy(cardModeFirmware = CardModeFirmwareReading(session, version))
        return snapshot
    }

    fun acceptCardBattery(session: DeviceSession, percent: Int): DeviceRuntimeStatus? {
        val identity = DeviceSessionIdentity.of(
            deviceType = session.ref.type,
            mac = session.ref.mac,
            sessionEpoch = session.transportEpoch
        )
        if (
            identity.deviceType != DeviceType.HERA_CLIP ||
            snapshot.identity != identity ||
            percent !in 0..100
        ) {
            return null
        }
        snapshot = snapshot.copy(liveBatteryPercent = percent)
        return snapshot
    }

    fun acceptVadTimeout(identity: DeviceSessionIdentity, seconds: Int): DeviceRuntimeStatus? {
        // Only 1 to 599 seconds is accepted, so 0 and 600 are both rejected.
        if (snapshot.identity != identity || seconds !in 1..599) return null
        snapshot = snapshot.copy(vadTimeoutSeconds = seconds)
        return snapshot
    }

    private inline fun markIfCurrent(identity: DeviceSessionIdentity, mark: () -> Unit): Boolean {
        if (snapshot.identity != identity) return false
        mark()
        return true
    }

    private fun clearPending() {
        pendingBattery = null
        pendingSpace = null
        pendingTime = null
        pendingFirmware.clear()
        pendingUsb = null
    }
}
