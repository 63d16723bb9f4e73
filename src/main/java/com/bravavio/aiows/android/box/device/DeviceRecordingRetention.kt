package com.bravavio.aiows.android.box.device

/** The device-owned delete-after-sync preference exposed by the app-facing model. */
enum class DeviceRecordingRetention {
    KEEP_ON_DEVICE,
    DELETE_AFTER_SYNC;

    /**
     * True only for DELETE_AFTER_SYNC; every other value, including the safe default, keeps
     * recordings on the device.
     */
    val deleteAfterSync: Boolean
        get() = this == DELETE_AFTER_SYNC

    companion object {
        /** Used whenever the stored state is absent or unreadable; it never deletes. */
        val SAFE_DEFAULT = KEEP_ON_DEVICE

        fun fromDeleteAfterSync(deleteAfterSync: Boolean): DeviceRecordingRetention =
            if (deleteAfterSync) DELETE_AFTER_SYNC else KEEP_ON_DEVICE
    }
}
