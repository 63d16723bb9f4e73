/*
 * Checks over BLE that a device has left a persisted import, by running a sequence of command
 * exchanges: an optional card-idle STE, then SHUT, then local cleanup, then WIFIC and WIFIS. At
 * most one ExchangeWindow is active at a time, held in activeExit. A catalog tap feeds notify
 * frames only to that window, and only after its write has been submitted. The tap ends the whole
 * probe on a link error or on any frame that shows recording. Every step is tied to a scope made
 * of the session epoch captured at the start, the connection, admitted() and the open flag, so any
 * change in these makes the remaining steps fail.
 */
package com.bravavio.aiows.android.box.filesync

import android.bluetooth.BluetoothGatt
import android.util.Log

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.ralsanix.ai.box.sdk.protocol.McuMessageParser
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.Mr20Message
import com.bravavio.aiows.android.box.device.Mr20MessageParser

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.text.Charsets

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * MR20 frames count as recording activity on a Status of 1 or 2, a start-file or runtime message,
 * or a VAD start, pause or resume. Other devices use the same checks without VAD, and also match
 * any frame whose text before the first NUL is exactly "MCU&STA".
 */
internal fun observesRecordingDuringExitProof(device: DeviceType, frame: String): Boolean {
    if (device == DeviceType.MR20) {
        return when (val message = Mr20MessageParser.parse(frame)) {
            is Mr20Message.Status -> message.value == 1 || message.value == 2
            is Mr20Message.StartFile, is Mr20Message.RecordingRuntime -> true
            Mr20Message.VadStarted, Mr20Message.PauseOk, Mr20Message.ResumeOk -> true
            else -> false
        }
    }
    return when (val message = McuMessageParser.parse(frame)) {
        is McuMessage.Status -> message.value == 1 || message.value == 2
        is McuMessage.StartFile, is McuMessage.RecordingRuntime -> true
        McuMessage.PauseOk, McuMessage.ResumeOk -> true
        else -> frame.substringBefore('\u0000') == "MCU&STA"
    }
}

/**
 * The retry runs only if the first SHUT was dispatched and the scope is still admitted both before
 * and after a 750 ms pause. Otherwise it returns false without calling retry.
 */
internal suspend fun retryCardStopProof(
    firstRequestSubmitted: Boolean,
    admitted: () -> Boolean,
    retry: suspend () -> Boolean,
): Boolean {
    if (!firstRequestSubmitted || !admitted()) return false
    delay(750)
    if (!admitted()) return false
    return retry()
}

internal suspend fun finishPersistedImportExitCleanup(
    stopped: Boolean?,
    verifyHotspotExit: Boolean,
    current: () -> Boolean,
    afterShut: suspend () -> Unit,
    closeHotspot: suspend () -> Boolean,
    proveHotspotOff: suspend () -> Boolean,
): ImportExitCleanupFacts {
    // Each step is gated on current(), and the first failed check returns facts with scopeCurrent
    // false, leaving later fields at their initial values. For example, if the scope drops after
    // closeHotspot, wifiCloseAcknowledged is set but hotspotOff stays null.
    var localCleanupRan = false
    var wifiCloseAcknowledged: Boolean? = null
    var hotspotOff: Boolean? = null
    fun facts(scopeCurrent: Boolean) = ImportExitCleanupFacts(
        stopped,
        localCleanupRan,
        wifiCloseAcknowledged,
        hotspotOff,
        scopeCurrent,
    )

    if (!current()) return facts(false)
    afterShut()
    localCleanupRan = true
    if (!current()) return facts(false)
    // When hotspot checks are skipped, the facts report a current scope with both Wi-Fi fields
    // null.
    if (!verifyHotspotExit) return facts(true)
    wifiCloseAcknowledged = closeHotspot()
    if (!current()) return facts(false)
    hotspotOff = proveHotspotOff()
    return facts(current())
}

internal suspend fun verifyPersistedImportExit(
    ble: BleClient,
    device: DeviceType,
    afterShut: suspend () -> Unit = {},
    requireCardIdleBeforeShutdown: Boolean = false,
    requireFileStopReply: Boolean = true,
    retryMissingCardShut: Boolean = false,
    onMissingCardShut: () -> Unit = {},
    verifyHotspotExit: Boolean = true,
    admitted: () -> Boolean,
): Boolean {
    // A reconnect changes the epoch, so any frames or steps from a later session fail
    // scopeCurrent.
    val epoch = ble.currentSessionEpoch()
    val request = if (device == DeviceType.MR20) "YJJ_BLE" else "APP"
    val reply = if (device == DeviceType.MR20) "YJJ_DEV" else "MCU"
    val open = AtomicBoolean(true)
    val activeExit = AtomicReference<ExchangeWindow?>(null)
    fun scopeCurrent(): Boolean = open.get() && admitted() &&
        ble.currentSessionEpoch() == epoch && ble.isConnected()

    if (!scopeCurrent()) return false
    // onError closes the active window, which completes dispatched with false and closes frames,
    // so an exchange that is waiting ends at once instead of timing out.
    val tap = object : BleClient.Listener {
        override fun onError(error: String) {
            open.set(false)
            activeExit.getAndSet(null)?.close()
        }

        override fun onDisconnected() = onError("disconnected")
        override fun onDisconnectedWithReason(reason: String) = onError(reason)
        override fun onServicesReady() = Unit
        override fun onWriteComplete(success: Boolean) = Unit
        override fun onConnected(gatt: BluetoothGatt) = Unit
        override fun onAudioNotify(payload: ByteArray) = Unit

        override fun onCommandNotify(payload: ByteArray) {
            val text = String(payload, Charsets.UTF_8)
            // A recording frame aborts the whole probe even when no window is active.
            if (observesRecordingDuringExitProof(device, text)) {
                onError("recording took the channel")
                return
            }
            // Frames only reach a window whose request has already been submitted.
            if (scopeCurrent()) activeExit.get()?.takeIf { it.submitted.get() }?.frames?.trySend(text)
        }
    }
    ble.setCatalogTap(tap, device == DeviceType.HERA_CLIP)
    try {
        suspend fun exchange(
            command: String,
            expected: String,
            alternate: String? = null,
            onDispatched: () -> Unit = {},
        ): Boolean {
            val window = ExchangeWindow()
            // Exchanges must run one after another. A second exchange started while one is active
            // makes check throw.
            check(activeExit.compareAndSet(null, window))
            try {
                // The guard lambda lets the write go ahead only while the scope is current and
                // this window is still the active one. The last callback marks the window
                // submitted, so the tap starts forwarding frames.
                val written = ble.writeGuarded(
                    "$request&$command".toByteArray(Charsets.UTF_8),
                    { scopeCurrent() && activeExit.get() === window },
                    window::close,
                    {
                        window.submitted.set(true)
                        window.dispatched.complete(true)
                    },
                )
                if (!written) return false
                // Waits at most 10 s for the dispatch callback. A close in the meantime yields
                // false.
                if (withTimeoutOrNull(10_000) { window.dispatched.await() } != true) {
                    return false
                }
                onDispatched()
                // Non-matching frames are dropped for up to 2.5 s, with trailing NULs trimmed
                // before comparing. A closed channel ends the loop without a match.
                return withTimeoutOrNull(2_500) {
                    var observed = false
                    while (scopeCurrent()) {
                        val frame = window.frames.receiveCatching().getOrNull()
                            ?: break
                        val value = frame.trimEnd('\u0000')
                        if (value == expected || value == alternate) {
                            observed = true
                            break
                        }
                    }
                    observed && scopeCurrent()
                } == true
            } finally {
                // Clears activeExit only if it still holds this window, because onError may
                // already have swapped it out.
                activeExit.compareAndSet(window, null)
                window.close()
            }
        }

        if (requireCardIdleBeforeShutdown) {
            if (!exchange("STE", "$reply&STE&0")) return false
        }
        // stopped is null when no file-stop reply is required, and
        // finishPersistedImportExitCleanup receives it unchanged.
        val stopped = if (requireFileStopReply) {
            var shutDispatched = false
            val genericStop = exchange("SHUT", "$reply&SHUT") {
                shutDispatched = true
            }
            // For HERA_CLIP, an unproven SHUT does not fail the probe. If SHUT was dispatched and
            // the scope is still current, onMissingCardShut is reported and cleanup continues.
            genericStop || (
                retryMissingCardShut &&
                    device == DeviceType.HERA_CLIP &&
                    retryCardStopProof(shutDispatched, ::scopeCurrent) {
                        exchange("SHUT", "$reply&SHUT")
                    }
                ).also { proven ->
                if (!proven) {
                    if (shutDispatched && scopeCurrent() && device == DeviceType.HERA_CLIP) {
                        onMissingCardShut()
                    }
                    // This return leaves verifyPersistedImportExit itself, because the lambda
                    // passed to also is inline.
                    if (device != DeviceType.HERA_CLIP) return false
                }
            }
        } else {
            null
        }
        // For HERA_CLIP, WIFIS also accepts "MCU&WIFIS&7" as proof that the hotspot is off. Facts
        // are logged before their verified value is returned.
        return finishPersistedImportExitCleanup(
            stopped = stopped,
            verifyHotspotExit = verifyHotspotExit,
            current = ::scopeCurrent,
            afterShut = afterShut,
            closeHotspot = {
                exchange("WIFIC", "$reply&WIFIC")
            },
            proveHotspotOff = {
                exchange(
                    "WIFIS",
                    "$reply&WIFIS&0",
                    alternate = if (device == DeviceType.HERA_CLIP) "MCU&WIFIS&7" else null,
                )
            },
        ).also { facts ->
            Log.i(
                "ImportRecoveryExitProbe",
                "import_exit_cleanup stopped=${facts.stopped} " +
                    "localCleanupRan=${facts.localCleanupRan} " +
                    "wifiCloseAcknowledged=${facts.wifiCloseAcknowledged} " +
                    "hotspotOff=${facts.hotspotOff} " +
                    "scopeCurrent=${facts.scopeCurrent}",
            )
        }.verified
    } finally {
        // Clearing open first makes any late frame or callback fail scopeCurrent before the tap is
        // removed.
        open.set(false)
        activeExit.getAndSet(null)?.close()
        ble.setCatalogTap(null)
    }
}
