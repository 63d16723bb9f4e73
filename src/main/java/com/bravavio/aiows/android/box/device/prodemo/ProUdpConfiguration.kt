/*
 * Configures a device's two UDP server endpoints, one WHOLE and one LIVE, over a ProDemoPort
 * request channel. apply validates and lowercases the targets and returns early when the device
 * already holds them. Otherwise it confirms the device is idle, stops upload and polls until it
 * reports paused. It then writes each endpoint and reads both back to verify.
 */
package com.bravavio.aiows.android.box.device.prodemo

import java.util.Locale

internal class ProUdpConfiguration(private val port: ProDemoPort) {
    /**
     * Retries a busy device for up to 8 attempts, pausing between them; the eighth busy failure is
     * rethrown, and any other exception propagates at once.
     */
    private suspend fun query(command: String, terminal: (String) -> Boolean): List<String> {
        repeat(8) {
            try {
                return port.request(command, terminal)
            } catch (error: ProDemoQueryBusyException) {
                if (it == 7) throw error
                port.pause()
            }
        }
        error("设备状态查询未完成")
    }

    private suspend fun endpoints(): List<ProDemoProtocol.Frame.Endpoint> {
        // Exactly two rows covering both modes must come back, so a duplicate or missing mode
        // fails the check.
        val rows = query("APP&UDP&GET") { it == "MCU&UDP&END" }
            .mapNotNull(ProDemoProtocol::parse)
            .filterIsInstance<ProDemoProtocol.Frame.Endpoint>()
        check(rows.size == 2 && rows.map(ProDemoProtocol.Frame.Endpoint::mode).toSet() == setOf(ProDemoProtocol.Mode.WHOLE, ProDemoProtocol.Mode.LIVE)) { "UDP地址读回不完整" }
        return rows
    }

    /**
     * Each status reply must parse to exactly one frame of its type. Recording, or an armed or
     * busy live stream, throws; a pending, active or maintenance upload, or with requirePaused an
     * unpaused one, only returns false.
     */
    private suspend fun idle(requirePaused: Boolean): Boolean {
        val state = query("APP&STE") { it.startsWith("MCU&STE&") }
            .mapNotNull(ProDemoProtocol::parse)
            .filterIsInstance<ProDemoProtocol.Frame.Recording>()
            .singleOrNull()
        val live = query("APP&UPLOAD&LIVE") { it.startsWith("MCU&UPLOAD&LIVE&") }
            .mapNotNull(ProDemoProtocol::parse)
            .filterIsInstance<ProDemoProtocol.Frame.Live>()
            .singleOrNull()
        val upload = query("APP&UPLOAD&GET") { it == "MCU&UPLOAD&END" }
            .mapNotNull(ProDemoProtocol::parse)
            .filterIsInstance<ProDemoProtocol.Frame.Upload>()
            .singleOrNull()
        check(state != null && live != null && upload != null) { "设备空闲状态未确认" }
        check(state.state == 0 && !live.armed && !live.busy) { "请先结束设备采音，再配置演示服务" }
        return !(upload.pending || upload.active || upload.maintenance || requirePaused && !upload.paused)
    }

    suspend fun apply(whole: ProDemoProtocol.Frame.Endpoint, live: ProDemoProtocol.Frame.Endpoint): List<ProDemoProtocol.Frame.Endpoint> {
        check(whole.mode == ProDemoProtocol.Mode.WHOLE && live.mode == ProDemoProtocol.Mode.LIVE)
        val endpoints = listOf(whole, live).map {
            // A host must be 1 to 63 letters, digits, dots or hyphens; lowercasing makes
            // "Demo.Host" and "demo.host" compare equal.
            check(it.host.matches(Regex("[A-Za-z0-9.-]{1,63}")) && it.port in 1..65535) { "服务端UDP地址不符合设备协议" }
            it.copy(host = it.host.lowercase(Locale.ROOT))
        }
        // Set comparison ignores order, so a matching read-back returns without stopping upload or
        // writing.
        if (endpoints().toSet() == endpoints.toSet()) return endpoints
        check(idle(false)) { "设备正在上传或切换，请稍后配置" }
        port.request("APP&UPLOAD&STOP") { line -> line == "MCU&UPLOAD&ACCEPTED&STOP" }
        // Poll up to 20 times for the upload to report paused, pausing between attempts.
        var paused = false
        repeat(20) {
            if (!paused) {
                paused = idle(true)
                if (!paused) port.pause()
            }
        }
        check(paused) { "设备上传暂停未确认，未写入新地址" }
        // Idle and paused are rechecked before each write, so a state change between the two
        // writes stops the second.
        endpoints.forEach { endpoint ->
            check(idle(true)) { "设备状态已变化，地址可能部分保存，请重新核对" }
            val value = "${endpoint.mode.wire}&${endpoint.host}&${endpoint.port}"
            port.request("APP&UDP&SET&$value") { line -> line == "MCU&UDP&SET&$value&SAVED" }
        }
        // The read-back must equal the requested pair; upload is not restarted afterwards.
        return endpoints().also {
            check(it.toSet() == endpoints.toSet()) { "UDP地址核对失败，可能部分保存；未恢复上传" }
        }
    }
}
