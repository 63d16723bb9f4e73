/*
 * Resolves a trail file in the external "probe" directory, creating that directory if it is
 * missing. It yields null on any failure or when there is no storage, while clear and record do
 * nothing.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import java.io.File

object CandidateTrail {
    private const val FILE_NAME = "candidate-trail.txt"
    private val lock = Any()

    private fun trailFile(context: Context): File? = runCatching {
        val dir = context.getExternalFilesDir("probe") ?: return@runCatching null
        if (!dir.exists()) dir.mkdirs()
        File(dir, FILE_NAME)
    }.getOrNull()

    // No-op: trail recording is disabled.
    fun clear(context: Context) {
    }

    // No-op: trail recording is disabled.
    fun record(context: Context, line: String) {
    }
}
