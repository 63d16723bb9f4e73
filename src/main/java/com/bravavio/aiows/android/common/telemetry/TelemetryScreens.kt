/*
 * Declares screen names as inlined string constants; each value is its constant name in lowercase,
 * so call sites share one spelling.
 */
package com.bravavio.aiows.android.common.telemetry

/**
 * Telemetry screen name constants for call sites.
 */
object TelemetryScreens {
    const val HOME = "home"
    const val RECORDING_ACTIVE = "recording_active"
    const val MEETING_DETAIL = "meeting_detail"
    const val MEMORY = "memory"
    const val SEARCH = "search"
    const val AI_CHAT = "ai_chat"
    const val SUBSCRIPTION = "subscription"
    const val DEVICE_SCAN = "device_scan"
    const val UPLOAD_STATUS = "upload_status"
    const val SETTINGS_APP = "settings_app"
}
