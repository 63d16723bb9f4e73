/*
 * Per-owner string storage; a null read means nothing is stored.
 */
package com.bravavio.aiows.android.box.device.clock

interface DeviceClockPersistence {
    fun read(owner: String): String?
    fun write(owner: String, value: String): Boolean
}
