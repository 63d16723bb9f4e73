/*
 * Normalizes raw battery and version readings and compares them with the last reported snapshot to
 * decide whether a report is due. It also builds the snapshot to keep afterwards.
 */
package com.bravavio.aiows.android.box

internal object DeviceTelemetryDecider {
    data class Snapshot(
        val battery: Int? = null,
        val firmwareVer: String? = null,
        val wifiVer: String? = null
    )

    data class Decision(
        val shouldReport: Boolean,
        val payload: Snapshot,
        val nextReported: Snapshot
    )

    /**
     * Out-of-range levels such as 101 or -1 become null and count as unknown.
     */
    fun normalizeBattery(raw: Int?): Int? = raw?.takeIf { it in 0..100 }

    fun normalizeVersion(raw: String?): String? = raw?.trim()?.ifEmpty { null }

    fun decide(
        rawBattery: Int?,
        rawFirmwareVer: String?,
        rawWifiVer: String?,
        lastReported: Snapshot?
    ): Decision {
        val payload = Snapshot(
            battery = normalizeBattery(rawBattery),
            firmwareVer = normalizeVersion(rawFirmwareVer),
            wifiVer = normalizeVersion(rawWifiVer)
        )
        // Battery triggers a report only when no battery was reported before, so a drop from 40 to
        // 35 alone does not. Versions trigger on any non-null difference.
        val batteryChanged = payload.battery != null && lastReported?.battery == null
        val firmwareChanged = payload.firmwareVer != null && payload.firmwareVer != lastReported?.firmwareVer
        val wifiChanged = payload.wifiVer != null && payload.wifiVer != lastReported?.wifiVer
        return Decision(
            shouldReport = batteryChanged || firmwareChanged || wifiChanged,
            payload = payload,
            nextReported = Snapshot(
                battery = payload.battery ?: lastReported?.battery,
                firmwareVer = payload.firmwareVer ?: lastReported?.firmwareVer,
                wifiVer = payload.wifiVer ?: lastReported?.wifiVer
            )
        )
    }
}
