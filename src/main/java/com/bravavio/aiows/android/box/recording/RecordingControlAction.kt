package com.bravavio.aiows.android.box.recording

/**
 * Control verbs for a live recording.
 */
enum class RecordingControlAction { PAUSE, RESUME, STOP }
