/*
 * Writes device-deletion lifecycle messages under one tag at info or warning level, catching any
 * Throwable so that logging never disturbs the caller. token builds a diagnostic token from a
 * target's directory and wire name through diagnosticFileToken.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

/** Support-safe device-deletion lifecycle logs. */
internal object DeviceDeletionLog {
    private const val TAG = "DeviceDeletion"

    fun i(message: String) {
        write(warn = false, message = message)
    }

    fun w(message: String) {
        write(warn = true, message = message)
    }

    fun token(target: DeviceDeletionTarget): String =
        "${target.directory}/${target.wireName}".diagnosticFileToken()

    private fun write(warn: Boolean, message: String) {
        try {
            if (warn) {
                Log.w(TAG, message)
                return
            }
            Log.i(TAG, message)
        } catch (_: Throwable) {
        }
    }
}
