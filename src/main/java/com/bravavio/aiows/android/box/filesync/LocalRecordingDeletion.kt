/*
 * Deletes a local recording card, inside the deletion coordinator's local-original discard
 * wrapper. Discard markers are captured first, and failing to capture them yields an empty list.
 * If the reimport path takes the source, only the markers are committed. Otherwise the audio file
 * is removed unless recovery retains it, the database row is deleted, the markers are committed
 * and a delete event is posted.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

object LocalRecordingDeletion {

    fun audioFile(context: Context, card: CardFileInfoEntity): File {
        // A non-blank stored path wins; otherwise the file is looked up under the external
        // "audioFile" dir's "transcription" folder, adding ".mp3" only when missing, so "a"
        // becomes "a.mp3" and "a.mp3" stays.
        card.audioFilePath?.takeIf(String::isNotBlank)?.let { return File(it) }
        val transcription = File(context.getExternalFilesDir("audioFile")?.absolutePath.orEmpty(), "transcription/")
        val name = if (card.fileName.endsWith(".mp3")) card.fileName else "${card.fileName}.mp3"
        return File(transcription, name)
    }

    suspend fun delete(
        context: Context,
        card: CardFileInfoEntity,
    ) {
        val appContext = context.applicationContext
        FileSyncCoordinator.getInstance(appContext).deletionCoordinator
            .withLocalOriginalDiscard(card) { deleteAfterDeviceBarrier(appContext, card) }
    }

    internal suspend fun deleteAfterDeviceBarrier(context: Context, card: CardFileInfoEntity) {
        // Failing to capture discard markers is not fatal; cancellation still propagates.
        val markers = try {
            // Markers are captured only when the card has an owner fingerprint and the epoch gate
            // returns a capture.
            val sync = card.ownerFingerprint?.let { AccountEpochGates.get(context).capture(it) }
            if (sync == null) emptyList() else Mr20SyncBatches.captureRowDiscard(context, card, sync.generation)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        // On true, the file and row are not touched here.
        if (Mr20ExplicitReimports.discardLocalSource(context, card)) {
            Mr20SyncBatches.commitDiscard(context, markers)
            return
        }
        card.ownerFingerprint?.let { Mr20ExplicitReimports.flushCancellations(context, it) }
        val audioFile = audioFile(context, card)
        // A card without a fingerprint counts as not retained.
        val sourceRetained = card.ownerFingerprint?.let { fingerprint ->
            Mr20SourceRecovery.retains(context, fingerprint, audioFile.canonicalPath)
        } ?: false
        // A missing file is not an error; a failed delete throws before the row is removed, so the
        // row survives.
        if (!sourceRetained && audioFile.exists() && !audioFile.delete()) {
            throw IOException("local_recording_delete_failed")
        }
        val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
        // Rows without a positive id are matched by file name.
        if (card.id > 0) dao.deleteById(card.id) else dao.deleteByFileName(card.fileName)
        // A failed marker commit does not undo the local deletion.
        try {
            Mr20SyncBatches.commitDiscard(context, markers)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        // Not reached when the reimport path returned early or the file delete threw.
        EventBusUtils.post(AppEvent.DeleteLocalAudioCardEvent(card.fileName))
    }
}
