/*
 * Groups one device's GATT service UUID with its audio-notify, write and command-notify
 * characteristic UUIDs.
 */
package com.ralsanix.ai.box.sdk

import java.util.UUID

data class GattProfile(
    val service: UUID,
    val audioNotify: UUID,
    val write: UUID,
    val commandNotify: UUID
)
