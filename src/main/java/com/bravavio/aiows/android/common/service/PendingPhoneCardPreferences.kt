/*
 * Stores four JSON-encoded collections for each owner string in one private SharedPreferences
 * file: pending cards under the bare owner key, and upload handoffs, fresh capture proofs and
 * unverified file paths under owner-suffixed keys. Each read decodes with Gson, returns an empty
 * collection when its key is absent, and turns any parse or validation failure into an
 * IOException. Each write commits synchronously and throws when the commit reports failure.
 * PendingPhoneCards.notifyChanges() runs only after a successful commit, so listeners never hear
 * of data that was not stored.
 */
package com.bravavio.aiows.android.common.service

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.bravavio.aiows.android.upload.PhoneFreshCaptureProof
import com.bravavio.aiows.android.upload.PhoneUploadHandoffRecord
import java.io.IOException

internal class PendingPhoneCardPreferences(context: Context) : PendingPhoneCardPersistence {
    private val prefs = context.applicationContext.getSharedPreferences("phone_pending_cards_v1", Context.MODE_PRIVATE)
    private val gson = Gson()

    override fun read(owner: String): List<PendingPhoneCard> {
        val json = prefs.getString(owner, null) ?: return emptyList()
        try {
            // Gson can yield null for a stored "null", and requireNotNull turns that into an
            // exception. One entry with a different owner, a blank sessionId or a fileSize of zero
            // or less rejects the whole list rather than being filtered out.
            return requireNotNull(gson.fromJson(json, Array<PendingPhoneCard>::class.java))
                .toList()
                .also { entries ->
                    require(entries.all { it.owner == owner && it.sessionId.isNotBlank() && it.fileSize > 0L })
                }
        } catch (error: Exception) {
            // Catching Exception also covers the IllegalArgumentException from require, so callers
            // handle one IOException type for both corrupt JSON and invalid entries.
            throw IOException("Pending recording index is unavailable", error)
        }
    }

    override fun write(owner: String, entries: List<PendingPhoneCard>) {
        // Unlike the other writers, an empty list is stored as "[]" rather than removing the key;
        // read then returns an empty list by parsing it.
        if (!prefs.edit().putString(owner, gson.toJson(entries)).commit()) {
            throw IOException("Pending recording index not saved")
        }
        PendingPhoneCards.notifyChanges()
    }

    private fun uploadHandoffKey(owner: String): String = "$owner:upload-handoffs-v1"

    override fun readUploadHandoffs(owner: String): List<PhoneUploadHandoffRecord> {
        val json = prefs.getString(uploadHandoffKey(owner), null) ?: return emptyList()
        try {
            return requireNotNull(gson.fromJson(json, Array<PhoneUploadHandoffRecord>::class.java)).toList()
        } catch (error: Exception) {
            throw IOException("Upload handoff journal unavailable", error)
        }
    }

    override fun writeUploadHandoffs(owner: String, records: List<PhoneUploadHandoffRecord>) {
        val edit = prefs.edit()
        // Removing the key for an empty list lets the next read return early on the null branch
        // without parsing anything.
        if (records.isEmpty()) edit.remove(uploadHandoffKey(owner)) else edit.putString(uploadHandoffKey(owner), gson.toJson(records))
        if (!edit.commit()) throw IOException("Upload handoff journal not saved")
        PendingPhoneCards.notifyChanges()
    }

    private fun freshCaptureKey(owner: String): String = "$owner:fresh-captures-v1"

    override fun readFreshCaptures(owner: String): List<PhoneFreshCaptureProof> {
        val json = prefs.getString(freshCaptureKey(owner), null) ?: return emptyList()
        try { return requireNotNull(gson.fromJson(json, Array<PhoneFreshCaptureProof>::class.java)).toList() }
        catch (error: Exception) { throw IOException("Fresh capture proof store unavailable", error) }
    }

    override fun writeFreshCaptures(owner: String, proofs: List<PhoneFreshCaptureProof>) {
        val edit = prefs.edit()
        if (proofs.isEmpty()) edit.remove(freshCaptureKey(owner)) else edit.putString(freshCaptureKey(owner), gson.toJson(proofs))
        if (!edit.commit()) throw IOException("Fresh capture proof not saved")
        PendingPhoneCards.notifyChanges()
    }

    private fun unverifiedFilesKey(owner: String): String = "$owner:unverified-file-activity-v1"

    override fun readUnverifiedFiles(owner: String): Set<String> {
        val json = prefs.getString(unverifiedFilesKey(owner), null) ?: return emptySet()
        try {
            // toSet collapses duplicate paths. check throws IllegalStateException on a blank path,
            // and the catch below wraps that as well.
            return requireNotNull(gson.fromJson(json, Array<String>::class.java)).toSet().also { entries ->
                check(entries.all { it.isNotBlank() })
            }
        } catch (error: Exception) {
            throw IOException("File activity evidence unavailable", error)
        }
    }

    override fun writeUnverifiedFiles(owner: String, paths: Set<String>) {
        val edit = prefs.edit()
        if (paths.isEmpty()) edit.remove(unverifiedFilesKey(owner)) else {
            // Sorting makes the same set always serialize to the same JSON string, whatever its
            // iteration order.
            edit.putString(unverifiedFilesKey(owner), gson.toJson(paths.sorted()))
        }
        if (!edit.commit()) throw IOException("File activity evidence not saved")
        PendingPhoneCards.notifyChanges()
    }

    override fun clearAll() {
        // clear drops the keys of every owner, not just one.
        if (!prefs.edit().clear().commit()) {
            throw IOException("Pending recording index not cleared")
        }
        PendingPhoneCards.notifyChanges()
    }

    override fun removeOwner(owner: String) {
        // All four keys go through one editor, so a single commit removes them together.
        if (!prefs.edit().remove(owner).remove(uploadHandoffKey(owner)).remove(freshCaptureKey(owner)).remove(unverifiedFilesKey(owner)).commit()) throw IOException("Original owner recording index not cleared")
        PendingPhoneCards.notifyChanges()
    }
}
