/*
 * Moves a device's recording mode to a target through caller-supplied suspend callbacks for every
 * read and write. It reads the current mode, then writes and confirms the default VAD timeout or
 * just reads VAD. It toggles only when the mode differs, re-reading to confirm. An unconfirmed
 * step throws IllegalStateException.
 */
package com.bravavio.aiows.android.box.device

object Mr20RecordingModeTransaction {
    suspend fun run(
        target: Mr20DeviceRecordingMode?,
        initializeVadOnly: Boolean,
        readMode: suspend () -> Mr20DeviceRecordingMode,
        readVad: suspend () -> Int,
        setVad: suspend (Int) -> Int?,
        toggle: suspend (Mr20DeviceRecordingMode) -> Unit,
        verifyModeBeforeToggle: Boolean = false,
        initializeDefaultOnSmart: Boolean = true,
        observedInitialMode: (Mr20DeviceRecordingMode) -> Unit = {},
        allowManualImportReadWithoutVad: Boolean = false,
    ) {
        val current = readMode()
        observedInitialMode(current)
        // Needs every flag aligned and a null or MANUAL target.
        val manualImportEligible =
            allowManualImportReadWithoutVad &&
                verifyModeBeforeToggle &&
                !initializeVadOnly &&
                !initializeDefaultOnSmart &&
                (target == null || target == Mr20DeviceRecordingMode.MANUAL)
        val manualImportReadOnly = manualImportEligible && current == Mr20DeviceRecordingMode.MANUAL
        // && binds tighter than ||, so initializeVadOnly alone forces the VAD write, even with a
        // null or MANUAL target.
        if (target == Mr20DeviceRecordingMode.SMART && initializeDefaultOnSmart || initializeVadOnly) {
            if (setVad(Mr20DeviceRecordingMode.DEFAULT_VAD_TIMEOUT_SECONDS) != Mr20DeviceRecordingMode.DEFAULT_VAD_TIMEOUT_SECONDS || readVad() != Mr20DeviceRecordingMode.DEFAULT_VAD_TIMEOUT_SECONDS) {
                throw IllegalStateException("vad_setting_not_confirmed")
            }
        } else if (!manualImportReadOnly) {
            // Manual import skips the VAD read when the device already reports MANUAL.
            readVad()
        }
        // With verification, a second read must still match target, or match current when manual
        // import is eligible.
        if (target == null || current == target) {
            if (verifyModeBeforeToggle) {
                val confirmed = readMode()
                if (target != null && confirmed != target || manualImportEligible && confirmed != current) {
                    throw IllegalStateException("mode_setting_not_confirmed")
                }
            }
            return
        }
        // The re-read catches a mode change between the first read and the toggle.
        if (verifyModeBeforeToggle && readMode() != current) throw IllegalStateException("mode_changed_before_toggle")
        toggle(target)
        // Treat the write as confirmed only when a subsequent read proves that the requested
        // mode is now active.
        val confirmed = readMode()
        if (confirmed != target) throw IllegalStateException("mode_setting_not_confirmed")
    }
}
