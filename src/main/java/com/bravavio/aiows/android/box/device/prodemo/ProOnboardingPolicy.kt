/*
 * Reads server JSON for device onboarding: whether uploads may be switched on by default, and the
 * agent server profile.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.google.gson.JsonObject

internal object ProOnboardingPolicy {
    /**
     * Throws if device_id differs from deviceId. The result is true only when both fields are JSON
     * booleans set to false, so missing or string values give false.
     */
    fun mayEnableByDefault(data: JsonObject, deviceId: Int): Boolean {
        check(ProLiveWire.integer(data, "device_id") == deviceId.toLong())
        val initialized = data["settings_initialized"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
        val upload = data["upload_enabled"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
        return initialized?.isBoolean == true && !initialized.asBoolean &&
            upload?.isBoolean == true && !upload.asBoolean
    }

    /**
     * A missing or JSON-null agent gives null, while a non-object agent or a port outside 1..65535
     * throws. The host is lowercased, and a missing host becomes empty.
     */
    fun agent(data: JsonObject): ProServerProfilesControl.Profile? {
        val raw = data["agent"] ?: return null
        if (raw.isJsonNull) return null
        check(raw.isJsonObject) { "语音服务配置格式不正确" }
        val agent = raw.asJsonObject
        val host = ProLiveWire.string(agent, "host").orEmpty().lowercase()
        val port = ProLiveWire.integer(agent, "port")
        check(port in 1..65535) { "语音服务端口无效" }
        return ProServerProfilesControl.Profile("agent", "-", host, port.toInt())
    }
}
