/*
 * Returns true only when the stream stopped, account and task match, and nothing was cancelled.
 */
package com.bravavio.aiows.android.box.filesync

internal object Mr20LocalValidationPolicy {
    fun permits(
        streamStopped: Boolean,
        sameAccount: Boolean,
        sameTask: Boolean,
        cancelled: Boolean,
    ): Boolean = streamStopped && sameAccount && sameTask && !cancelled
}
