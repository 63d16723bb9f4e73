package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.AutomaticImportStartFailure

/** Maps the reason an automatic import did not start to its user-facing message. */
fun AutomaticImportStartFailure.messageRes(): Int = when (this) {
    // The when is exhaustive over the enum, so a new failure reason will not compile until it gets
    // a message here.
    AutomaticImportStartFailure.BUSY -> R.string.device_switch_blocked_generic
    AutomaticImportStartFailure.RECORDING -> R.string.sync_paused_dialog_body
    // A reconnect failure reuses the disconnected-device description rather than a dedicated
    // string.
    AutomaticImportStartFailure.RECONNECT -> R.string.device_pill_disconnected_desc
    AutomaticImportStartFailure.NEEDS_REVIEW -> R.string.import_task_sub_paused
    AutomaticImportStartFailure.UNAVAILABLE -> R.string.automatic_import_start_failed
    AutomaticImportStartFailure.LOW_BATTERY -> R.string.device_import_battery_low
}
