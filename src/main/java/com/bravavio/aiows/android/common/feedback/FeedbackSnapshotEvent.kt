/*
 * Defines each snapshot event's wire name and the only field keys the formatter will emit for it.
 */
package com.bravavio.aiows.android.common.feedback

enum class FeedbackSnapshotEvent(val wireName: String, internal val allowedFields: Set<String>) {
    /**
     * BEGIN allows no fields, so its line carries only the header, the event and the report id.
     */
    BEGIN("begin", emptySet()),
    TASK("task", setOf("phase", "task", "attempt", "source", "files", "completed", "failed", "pending")),
    TRANSPORT(
        "transport",
        setOf(
            "syncState", "route", "currentFileToken", "declared", "local",
            "lastEvent", "lastResult", "preexisting", "written", "unaccounted",
        ),
    ),
    /**
     * Keys such as attempt, phase or elapsedMs repeat across events; each event checks only
     * against its own set.
     */
    OTA(
        "ota",
        setOf(
            "attempt", "phase", "running", "component", "source", "target", "frames", "total",
            "bytes", "elapsedMs", "phaseAgeMs", "progressAgeMs", "resends", "failure",
            "mtu", "gattStatus", "dataBytes",
        ),
    ),
    BLE("ble", setOf("connected", "servicesReady", "mtu", "lastGattStatus")),
    WIFI("wifi", setOf("requested", "wifis", "hotspotBound", "socketState", "networkGeneration")),
    NETWORK("network", setOf("apiAvailable", "defaultTransport", "validated")),
    LEDGER("ledger", setOf("statuses", "pendingCount", "activeFileToken")),
    CLOUD("cloud", setOf("worker", "uploadStage", "retry", "lastReason")),
    /**
     * These are exactly the keys FeedbackSnapshotCompletion supplies.
     */
    END("end", setOf("partial", "elapsedMs", "timeout", "missing")),
}
