/*
 * Keeps each owner's long recording review entries as one JSON array under that owner's key in
 * private SharedPreferences, read and written whole.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context
import com.google.gson.Gson
import java.io.IOException

class ReviewPreferences(context: Context) : LongRecordingReviewPersistence {
    private val prefs = context.applicationContext.getSharedPreferences(
        "long_recording_review_v1",
        Context.MODE_PRIVATE
    )
    private val gson = Gson()

    override fun read(owner: String): List<LongRecordingReviewEntry> {
        val raw = prefs.getString(owner, null) ?: return emptyList()
        return try {
            val rows = requireNotNull(gson.fromJson(raw, Array<LongRecordingReviewEntry>::class.java))
                .toList()
            // One row with another owner, a blank key or a negative duration rejects the whole
            // list.
            require(rows.all { it.owner == owner && it.key.isNotBlank() && it.durationSeconds >= 0 })
            rows
        } catch (error: Exception) {
            // Parse, null and validation failures all become this IOException.
            throw IOException("Long recording review storage is unavailable", error)
        }
    }

    override fun write(owner: String, entries: List<LongRecordingReviewEntry>) {
        val editor = prefs.edit()
        // Writing an empty list removes the key, so read returns empty.
        if (entries.isEmpty()) editor.remove(owner) else editor.putString(owner, gson.toJson(entries))
        if (!editor.commit()) throw IOException("Long recording review was not saved")
    }
}
