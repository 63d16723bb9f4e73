package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.BleControlSession
import com.bravavio.aiows.android.box.device.cellular.ArchiveFileModeReply
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Pins the file mode of an already-retained archive inside one BLE tap
 * session: reads the current mode first; a missing reply or a state other
 * than `DONE`/`READY` yields `false`, and `DONE` yields `true`. For `READY`
 * it sends the set request (mode `0`) and reports success only when that
 * reply is a non-legacy mode `0` `READY` answer while the caller still owns
 * the link. The whole transaction is bounded by a 3 second timeout; a
 * timeout also yields `false`. Non-eligible names never reach the wire.
 */
internal object RetainedArchivePin {
    suspend fun apply(
        ble: BleClient,
        name: String,
        owns: () -> Boolean,
    ): Boolean {
        // Checked before the timeout and the tap open, so an ineligible name or an unowned link
        // costs no BLE traffic.
        if (!ArchiveFileModeReply.eligibleName(name) || !owns()) return false
        return withTimeoutOrNull(3_000L) {
            val receiver = AtomicReference<((String) -> Unit)?>(null)
            // Forwards tap frames to whichever exchange is currently armed.
            BleControlSession.withTap(ble, false, false, { f -> receiver.get()?.invoke(f) }) { signals ->
                val initial = exchange(ble, signals, receiver, name, false, owns) ?: return@withTap false
                if (initial.state == "DONE") return@withTap true
                if (initial.state != "READY") return@withTap false
                // Set mode 0 and accept only a native READY answer.
                val set = exchange(ble, signals, receiver, name, true, owns)
                // Ownership is checked again after the reply, because the link may have been lost
                // while waiting for it.
                if (set == null || set.mode != 0 || set.state != "READY" || set.legacy || !owns()) return@withTap false
                true
            }
        } ?: false
    }

    /** One armed query/set window under the single tap owner; null = not observed. */
    private suspend fun exchange(
        ble: BleClient,
        signals: Channel<BleControlSession.Signal>,
        receiver: AtomicReference<((String) -> Unit)?>,
        name: String,
        set: Boolean,
        owns: () -> Boolean,
    ): ArchiveFileModeReply? {
        val alive = AtomicBoolean(true)
        // Set once the spy detector fires; handed to the reply window.
        val quiet = AtomicBoolean(false)
        val window = ArchiveReplyWindow(name, if (set) "OK" else "STATE")
        val opcode = if (set) "APP&FILEMODE&SET&$name&0" else "APP&FILEMODE&GET&$name"
        try {
            // Armed before the write so a reply that arrives straight after the opcode goes out
            // still reaches the window.
            receiver.set { f ->
                if (alive.get()) {
                    window.offer(f)
                }
            }
            val outcome = ble.writeGuarded(
                opcode.toByteArray(Charsets.US_ASCII),
                writeAdmitted = { alive.get() && owns() },
                onDrift = { signals.trySend(BleControlSession.Signal.Failed) },
                spyDetector = {
                    quiet.set(true)
                    signals.trySend(BleControlSession.Signal.Notify(""))
                },
                null,
                beforeWrite = { window.beforeWrite(alive.get() && owns()) },
            )
            // A rejected write or a lost link ends the exchange before any wait, so no time goes
            // to waiting for a reply.
            if (!outcome || !owns()) return null
            while (true) {
                // Each Notify is only a wake-up; the parsed reply comes from the window, so an
                // empty Notify from the spy detector just makes the window be checked again.
                val next = signals.receive()
                when (next) {
                    is BleControlSession.Signal.Notify -> {
                        if (window.error.get() || !owns()) return null
                        // Null means no reply has been seen yet, so the loop waits for the next
                        // signal instead of failing.
                        val reply = window.result(quiet.get(), owns())
                        if (reply != null) return reply
                        if (!owns()) return null
                    }
                    BleControlSession.Signal.Failed -> return null
                }
            }
        } finally {
            // Cleared before the receiver so any frame already being forwarded is dropped, and
            // writeAdmitted refuses a write after the window closes.
            alive.set(false)
            // Clearing the receiver stops tap frames reaching this window; the next exchange arms
            // its own receiver, so a late reply to the GET can never be read as the SET answer.
            receiver.set(null)
        }
    }
}
