package com.bravavio.aiows.android.trans.view

/**
 * `() -> Boolean` that reports whether [request] is still the current seed request of [activity].
 */
internal class SeedEmptyEditorCacheCurrent(
    private val activity: EditRecordingActivity,
    private val request: Int,
) : () -> Boolean {
    /**
     * Evaluated on each call, so a request that a later one has superseded reads as false.
     */
    override fun invoke(): Boolean = EditRecordingActivity.seedEmptyEditorCacheCurrent(activity, request)
}
