/*
 * Manual and smart recording modes, with a 30-second default VAD timeout.
 */
package com.bravavio.aiows.android.box.device

enum class Mr20DeviceRecordingMode {
    MANUAL,
    SMART;

    companion object {
        const val DEFAULT_VAD_TIMEOUT_SECONDS: Int = 30
    }
}
