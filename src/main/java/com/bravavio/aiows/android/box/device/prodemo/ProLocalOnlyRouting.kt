/*
 * Lists device files, checks that each listed file reads back mode 0, and moves files to mode 0
 * while uploading is stopped and paused. isolate first requires an idle live upload, stops and
 * pauses uploading, then sets and re-reads each file's mode. All requests share one port, and
 * route is the only mode reader for both checking and isolating.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.device.cellular.ArchiveFileModeReply

class ProLocalOnlyRouting internal constructor(private val port: ProDemoPort) {
    suspend fun files(): Set<String> {
        val lines = port.request("APP&LIST&HERA") { it.startsWith("") }
        val disposition = lines.singleOrNull { it.startsWith("") } ?: error("设备文件列表不完整")
        val count = disposition.substringAfterLast('&').toIntOrNull() ?: error("设备文件计数无效")
        // The declared count must lie in 0..10000 before rows are compared against it.
        check(count in 0..10000)
        val rows = lines.filter { it.startsWith("") }
        val names = rows.map { it.split(*charArrayOf()).getOrNull(3).orEmpty() }
        // Row count must equal the declared count with no duplicate names; invalid names are
        // dropped only afterwards, so the result can be smaller than count.
        check(names.size == count && names.toSet().size == count)
        return names.filter(ProLocalOnlyFiles::validName).toSet()
    }

    suspend fun requireIsolated(names: Set<String>) {
        // Fails on the first name that is invalid or whose mode is not 0.
        names.forEach { check(ProLocalOnlyFiles.validName(it) && route(it) == 0) { "An earlier local-only recording needs review before this trial" } }
    }

    suspend fun isolate(names: Set<String>) {
        if (names.isEmpty()) return
        val start = port.request("APP&UPLOAD&LIVE") { it.startsWith("MCU&UPLOAD&LIVE&") }
        val live = start.mapNotNull(ProDemoProtocol::parse).filterIsInstance<ProDemoProtocol.Frame.Live>().single()
        // An armed or busy live upload aborts before anything is stopped.
        if (live.armed || live.busy) error("")
        port.request("APP&UPLOAD&STOP") { it == "MCU&UPLOAD&ACCEPTED&STOP" }
        // Poll the upload state up to 40 times, asking for a pause until it settles.
        var paused = false
        repeat(40) {
            if (!paused) {
                val raw = port.request("APP&UPLOAD&GET") { it == "MCU&UPLOAD&END" }
                val state = raw.mapNotNull(ProDemoProtocol::parse).filterIsInstance<ProDemoProtocol.Frame.Upload>().single()
                // Settled means paused with no active, pending or maintenance work; otherwise
                // another pause is sent before the next round.
                paused = state.paused && !state.active && !state.pending && !state.maintenance
                if (!paused) port.pause()
            }
        }
        if (!paused) error("")
        names.forEach { name ->
            check(ProLocalOnlyFiles.validName(name))
            // Files already at mode 0 are not rewritten.
            if (route(name) != 0) {
                port.request("APP&FILEMODE&SET&$name&0") {
                    it == "MCU&FILEMODE&OK&$name&0" ||
                        ArchiveFileModeReply.parse(it, "")?.let { row ->
                            row.name == name && row.mode == 0 && row.state == "READY" && !row.legacy
                        } == true
                }
                // Reading the mode back after the write means an accepted reply whose mode did not
                // change still fails.
                if (route(name) != 0) error("监听文件路由读回不一致，禁止恢复上传")
            }
        }
    }

    private suspend fun route(name: String): Int {
        val lines = port.request("APP&FILEMODE&GET&$name") { it.startsWith("MCU&FILEMODE&STATE&$name&") }
        val row = lines.single { it.startsWith("MCU&FILEMODE&STATE&$name&") }.split(*charArrayOf())
        // A state row needs exactly eight fields with READY in the sixth; the fifth field is the
        // mode, limited to 0..2.
        check(row.size == 8 && row[5] == "READY") { "监听文件状态不允许隔离，请保持上传暂停" }
        val mode = row[4].toInt()
        check(mode in 0..2)
        return mode
    }
}
