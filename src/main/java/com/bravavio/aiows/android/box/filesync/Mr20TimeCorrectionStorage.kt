/*
 * Lists an owner's pending time-correction records and replaces an expected record with a new
 * state, returning a record or null.
 */
package com.bravavio.aiows.android.box.filesync

internal interface Mr20TimeCorrectionStorage {
    fun pending(owner: String, checkCurrent: () -> Unit = {}): List<Mr20TimeCorrectionRecord>
    fun replace(
        expected: Mr20TimeCorrectionRecord,
        next: Mr20TimeCorrectionState,
        runtime: Mr20TimeCorrectionRuntime,
        requireBinding: Boolean = true,
    ): Mr20TimeCorrectionRecord?
}
