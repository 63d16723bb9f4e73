/*
 * Maps a free-text failure reason to a fixed reason code by substring matching on the lowercased
 * text. The first matching branch wins, so branch order decides overlaps, and text that matches no
 * branch becomes "transport_failed".
 */
@file:JvmName("Mr20TransferDiagnosticsKt")

package com.bravavio.aiows.android.box.filesync

import java.util.Locale

internal fun mr20TransferReasonCode(reason: String): String {
    val normalized = reason.lowercase(Locale.ROOT)
    return when {
        normalized.contains("u&err") ||
            normalized.contains("file open") -> "device_file_open_rejected"
        normalized.contains("ble disconnected") ||
            normalized.contains("control_link_lost") -> "ble_disconnected"
        normalized.contains("network") && normalized.contains("lost") -> "network_lost"
        normalized.contains("connection_refused") -> "connection_refused_exhausted"
        // Ordering matters: "socket stalled at eof" gives "socket_stalled" because this branch
        // precedes the short-read one. The short-read code is reached only for socket text that
        // has "eof" and neither "timeout" nor "stalled".
        normalized.contains("socket") && normalized.contains("timeout") -> "socket_timeout"
        normalized.contains("socket") && normalized.contains("stalled") -> "socket_stalled"
        normalized.contains("socket") &&
            (normalized.contains("eof") || normalized.contains("stalled")) -> "socket_short_read"
        normalized.contains("append") -> "sink_append_failed"
        normalized.contains("ledger") -> "ledger_commit_failed"
        normalized.contains("persist") ||
            normalized.contains("task commit") -> "task_persist_failed"
        // Timeouts without "socket" land here, after the socket-specific timeout branch.
        normalized.contains("timeout") -> "device_response_timeout"
        normalized.contains("stale") || normalized.contains("identity") -> "identity_changed"
        normalized.contains("cancel") -> "cancelled"
        else -> "transport_failed"
    }
}
