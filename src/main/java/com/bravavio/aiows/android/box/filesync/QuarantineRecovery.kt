/*
 * Three recovery outcomes: undecodable or rejected with a reason, or restored with a task that may
 * be null.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface QuarantineRecovery {
    data class Undecodable(val reason: String) : QuarantineRecovery
    data class Restored(val task: ImportTask?) : QuarantineRecovery
    data class Rejected(val reason: String) : QuarantineRecovery
}
