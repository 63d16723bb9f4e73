/*
 * Clears the telemetry reporter's state when the signed-in account changes.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.common.telemetry.TelemetryReporter

suspend fun clearTelemetry() {
    TelemetryReporter.clearForAccountSwitch()
}
