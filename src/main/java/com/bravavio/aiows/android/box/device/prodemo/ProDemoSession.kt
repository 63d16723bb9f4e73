/*
 * Drives the card with text commands over ProDemoPort and turns the replies into a
 * ProDemoSnapshot. execute sends the commands for one action and waits for each accepting reply
 * line. It then fires the start or stop callback and reads a fresh snapshot for every action. It
 * fires the identity and observed callbacks when that snapshot shows recording, or live armed or
 * busy. snapshot runs four queries in a fixed order and needs exactly one frame of each required
 * kind.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.protocol.DefaultDeviceProtocol

/**
 * 构造 MCU 错误回包诊断文本；不合规的错误码记为 UNKNOWN。
 */
fun proDeviceReplyDiagnostic(family: String, code: String): String {
    // Example: "E_TIMEOUT" is kept, but "bad code!" or a code longer than 24 characters becomes
    // UNKNOWN.
    val safe = code.takeIf { Regex("[A-Z0-9_-]{1,24}").matches(it) } ?: "UNKNOWN"
    return "MCU&$family&ERR&$safe"
}

/**
 * Runs one [ProDemoAction] on the card over [port] and reads back the card's upload, file, live,
 * network and recording state. The callbacks report a capture start the card accepted, the live
 * id it reports, a capture seen running and a stop the card accepted.
 */
internal class ProDemoSession(
    private val port: ProDemoPort,
    private val onStarted: () -> Unit = {},
    private val onIdentity: (String) -> Unit = {},
    private val onObserved: () -> Unit = {},
    private val onStopped: () -> Unit = {},
) {
    suspend fun execute(
        action: ProDemoAction,
        saveAfterLive: Boolean = true,
        preserveTrialSettings: Boolean = false,
        issuedUrl: String? = null,
    ): ProDemoSnapshot {
        when (action) {
            ProDemoAction.REFRESH -> Unit
            ProDemoAction.WHOLE -> whole()
            ProDemoAction.START_CELLULAR -> {
                // Unless trial settings are preserved, the card is switched to whole upload before
                // recording starts.
                if (!preserveTrialSettings) whole()
                port.requestWithSubmission(startRecordCommand, {}) { it.startsWith("MCU&STA") }
                // Callbacks run only after the request returns, so a failed request fires none of
                // them.
                onStarted()
            }
            ProDemoAction.START_LIVE -> {
                port.requestWithSubmission("APP&UPLOAD&MODE&live", {}) { it == "MCU&UPLOAD&ACCEPTED&MODE&live" }
                onStarted()
            }
            ProDemoAction.STOP_RECORD -> {
                port.request(stopRecordCommand) { it.startsWith("MCU&STO") }
                onStopped()
            }
            ProDemoAction.END_LIVE -> {
                port.request("APP&UPLOAD&STOP") { it == "MCU&UPLOAD&ACCEPTED&STOP" }
                onStopped()
                // With saveAfterLive, the card goes back to whole upload after the live stop is
                // accepted.
                if (saveAfterLive) whole()
            }
        }
        val snapshot = snapshot()
        if (snapshot.recording != 0 || snapshot.live.armed || snapshot.live.busy) {
            // A blank live id is not reported, but onObserved still runs.
            if (snapshot.live.id.isNotBlank()) onIdentity(snapshot.live.id)
            onObserved()
        }
        return snapshot
    }

    private suspend fun whole() {
        port.request("APP&UPLOAD&MODE&whole") { it == "MCU&UPLOAD&ACCEPTED&MODE&whole" }
    }

    // Lines that the parser cannot turn into a frame are dropped.
    private suspend fun frames(command: String, terminal: (String) -> Boolean) =
        port.request(command, terminal).mapNotNull(ProDemoProtocol::parse)

    /** Reads the card's state; the network frame is optional. */
    suspend fun snapshot(): ProDemoSnapshot {
        // One upload query returns both the upload and file frames, ending at MCU&UPLOAD&END.
        val upload = frames("APP&UPLOAD&GET") { it == "MCU&UPLOAD&END" }
        val live = frames("APP&UPLOAD&LIVE") { it.startsWith("MCU&UPLOAD&LIVE&") }
        val network = frames("APP&NET&GET") { it.startsWith("MCU&NET&STATE&") }
        val recording = frames("APP&STE") { it.startsWith("MCU&STE&") }
        // A missing or duplicated upload, file, live or recording frame throws; only the network
        // frame may be absent.
        return ProDemoSnapshot(
            upload = upload.filterIsInstance<ProDemoProtocol.Frame.Upload>().singleOrNull() ?: error("设备上传状态未确认"),
            file = upload.filterIsInstance<ProDemoProtocol.Frame.File>().singleOrNull() ?: error("设备文件状态未确认"),
            live = live.filterIsInstance<ProDemoProtocol.Frame.Live>().singleOrNull() ?: error("设备实时状态未确认"),
            network = network.filterIsInstance<ProDemoProtocol.Frame.Network>().singleOrNull(),
            recording = recording.filterIsInstance<ProDemoProtocol.Frame.Recording>().singleOrNull()?.state
                ?: error("设备录音状态未确认"),
        )
    }

    // The command strings are built once, from SDK bytes decoded as UTF-8.
    private companion object {
        /** The app's device SDK builds the record commands. */
        val startRecordCommand = String(DefaultDeviceProtocol().buildStartRecord(), Charsets.UTF_8)
        val stopRecordCommand = String(DefaultDeviceProtocol().buildStopRecord(), Charsets.UTF_8)
    }
}
