/*
 * Holds fixed Bluetooth UUIDs for finding and talking to devices: two GATT profiles of four UUIDs
 * each, and a set of service UUIDs seen in MR20 advertisements.
 */
package com.ralsanix.ai.box.sdk

import java.util.UUID

object BleConstants {
    /**
     * Arguments follow GattProfile's order of service, audio notify, write and command notify, and
     * the four UUIDs differ only in the last byte of their first group.
     */
    val HERA_CLIP_GATT_PROFILE: GattProfile = GattProfile(
        UUID.fromString("001120a0-2233-4455-6677-889912345678"),
        UUID.fromString("001120a1-2233-4455-6677-889912345678"),
        UUID.fromString("001120a2-2233-4455-6677-889912345678"),
        UUID.fromString("001120a3-2233-4455-6677-889912345678")
    )

    /**
     * MR20 vendor service.
     */
    val MR20_VENDOR_GATT_PROFILE: GattProfile = GattProfile(
        UUID.fromString("001120a0-2233-4455-6677-88995a5b5c5d"),
        UUID.fromString("001120a1-2233-4455-6677-88995a5b5c5d"),
        UUID.fromString("001120a2-2233-4455-6677-88995a5b5c5d"),
        UUID.fromString("001120a3-2233-4455-6677-88995a5b5c5d")
    )

    /**
     * Service UUIDs observed in MR20 advertisements.
     */
    val MR20_OBSERVED_ADVERTISEMENT_SERVICES: Set<UUID> = setOf(
        UUID.fromString("00005536-0000-1000-8000-00805f9b34fb"),
        UUID.fromString("00002222-0000-1000-8000-00805f9b34fb")
    )
}
