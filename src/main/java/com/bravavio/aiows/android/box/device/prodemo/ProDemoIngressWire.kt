/*
 * Checks JSON objects from the demo service against this card's identity and turns them into typed
 * values. config validates the profile, security, retention, device id, MAC, region, window length
 * and expiry before reading the whole and live endpoints. armBody builds the request that arms a
 * capture, and window checks that the reply repeats the same mode and identity. Each failed check
 * throws IllegalStateException, so callers get either a fully checked value or an exception.
 * canArm gates armBody, and config and window share recordingDurationUnlimited.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject
import java.time.Instant
import java.util.Locale

internal object ProDemoIngressWire {
    /**
     * Every field is checked before anything is built; now can be fixed by callers so the expiry
     * check is repeatable.
     */
    fun config(data: JsonObject, deviceId: Int, mac: String, now: Instant = Instant.now()): ProDemoIngressConfig {
        check(ProLiveWire.string(data, "profile_id") == "card-pro-152-demo")
        check(ProLiveWire.string(data, "security") == "plaintext_controlled_demo")
        check(ProLiveWire.string(data, "delete_policy") == "retain")
        check(ProLiveWire.integer(data, "device_id") == deviceId.toLong())
        val advertised = ProLiveWire.string(data, "device_mac").orEmpty().configNormalized()
        // Both MACs are compared after normalising, so "AA:BB:CC:DD:EE:FF" from the service
        // matches a local "aabbccddeeff"; an absent device_mac becomes empty and fails the
        // 12-hex-digit test.
        check(advertised.matches(Regex("[0-9a-f]{12}")) && advertised == mac.configNormalized())
        check(!ProLiveWire.string(data, "region").isNullOrBlank())
        // The window length must lie between 1 and 900 seconds inclusive.
        check(ProLiveWire.integer(data, "max_window_seconds") in 1L..900L)
        // The key must be present: an explicit JSON null means no expiry, while a missing key
        // fails here.
        check(data.has("profile_expires_at"))
        val expiresAt = if (data.get("profile_expires_at").isJsonNull) {
            null
        } else {
            Instant.parse(ProLiveWire.string(data, "profile_expires_at"))
        }
        // The expiry must be strictly later than now, so an instant equal to now is rejected.
        check(expiresAt == null || expiresAt.isAfter(now)) { "演示服务授权已过期" }
        return ProDemoIngressConfig(
            configEndpoint(data, ProDemoProtocol.Mode.WHOLE),
            configEndpoint(data, ProDemoProtocol.Mode.LIVE),
            expiresAt,
            recordingDurationUnlimited(data),
        )
    }

    /**
     * An absent field reads as false, but a present non-boolean value throws; pureListenSupported
     * instead treats any non-boolean as false.
     */
    fun recordingDurationUnlimited(data: JsonObject): Boolean {
        val value = data.get("recording_duration_unlimited") ?: return false
        check(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean)
        return value.asBoolean
    }

    fun pureListenSupported(data: JsonObject): Boolean {
        val value = data.get("pure_listen_supported") ?: return false
        return value.isJsonPrimitive && value.asJsonPrimitive.isBoolean && value.asBoolean
    }

    /**
     * Example: "AA-BB:CC" becomes "aabbcc".
     */
    private fun String.configNormalized(): String =
        replace(":", "").replace("-", "").lowercase(Locale.ROOT)

    private fun configEndpoint(
        data: JsonObject,
        mode: ProDemoProtocol.Mode,
    ): ProDemoProtocol.Frame.Endpoint {
        val value = data.getAsJsonObject(mode.wire)
        val host = ProLiveWire.string(value, "host").orEmpty()
        val port = ProLiveWire.integer(value, "port")
        // Host is 1 to 63 letters, digits, dots or hyphens and port is 1 to 65535; the host is
        // lowercased before use.
        check(host.matches(Regex("[A-Za-z0-9.-]{1,63}")) && port in 1L..65_535L)
        return ProDemoProtocol.Frame.Endpoint(mode, host.lowercase(Locale.ROOT), port.toInt())
    }

    /**
     * Live needs a 32-character lowercase hex live id, whole needs a non-blank file name, and any
     * other mode cannot be armed.
     */
    fun canArm(mode: String, identity: ProCaptureIdentity): Boolean = when (mode) {
        "live" -> identity.liveWireId?.matches(Regex("[0-9a-f]{32}")) == true
        "whole" -> !identity.fileName.isNullOrBlank()
        else -> false
    }

    fun armBody(
        mode: String,
        identity: ProCaptureIdentity,
        purpose: String = "transcribe",
        deviceMeetingId: String? = null,
    ): JsonObject {
        // Listen is allowed only for live, so ("whole", "listen") fails.
        check(purpose in setOf("listen", "transcribe") && (mode == "live" || purpose == "transcribe"))
        // A device meeting id is accepted only for a live transcribe arm.
        check(deviceMeetingId == null || mode == "live" && purpose == "transcribe")
        // The result is discarded; this call matters only through any exception it throws.
        deviceMeetingId?.let(ProLiveWire::uuid)
        check(canArm(mode, identity)) { "本次录音身份尚未确认" }
        val out = JsonObject()
        out.addProperty("mode", mode)
        deviceMeetingId?.let { out.addProperty("device_meeting_id", it) }
        if (mode == "live") {
            out.addProperty("live_wire_id", identity.liveWireId)
            out.addProperty("purpose", purpose)
        }
        // file_name is sent for either mode whenever the identity has one.
        identity.fileName?.let { out.addProperty("file_name", it) }
        return out
    }

    fun window(
        data: JsonObject,
        mode: String,
        identity: ProCaptureIdentity,
        purpose: String = "transcribe",
    ): ProDemoWindow {
        // Only a live listen window must repeat the purpose; transcribe replies are not checked
        // for it.
        if (mode == "live" && purpose == "listen") {
            check(ProLiveWire.string(data, "purpose") == "listen")
        }
        check(ProLiveWire.string(data, "mode") == mode && ProLiveWire.string(data, "delete_policy") == "retain")
        if (mode == "live") check(ProLiveWire.string(data, "live_wire_id") == identity.liveWireId)
        identity.fileName?.let { check(ProLiveWire.string(data, "file_name") == it) { "云端录音身份不一致" } }
        val state = ProLiveWire.string(data, "state").orEmpty()
        // Any state outside these five values is rejected.
        check(
            state in setOf(
                "awaiting_manifest",
                "awaiting_file_confirmation",
                "armed",
                "expired",
                "revoked",
            )
        )
        val fileConfirmed = data.get("file_confirmed")
        // file_confirmed must be present and boolean.
        check(fileConfirmed?.isJsonPrimitive == true && fileConfirmed.asJsonPrimitive.isBoolean)
        val unlimited = recordingDurationUnlimited(data)
        // Unlimited recording duration is accepted only for live windows.
        check(mode == "live" || !unlimited)
        return ProDemoWindow(
            id = ProLiveWire.uuid(ProLiveWire.string(data, "arm_id")),
            state = state,
            fileConfirmed = fileConfirmed.asBoolean,
            sessionId = ProLiveWire.string(data, "live_session_id")?.let(ProLiveWire::uuid),
            expiresAt = Instant.parse(ProLiveWire.string(data, "expires_at")),
            recordingDurationUnlimited = unlimited,
        )
    }
}
