/*
 * Maps an OTA release's reported device type, component, profile and length width to an OtaTarget,
 * and checks whether a firmware size suits a target. resolveRelease branches on the requested
 * device type and checks that the response metadata agrees with the request. For heraclip it
 * passes the profile and width on to resolve, which enforces the width range and supplies
 * per-component defaults. acceptsSize applies fixed size bounds for mr20 and heracardpro and
 * defers to OtaFraming's length check for every other device.
 */
package com.bravavio.aiows.android.box.ota

object OtaTargets {
    const val DEVICE_HERACLIP = "heraclip"
    const val DEVICE_MR20 = "mr20"
    const val DEVICE_HERACARDPRO = "heracardpro"
    const val COMPONENT_WIFI = "wifi"
    const val COMPONENT_MCU = "mcu"
    const val PROFILE_WIFI_BLE_V1 = "wifi_ble_ota_v1"
    const val PROFILE_MCU_BLE_V1 = "mcu_ble_ota_v1"
    const val PROFILE_MR20_MCU = "mr20_mcu_ble_seq_v1"
    const val PROFILE_MR20_WIFI = "mr20_wifi_ble_seq_v1"
    const val PROFILE_CARD_PRO_ACTIONS = "card_pro_actions_ble_v1"

    private val LEN_WIDTH_RANGE = 1..9

    /**
     * Size bounds depend on the device. For mr20 the size must be in 1..4194304 and a
     * Mr20OtaSequence must also build without throwing. For heracardpro the size must be 1025
     * through 2097152, because until excludes 2097153.
     */
    fun acceptsSize(target: OtaTarget, size: Int): Boolean = if (target.deviceType == DEVICE_MR20) {
        size in 1..4194304 &&
            runCatching { Mr20OtaSequence(size, 247) }.isSuccess
    } else if (target.deviceType == DEVICE_HERACARDPRO) {
        size in 1025 until 2097153
    } else {
        !OtaFraming.lenOutOfRange(size, target.lenWidth)
    }

    /**
     * Returns null whenever the response disagrees with the request or carries fields that the
     * device type does not use. mr20 and heracardpro demand an exact responseDeviceType and a null
     * lenWidth, while heraclip also accepts a null responseDeviceType.
     */
    fun resolveRelease(
        requestedComponent: String,
        responseComponent: String?,
        otaProfile: String?,
        lenWidth: Int?,
        deviceType: String = DEVICE_HERACLIP,
        responseDeviceType: String? = null,
    ): OtaTarget? = when (deviceType) {
        DEVICE_HERACARDPRO -> if (
            responseDeviceType == deviceType &&
            requestedComponent == COMPONENT_MCU &&
            responseComponent == COMPONENT_MCU &&
            otaProfile == PROFILE_CARD_PRO_ACTIONS &&
            lenWidth == null
        ) {
            CardProActionsTarget()
        } else {
            null
        }
        DEVICE_MR20 -> if (
            responseDeviceType == deviceType &&
            responseComponent == requestedComponent &&
            lenWidth == null
        ) {
            if (requestedComponent == COMPONENT_MCU && otaProfile == PROFILE_MR20_MCU) {
                Mr20OtaTarget(McuOtaTarget())
            } else if (requestedComponent == COMPONENT_WIFI && otaProfile == PROFILE_MR20_WIFI) {
                Mr20OtaTarget(WifiOtaTarget())
            } else {
                null
            }
        } else {
            null
        }
        DEVICE_HERACLIP -> {
            if (responseDeviceType != null && responseDeviceType != DEVICE_HERACLIP) {
                null
            } else if (
                requestedComponent == COMPONENT_WIFI &&
                responseComponent == null &&
                otaProfile == null &&
                lenWidth == null
            ) {
                // No OTA metadata at all: fall back to the default Wi-Fi target.
                WifiOtaTarget()
            } else if (responseComponent == requestedComponent && !otaProfile.isNullOrBlank()) {
                resolve(requestedComponent, otaProfile, lenWidth)
            } else {
                null
            }
        }
        else -> null
    }

    /**
     * The width check runs first, so an out-of-range lenWidth rejects every profile. A null width
     * takes the per-component default: for example, (mcu, mcu_ble_ota_v1, null) gives
     * McuOtaTarget(7), while the same call with width 10 gives null.
     */
    fun resolve(component: String, otaProfile: String?, lenWidth: Int?): OtaTarget? = when {
        lenWidth != null && lenWidth !in LEN_WIDTH_RANGE -> null
        component == COMPONENT_WIFI && otaProfile == PROFILE_WIFI_BLE_V1 -> WifiOtaTarget(lenWidth ?: 6)
        component == COMPONENT_MCU && otaProfile == PROFILE_MCU_BLE_V1 -> McuOtaTarget(lenWidth ?: 7)
        component == COMPONENT_WIFI && otaProfile.isNullOrBlank() -> WifiOtaTarget()
        else -> null
    }
}
