package com.bravavio.aiows.android.box.device

/** Whether an imported device file's audio is in the cloud; UNKNOWN until it was checked. */
enum class DeviceFileCloudAudioState {
    UNKNOWN,
    AVAILABLE,
    NOT_FOUND,
    UNAVAILABLE,
}
