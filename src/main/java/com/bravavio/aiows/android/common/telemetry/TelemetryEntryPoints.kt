/*
 * Single shared constant for the cross-meeting-link entry point string.
 */
package com.bravavio.aiows.android.common.telemetry

object TelemetryEntryPoints {
    const val CROSS_MEETING_LINK = "cross_meeting_link"
}
