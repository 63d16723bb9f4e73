/*
 * Builds a suspend block that, given a BLE control signal channel, wraps the current BLE
 * connection in a ProDemoPort for request/response exchanges and runs the caller's operation on
 * it. The guard closure checks the transport against ble, epoch and minimumMtu at start, before
 * each request, inside each write authorization and after the operation. Each request drains stale
 * signals, sends one ASCII frame through a revocable write guard, then collects reply lines until
 * terminal matches.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.BleControlSession
import com.bravavio.aiows.android.common.dialog.AiConsentGate

import kotlin.Unit
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets

import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel

/**
 * 建立Demo端口：
 * 在当前BLE连接上提供请求/应答端口，并在操作前后核对连接代次。
 * */
internal fun <T> withPortBlock(
    transport: ProDemoTransport,
    ble: BleClient,
    epoch: Long,
    minimumMtu: Int,
    operation: suspend (ProDemoPort, () -> Unit) -> T,
    capture: ProCaptureIdentityTracker,
    log: (String) -> Unit,
    onCommand: (String) -> Unit,
    authorizeCommand: (String) -> Boolean,
    captureAllowed: () -> Boolean,
): suspend (Channel<BleControlSession.Signal>) -> T = { signals ->
    val guard = { transport.checkCurrent(ble, epoch, minimumMtu) }

    guard()
    val port = object : ProDemoPort {
        override suspend fun pause() {
            super.pause()
        }

        override fun captureIdentity(): ProCaptureIdentity = capture.current()

        // Same exchange with a no-op submission callback.
        override suspend fun request(command: String, terminal: (String) -> Boolean): List<String> = requestWithSubmission(command, {}, terminal)

        override suspend fun requestWithSubmission(command: String, onSubmitted: () -> Unit, terminal: (String) -> Boolean): List<String> {
            guard()

            // 发送前清空旧信号，保证等待只绑定本次命令。
            while (true) {
                // Stops as soon as tryReceive fails, whether the channel is empty or closed.
                if (signals.tryReceive().isSuccess) continue
                break
            }
            // The limit is in encoded bytes: MTU 23 leaves 20, so the 11-byte APP&CPR&GET fits; a
            // null MTU gives -3 and fails every command.
            val payload = command.toByteArray(Charsets.US_ASCII)
            // 命令必须放进单帧（MTU减3字节头）。
            check(payload.size <= (ble.diagnosticSnapshot().mtu ?: 0) - 3) { "命令超过单帧MTU" }
            if (command == "APP&STA" || command == "APP&UPLOAD&MODE&live") {
                // 开始采集的命令重置身份跟踪并重新观察。
                transport.identityObserver = null
                capture.begin()
                transport.observeCapture(ble, epoch)
            }
            log("TX $command [${payload.size}B]")

            // 写入守卫：协程存活、命令获授权、采集类命令已获同意且连接仍有效时才允许发送；结束后撤销。
            val sendAllowed = coroutineContext
            // The lambda is evaluated on each canSend call, so lost consent or a stale connection
            // blocks writes still queued.
            val writeScope = ProDemoWriteGuard {
                sendAllowed.isActive && authorizeCommand(command) &&
                    (
                        !ProConsentPolicy.startsCapture(command) ||
                            captureAllowed() && AiConsentGate.isAccepted()
                    ) &&
                    runCatching { guard() }.isSuccess
            }

            return try {
                onCommand(command)
                // A write failure is pushed as Failed into the same channel that receive waits on;
                // a false return aborts with an error.
                if (!ble.writeGuarded(payload, writeScope::canSend, { signals.trySend(BleControlSession.Signal.Failed) }, onSubmitted)) {
                    error("BLE写入未受理")
                }
                transport.receive(signals, command, terminal = terminal) { guard() }
            } finally {
                // Runs on exception or cancellation too, so the guard never outlives its request.
                writeScope.revoke()
            }
        }
    }

    val result = operation(port, guard)

    // 操作完成后再核对一次连接代次。
    guard()
    result
}
