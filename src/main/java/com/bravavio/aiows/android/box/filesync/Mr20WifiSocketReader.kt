package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.wifi.EndMarkerScanner
import com.ralsanix.ai.box.sdk.wifi.WifiReadRateLimit
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

private const val SOCKET_BUFFER_BYTES = 8192

// Socket read timeout used as a stall guard (failure detection, not a throughput rate).
private const val SOCKET_STALL_TIMEOUT_MS = 30_000

/**
 * MR20 Wi-Fi incremental footer detector: reads [activeSocket] in `SOCKET_BUFFER_BYTES` chunks,
 * carries a held suffix across reads, scans each chunk with `EndMarkerScanner.step` (copying the
 * writable prefix via `copyOf(writableLen)` only when >0), emits
 * `Mr20WifiSocketReadEvent.Body(<slice>)`/`Marker` events in order, and on the marker finishes with
 * `Mr20WifiSocketReadEvent.Quiet(false)`. EOF or a stalled read before the marker emits
 * `Failed("socket EOF|stalled before end marker actual=... expected=...")` with NO Body for the held suffix.
 *
 * - Does NOT emit `InFlight` or `SHA256Update`.
 * - Does NOT emit `Mr20WifiSocketReadEvent.Body` for the held suffix.
 * - The `authoritativeLength` parameter is only used in the `Failed` message.
 */
suspend fun readMr20WifiSocket(
    activeSocket: Mr20WifiSocket,
    authoritativeLength: Long,
    diagnostic: (String, Boolean) -> Unit = { _, _ -> },
    nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    observer: Mr20WifiReadObserver? = null,
    readRateLimit: WifiReadRateLimit = currentAppWifiReadRateLimit(),
    emit: suspend (Mr20WifiSocketReadEvent) -> Unit,
) {
    require(authoritativeLength >= 0)
    val endMarker = Mr20WifiSocketFramer.END_MARKER
    val buf = ByteArray(SOCKET_BUFFER_BYTES)
    // Held carry of trailing bytes that may begin the end marker; initially empty.
    var held = ByteArray(0)
    // Flow telemetry: bytes read from the wire vs bytes released to Body after marker stripping.
    // Reported once at the boundary log in `finally` via diagnostic (on both the marker path and
    // the failure path).
    var wireReceived = 0L
    var bodyReleased = 0L
    try {
    // Read timeout bounds how long a single read waits for data.
    activeSocket.setReadTimeoutMs(SOCKET_STALL_TIMEOUT_MS)
    while (true) {
        coroutineContext.ensureActive()
        val readStart = System.nanoTime()
        runCatching { observer?.started() }
        val n = try {
            activeSocket.read(buf).also { read -> runCatching { observer?.completed(read) } }
        } catch (e: Throwable) {
            // Observer sees -2 when the read itself throws.
            runCatching { observer?.completed(-2) }
            // Rethrow after reporting -2 so a failed read still ends the observer's
            // started/completed pair but the caller sees the original exception.
            throw e
        }
        coroutineContext.ensureActive()
        readRateLimit.pause(n, readStart)
        // A read of 0 counts as a stall and a negative read as EOF; either ends the stream with
        // Failed, and any held bytes are dropped unreported to Body.
        if (n <= 0) {
            val reason = if (n < 0) "EOF" else "stalled"
            emit(
                Mr20WifiSocketReadEvent.Failed(
                    "socket $reason before end marker actual=$bodyReleased expected=$authoritativeLength",
                ),
            )
            return
        }
        wireReceived += n
        val result = EndMarkerScanner.step(held, buf, n, endMarker)
        // Body: copyOf(writableLen) only when writableLen > 0.
        if (result.writableLen > 0) {
            val out = result.source.copyOf(result.writableLen)
            emit(Mr20WifiSocketReadEvent.Body(out))
            // Released = bytes actually given to Body.
            bodyReleased += result.writableLen
        }
        // The carry must be replaced even when nothing was written, or a marker split across two
        // reads would be missed.
        held = result.newHeld
        if (result.hit) {
            emit(Mr20WifiSocketReadEvent.Marker)
            // Quiet follows Marker in the same step, so consumers always see Marker before
            // Quiet(false) and nothing after.
            emit(Mr20WifiSocketReadEvent.Quiet(false))
            return
        }
    }
    } finally {
        // Runs on every exit, including cancellation and read exceptions, so the boundary counts
        // are logged even when no Failed event was emitted.
        diagnostic(
            "MR20 Wi-Fi reader boundary wire_received=$wireReceived body_released=$bodyReleased held=${held.size}",
            false,
        )
    }
}

/**
 * True iff this byte array's tail is a (non-empty) prefix of [Mr20WifiSocketFramer.END_MARKER].
 */
fun ByteArray.hasPossibleMr20FooterSuffix(): Boolean {
    val marker = Mr20WifiSocketFramer.END_MARKER
    // Tries every tail length from 1 up to the marker size; for a 3-byte array ending in the
    // marker's first two bytes, k=2 returns true. An empty array returns false.
    for (k in 1..minOf(size, marker.size)) {
        var matches = true
        for (j in 0 until k) {
            if (this[size - k + j] != marker[j]) {
                matches = false
                break
            }
        }
        if (matches) return true
    }
    return false
}
