/*
 * Checks cellular upload setup in two steps, throwing ProCellularFailure with a specific issue at
 * the first failed check. version() checks a JSON status against the expected device and returns
 * its config version. verify() then checks BLE readback frames against that version and the URL
 * issued earlier.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject
import com.bravavio.aiows.android.box.device.cellular.CellularBleProtocol

internal object ProCellularReadiness {
    fun version(data: JsonObject, deviceId: Int): Int {
        if (ProLiveWire.integer(data, "device_id") != deviceId.toLong()) {
            throw ProCellularFailure(ProCellularIssue.BINDING)
        }
        // A missing service_available counts as available, but upload_enabled must be present and
        // true.
        val ready = data["upload_enabled"]?.asBoolean == true &&
            (data["service_available"]?.asBoolean ?: true) &&
            ProLiveWire.string(data, "sync_state") == "on" &&
            ProLiveWire.string(data, "credential_state") in setOf("pending", "active")
        if (!ready) throw ProCellularFailure(ProCellularIssue.DISABLED)
        val version = ProLiveWire.integer(data, "config_version")
        // Must fit a positive Int; for example 0 or 2147483648 fails.
        if (version !in 1L..0x7fff_ffffL) {
            throw ProCellularFailure(ProCellularIssue.VERSION)
        }
        return version.toInt()
    }

    fun verify(frames: List<String>, version: Int, issuedUrl: String?) {
        val expected = issuedUrl ?: throw ProCellularFailure(ProCellularIssue.NO_RECEIPT)
        // Unparseable frames are dropped here, and the size check below then rejects the whole
        // readback.
        val parsed = frames.mapNotNull(CellularBleProtocol::parseCpr)
        val state = parsed.filterIsInstance<CellularBleProtocol.CprFrame.State>()
            .singleOrNull()
        val end = parsed.filterIsInstance<CellularBleProtocol.CprFrame.End>().singleOrNull()
        // Needs exactly one State frame first and one End frame last, with a URL length from 1 to
        // 192.
        if (
            state == null ||
            end == null ||
            parsed.size != frames.size ||
            parsed.first() !== state ||
            parsed.last() !== end ||
            state.urlLength !in 1..192 ||
            !state.uploadEnabled ||
            !state.tokenPresent ||
            state.status != "APPLIED"
        ) throw ProCellularFailure(ProCellularIssue.READBACK)
        if (state.configVersion != version || end.configVersion != version) {
            throw ProCellularFailure(ProCellularIssue.VERSION)
        }
        // URL frames are joined to the announced length; a null result counts as bad readback.
        val actual = CellularBleProtocol.assembleUrl(
            parsed.filterIsInstance<CellularBleProtocol.CprFrame.Url>(),
            state.urlLength,
        ) ?: throw ProCellularFailure(ProCellularIssue.READBACK)
        if (actual != expected) throw ProCellularFailure(ProCellularIssue.ADDRESS)
    }
}
