/*
 * Keeps at most one telemetry observation as JSON under the single key "latest", with every method
 * synchronized on the instance. Reads return only records that pass validation, and clear compares
 * against the current record first.
 */
package com.bravavio.aiows.android.box

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.bravavio.aiows.android.box.device.DeviceType

internal class DeviceTelemetryObservationStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "device_telemetry_dirty_v1",
        Context.MODE_PRIVATE
    )
    private val gson = Gson()

    @Synchronized
    fun read(): DeviceTelemetryObservation? = runCatching {
        gson.fromJson(
            prefs.getString("latest", null),
            DeviceTelemetryObservation::class.java
        )?.takeIf {
            it.id.isNotBlank() &&
                it.bindingId > 0 &&
                it.mac.isNotBlank() &&
                it.type in setOf(DeviceType.HERA_CLIP, DeviceType.MR20) &&
                it.owner.generation >= 0 &&
                it.payload.normalized() == it.payload &&
                it.nextReported.normalized() == it.nextReported
        }
    }.getOrNull()

    private fun DeviceTelemetryDecider.Snapshot.normalized() = copy(
        battery = DeviceTelemetryDecider.normalizeBattery(battery),
        firmwareVer = DeviceTelemetryDecider.normalizeVersion(firmwareVer),
        wifiVer = DeviceTelemetryDecider.normalizeVersion(wifiVer)
    )

    @Synchronized
    fun write(value: DeviceTelemetryObservation): Boolean = runCatching {
        val json = gson.toJson(value)
        // commit writes synchronously, and success also requires the stored string to read back
        // equal to what was written.
        prefs.edit().putString("latest", json).commit() &&
            prefs.getString("latest", null) == json
    }.getOrDefault(false)

    @Synchronized
    fun clear(expected: DeviceTelemetryObservation): Boolean =
        read() == expected && prefs.edit().remove("latest").commit()
}
