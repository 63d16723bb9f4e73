/*
 * Tracks a retention picker's state: the persisted value plus whether a delete-after-sync choice
 * is waiting for the user to confirm. A tap returns a Decision. The caller applies keep directly
 * or shows a confirmation. It then reports the outcome through onPersisted or
 * onConfirmationDismissed, and both clear the pending flag.
 */
package com.bravavio.aiows.android.box.device

class DeviceRecordingRetentionSelection(persisted: DeviceRecordingRetention) {
    enum class Decision { NO_OP, APPLY_KEEP_NOW, REQUEST_DELETE_CONFIRMATION }

    var persisted: DeviceRecordingRetention = persisted
        private set
    var awaitingDeleteConfirmation: Boolean = false
        private set

    /** Shows delete-after-sync while its confirmation is pending, otherwise the persisted value. */
    val displayed: DeviceRecordingRetention
        get() = if (awaitingDeleteConfirmation) {
            DeviceRecordingRetention.DELETE_AFTER_SYNC
        } else {
            persisted
        }

    fun onOptionTapped(tapped: DeviceRecordingRetention): Decision {
        // While a confirmation is pending, every tap is ignored, so a second tap cannot start
        // another request or switch back to keep.
        if (awaitingDeleteConfirmation || tapped == persisted) return Decision.NO_OP
        return when (tapped) {
            DeviceRecordingRetention.KEEP_ON_DEVICE -> Decision.APPLY_KEEP_NOW
            DeviceRecordingRetention.DELETE_AFTER_SYNC -> {
                awaitingDeleteConfirmation = true
                Decision.REQUEST_DELETE_CONFIRMATION
            }
        }
    }

    fun onPersisted(value: DeviceRecordingRetention) {
        persisted = value
        awaitingDeleteConfirmation = false
    }

    fun onConfirmationDismissed() {
        awaitingDeleteConfirmation = false
    }
}
