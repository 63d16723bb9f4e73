/*
 * Packs an activity and a request number into a no-argument Boolean check that delegates to
 * seedEmptyEditorCacheCurrent.
 */
package com.bravavio.aiows.android.trans.view

internal class SeedEmptyEditorCacheCheck(
    private val activity: EditRecordingActivity,
    private val request: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = EditRecordingActivity.seedEmptyEditorCacheCurrent(activity, request)
}
