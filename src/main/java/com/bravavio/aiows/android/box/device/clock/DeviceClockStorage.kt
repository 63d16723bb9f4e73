/*
 * Lists an owner's pending clock contexts and marks one reported.
 */
package com.bravavio.aiows.android.box.device.clock

interface DeviceClockStorage {
    fun pending(owner: String): List<DeviceClockContext>
    fun markReported(context: DeviceClockContext, isCurrent: () -> Boolean): Boolean
}
