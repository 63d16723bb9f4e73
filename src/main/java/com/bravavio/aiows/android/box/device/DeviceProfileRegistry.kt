/*
 * Holds a fixed table of device profiles keyed by device type and sorts BLE advertisements into
 * one of them by name and advertised service UUIDs. profileFor reads the table directly.
 * classifyAdvertisement checks for MR20 first, then for a Hera clip, and otherwise builds a fresh
 * unknown profile. Bonded names are kept out of the Hera clip checks.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.BleConstants
import com.ralsanix.ai.box.sdk.protocol.HeraClipProtocolAdapter
import java.util.UUID

object DeviceProfileRegistry {
    /**
     * Matches only a whole name, in any case: Hera_ plus ten hex digits, or Hera_Bond_ plus eight,
     * so Hera_0123456789x fails.
     */
    private val brandedBondName = Regex(
        pattern = "(?:Hera_[0-9a-f]{10}|Hera_Bond_[0-9a-f]{8})",
        option = RegexOption.IGNORE_CASE,
    )
    /**
     * All-false capability set shared by the legacy and unknown profiles; the MR20 entry copies it
     * with every flag set to true.
     */
    private val noCapabilities = DeviceCapabilities(
        fileCatalog = false,
        bleFileTransfer = false,
        wifiFileTransfer = false,
        delete = false,
        autoSync = false,
        autoDeleteAfterSync = false,
        remoteRecording = false,
        pauseRecording = false,
        battery = false,
        storage = false,
        timeSync = false,
        firmwareUpdate = false,
        usbFileAccess = false,
        destructiveReset = false,
    )
    /**
     * There is no UNKNOWN key, so profileFor returns null for that type; the legacy entry is
     * reachable only through profileFor, because classifyAdvertisement never returns it.
     */
    private val profiles: Map<DeviceType, DeviceProfile> = mapOf(
        DeviceType.HERA_CLIP to DeviceProfile(
            id = DeviceProfileId.HERA_CLIP,
            type = DeviceType.HERA_CLIP,
            gatt = BleConstants.HERA_CLIP_GATT_PROFILE,
            protocol = HeraClipProtocolAdapter(),
            bindingStrategy = DeviceBindingStrategy.DEVICE_THEN_SERVER,
            deviceKeyVerificationEnabled = true,
            capabilities = DeviceCapabilities(
                fileCatalog = true,
                bleFileTransfer = true,
                wifiFileTransfer = true,
                delete = true,
                autoSync = true,
                autoDeleteAfterSync = true,
                remoteRecording = true,
                pauseRecording = true,
                battery = true,
                storage = true,
                timeSync = true,
                firmwareUpdate = true,
                usbFileAccess = true,
                destructiveReset = true,
            ),
            productionReady = true,
        ),
        DeviceType.LEGACY_EARPHONES to DeviceProfile(
            id = DeviceProfileId.LEGACY_EARPHONES_UNSUPPORTED,
            type = DeviceType.LEGACY_EARPHONES,
            gatt = null,
            protocol = null,
            bindingStrategy = DeviceBindingStrategy.DEVICE_THEN_SERVER,
            deviceKeyVerificationEnabled = false,
            capabilities = noCapabilities,
            productionReady = false,
        ),
        DeviceType.MR20 to DeviceProfile(
            id = DeviceProfileId.MR20_VENDOR_CANDIDATE,
            type = DeviceType.MR20,
            gatt = BleConstants.MR20_VENDOR_GATT_PROFILE,
            protocol = Mr20DeviceProtocol(),
            bindingStrategy = DeviceBindingStrategy.SERVER_THEN_DEVICE,
            deviceKeyVerificationEnabled = true,
            capabilities = noCapabilities.copy(
                fileCatalog = true,
                bleFileTransfer = true,
                wifiFileTransfer = true,
                delete = true,
                autoSync = true,
                autoDeleteAfterSync = true,
                remoteRecording = true,
                pauseRecording = true,
                battery = true,
                storage = true,
                timeSync = true,
                firmwareUpdate = true,
                usbFileAccess = true,
                destructiveReset = true,
            ),
            productionReady = true,
        ),
    )

    fun supportsBrandedBondName(name: String): Boolean = brandedBondName.matches(name)

    fun resolveAdvertisementName(broadcastName: String?, cachedName: String?): String? {
        // Prefers the trimmed broadcast name and falls back to the trimmed cached name when the
        // first is null or blank, e.g. "  " and " Hera " give "Hera"; both blank gives null.
        return broadcastName?.trim()?.takeIf { it.isNotEmpty() } ?: cachedName?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun profileFor(type: DeviceType): DeviceProfile? = profiles[type]

    fun classifyAdvertisement(name: String?, serviceUuids: Collection<UUID>): DeviceProfile {
        val deviceName = name?.trim().orEmpty()
        // Any Hera_Bond_ prefix counts as bonded even without the hex suffix, so Hera_Bond_x is
        // bonded although supportsBrandedBondName rejects it.
        val isBonded = supportsBrandedBondName(deviceName) ||
            deviceName.startsWith("Hera_Bond_", ignoreCase = true)
        // A branded bond name also counts as an MR20 name mark, so Hera_0123456789 advertising the
        // MR20 services resolves to MR20.
        val hasMr20ServiceMark =
            deviceName.startsWith(MR20_NAME_PREFIX, ignoreCase = true) || supportsBrandedBondName(deviceName)
        val hasMr20GattMark = serviceUuids.containsAll(
            BleConstants.MR20_OBSERVED_ADVERTISEMENT_SERVICES,
        )
        // Checked before the Hera clip rules, so a YLF name with the MR20 services stays MR20 even
        // if the Hera clip service is also advertised; the table holds this key, so requireNotNull
        // does not throw.
        if (hasMr20ServiceMark && hasMr20GattMark) {
            return requireNotNull(profileFor(DeviceType.MR20))
        }
        if (!isBonded && listOf("Hera", "Note", "PKT").any {
                deviceName.startsWith(it, ignoreCase = true)
            }
        ) {
            return requireNotNull(profileFor(DeviceType.HERA_CLIP))
        }
        // Bonded names never reach this check, so Hera_0123456789 without the MR20 services falls
        // through to the unknown profile; a null name can still match here.
        if (!isBonded && serviceUuids.contains(BleConstants.HERA_CLIP_GATT_PROFILE.service)) {
            return requireNotNull(profileFor(DeviceType.HERA_CLIP))
        }
        return DeviceProfile(
            id = DeviceProfileId.UNKNOWN,
            type = DeviceType.UNKNOWN,
            gatt = null,
            protocol = null,
            bindingStrategy = null,
            deviceKeyVerificationEnabled = false,
            capabilities = noCapabilities,
            productionReady = false,
        )
    }
    const val MR20_NAME_PREFIX = "YLF"
}
