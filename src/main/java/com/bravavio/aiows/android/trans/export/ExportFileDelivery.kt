/*
 * Shows a finished export file in a dialog that offers to share it or save it, and keeps that
 * offer across activity recreation. show captures the current account, card and raw-transcript
 * scope plus the file's size and modification time, then present opens the dialog and starts a
 * share right away. Every action first calls valid, which compares the live scope and file against
 * that snapshot, so a changed account or card, or a rewritten file, quietly drops the offer.
 * Saving goes through a create-document picker. The result copies the file into the new document
 * only if the document is empty and deletable, and deletes the document on any failure. The
 * saved-state provider and restore carry a pending offer over recreation, and the resume observer
 * shows it again without sharing.
 */
package com.bravavio.aiows.android.trans.export

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ExportFileDelivery(private val activity: RecordingDetailV3Activity) {

    /**
     * Snapshot of one offered file; size and modified are read once at capture, and valid compares
     * them with the file on disk to detect a replaced or truncated file.
     */
    private class Ready(
        val file: File,
        val mime: String,
        val title: String,
        val scope: Scope,
        val size: Long,
        val modified: Long,
        val isCurrent: () -> Boolean,
    )

    /**
     * A data class, so scopeMatches compares owner, card and raw by value.
     */
    private data class Scope(val owner: AccountEpochToken, val card: String, val raw: String?)

    private val savedState = activity.savedStateRegistry.consumeRestoredStateForKey(STATE_KEY)
    private var dialog: FigDialog? = null
    private var message: TextView? = null
    private var ready: Ready? = null
    /**
     * The value a create-document request was launched for; it is cleared when any result arrives,
     * so a result with no pending value is ignored.
     */
    private var saving: Ready? = null
    /**
     * Set only by restore, so the next ON_RESUME shows the restored offer exactly once.
     */
    private var restoring = false

    /**
     * Registered in the constructor, as the activity result API requires this before the activity
     * is started.
     */
    private val saveLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val value = saving
        saving = null
        if (value == null || result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val uri = result.data?.data ?: return@registerForActivityResult
        activity.lifecycleScope.launch {
            // The provider query runs on IO. A rejected uri is not deleted because it may not be a
            // document this picker just created.
            val ownDocument = withContext(Dispatchers.IO) {
                isNewEmptyDocument(uri)
            }
            if (!ownDocument) {
                message?.setText(R.string.export_file_save_failed)
                return@launch
            }
            try {
                // If the dialog has moved to another file or the scope changed while the picker
                // was open, the new empty document is removed rather than left behind.
                if (ready != value || !valid(value)) {
                    discardDocument(uri)
                    return@launch
                }
                withContext(Dispatchers.IO) {
                    value.file.inputStream().use { input ->
                        requireNotNull(activity.contentResolver.openOutputStream(uri, "wt")).use { output ->
                            val buffer = ByteArray(128 * 1024)
                            var total = 0L
                            while (true) {
                                // Before each 128 KiB chunk, the loop checks for cancellation and
                                // hops to the main thread to reread ready and run valid. A
                                // mid-copy account or card switch then aborts through the
                                // CancellationException branch, which deletes the partial
                                // document.
                                currentCoroutineContext().ensureActive()
                                val current = withContext(Dispatchers.Main.immediate) {
                                    ready == value && valid(value)
                                }
                                if (!current) {
                                    throw CancellationException("Export owner changed")
                                }
                                val count = input.read(buffer)
                                if (count < 0) break
                                output.write(buffer, 0, count)
                                total += count
                            }
                            output.flush()
                            // The copied byte count must equal the snapshot size. For example, if
                            // the file grew from 1000 to 1200 bytes, total is 1200, check throws,
                            // and the generic catch deletes the document.
                            check(total == value.size && total > 0L)
                        }
                    }
                }
                if (ready == value && valid(value)) {
                    Toast.makeText(activity, R.string.export_file_saved, Toast.LENGTH_SHORT).show()
                }
            } catch (error: CancellationException) {
                discardDocument(uri)
                throw error
            } catch (_: Exception) {
                discardDocument(uri)
                // The failure text is shown only if this value is still the offered one, so a
                // stale save never writes into a newer dialog.
                if (ready == value && valid(value)) {
                    message?.setText(R.string.export_file_save_failed)
                }
            }
        }
    }

    init {
        restore(savedState)
        // Writes an empty bundle unless a valid value is showing or waiting on a save result.
        // restore then stops at the missing "path".
        activity.savedStateRegistry.registerSavedStateProvider(STATE_KEY) {
            val value = ready
            if (value == null || !valid(value) || (dialog?.isShowing != true && saving == null)) {
                Bundle()
            } else {
                Bundle().apply {
                    putString("path", value.file.path)
                    putString("mime", value.mime)
                    putString("title", value.title)
                    putLong("size", value.size)
                    putLong("modified", value.modified)
                    putLong("generation", value.scope.owner.generation)
                    putString("owner", value.scope.owner.ownerFingerprint)
                    putString("card", value.scope.card)
                    putString("raw", value.scope.raw)
                    // Lets restore re-arm saving, so the picker result delivered after recreation
                    // is still accepted.
                    putBoolean("saving", saving == value)
                }
            }
        }
        activity.lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    val value = ready
                    // A restored or shown offer that became invalid while paused is dropped on
                    // resume.
                    if (value != null && !valid(value)) {
                        dialog?.dismiss()
                        ready = null
                    } else if (value != null && restoring) {
                        restoring = false
                        present(value, shareAfterShow = false)
                    }
                }
                if (event == Lifecycle.Event.ON_DESTROY) {
                    dialog?.dismiss()
                    ready = null
                }
            },
        )
    }

    fun show(
        file: File,
        mimeType: String,
        title: String,
        isCurrent: () -> Boolean,
    ) {
        // Returns silently when no scope can be captured or the file is missing or empty, leaving
        // any earlier offer in place.
        val scope = captureScope() ?: return
        if (!isCurrent() || !file.isFile || file.length() == 0L) return
        val value = Ready(file, mimeType, title, scope, file.length(), file.lastModified(), isCurrent)
        ready = value
        present(value, shareAfterShow = true)
    }

    private fun present(value: Ready, shareAfterShow: Boolean) {
        if (!valid(value)) return
        // Only one dialog is kept open; message is repointed so save-result errors land in the
        // newest view.
        dialog?.dismiss()
        val view = TextView(activity)
        view.text = "${value.title}\n${value.file.name}"
        message = view
        fun share() {
            // Share is refused once the dialog is closed or replaced, which also covers the
            // delayed call posted below.
            if (dialog?.isShowing != true || ready != value || !valid(value)) return
            try {
                activity.startActivity(
                    createExportFileShareChooser(
                        activity,
                        value.file,
                        value.mime,
                        value.title,
                    ),
                )
            } catch (_: Exception) {
                view.setText(R.string.export_file_share_failed)
            }
        }

        dialog = FigDialog.Builder(activity)
            .setTitle(R.string.export_file_ready)
            .setCustomContent(view)
            .setPrimaryAction(R.string.export_share_file, dismissPolicy = FigDialog.DismissPolicy.NEVER) { share() }
            .setSecondaryAction(R.string.export_save_file, dismissPolicy = FigDialog.DismissPolicy.NEVER) {
                if (ready != value || !valid(value)) return@setSecondaryAction
                try {
                    // Set before launch so the result callback can match it, and reset if the
                    // launch throws.
                    saving = value
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = value.mime
                        // The suggested document name is the file name, not the display title.
                        putExtra(Intent.EXTRA_TITLE, value.file.name)
                    }
                    saveLauncher.launch(intent)
                } catch (_: Exception) {
                    saving = null
                    view.setText(R.string.export_file_save_failed)
                }
            }
            .setLinkAction(R.string.ai_share_close) { dialog?.dismiss() }
            .show()
        if (shareAfterShow) {
            // Posting defers the automatic share until after show(), so the isShowing check inside
            // share can pass.
            view.post { share() }
        }
    }

    private fun captureScope(): Scope? {
        // Returns null when the audio owner is not current, when no account can be captured, or
        // when the card id is blank. mCard's id is preferred over mCardId.
        if (!activity.audioController.isOwnerCurrent) return null
        val owner = RecordingAudioSource.captureAccount(activity) ?: return null
        val card = (activity.mCard?.card_id ?: activity.mCardId).takeIf { it.isNotBlank() }
            ?: return null
        return Scope(owner, card, activity.mCard?.payload?.links?.rawTranscriptId)
    }

    /**
     * A file rewritten to the same length still fails here if its modification time changed.
     */
    private fun valid(value: Ready): Boolean {
        return scopeMatches(value.scope) &&
            value.isCurrent() &&
            value.file.isFile &&
            value.file.length() == value.size &&
            value.size > 0L &&
            value.file.lastModified() == value.modified
    }

    // A missing raw transcript id in the current scope matches any stored one.
    private fun scopeMatches(scope: Scope): Boolean {
        // With a current raw of null, a stored "a" matches. With a current raw of "a", a stored
        // null does not match.
        val current = captureScope() ?: return false
        return current.owner == scope.owner &&
            current.card == scope.card &&
            (current.raw == null || current.raw == scope.raw)
    }

    private fun restore(state: Bundle?) {
        if (state == null) return
        val path = state.getString("path") ?: return
        // Only files inside the app's own export directories are restored.
        val allowedRoots = listOf(
            File(activity.cacheDir, "export").canonicalFile,
            activity.getExternalFilesDir("audioFile")?.let { File(it, "exports").canonicalFile },
        ).filterNotNull()
        // Canonicalizing resolves ".." and symlinks before the prefix test. The appended separator
        // keeps a sibling such as "exportX" from matching "export".
        val file = File(path).canonicalFile
        if (allowedRoots.none { file.path.startsWith(it.path + File.separator) }) return
        if (!file.isFile) return
        val owner = state.getString("owner") ?: return
        val card = state.getString("card") ?: return
        val mime = state.getString("mime") ?: return
        // Only MIME types of known export formats are accepted from the saved bundle.
        val allowedMimes = TextExportFormat.entries.map { it.mimeType } +
            AudioExportFormat.entries.map { it.mimeType } +
            AudioExportSourceFormat.originalMimeTypes
        if (mime !in allowedMimes) return
        val scope = Scope(
            AccountEpochToken(state.getLong("generation"), owner),
            card,
            state.getString("raw"),
        )
        val value = Ready(
            file,
            mime,
            state.getString("title").orEmpty(),
            scope,
            state.getLong("size"),
            state.getLong("modified"),
        ) { scopeMatches(scope) }
        ready = value
        if (state.getBoolean("saving")) saving = value
        restoring = true
    }

    // Only a freshly created, empty and deletable document is accepted as the save target.
    private fun isNewEmptyDocument(uri: Uri): Boolean = runCatching {
        // A uri from this app's own FileProvider is never a save target.
        if (uri.authority == "${activity.packageName}.fileprovider") return@runCatching false
        if (!DocumentsContract.isDocumentUri(activity, uri)) return@runCatching false
        activity.contentResolver.query(
            uri,
            arrayOf(DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_FLAGS),
            null,
            null,
            null,
        )?.use { cursor ->
            val sizeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
            val flagsIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS)
            // An empty cursor fails moveToFirst. The delete flag is required so that a failed copy
            // can be removed again.
            cursor.moveToFirst() &&
                sizeIndex >= 0 &&
                flagsIndex >= 0 &&
                !cursor.isNull(sizeIndex) &&
                cursor.getLong(sizeIndex) == 0L &&
                cursor.getInt(flagsIndex) and DocumentsContract.Document.FLAG_SUPPORTS_DELETE != 0
        } ?: false
    }.getOrDefault(false)

    private suspend fun discardDocument(uri: Uri) {
        // Runs even when the caller is cancelled, and a failed delete is ignored.
        withContext(NonCancellable + Dispatchers.IO) {
            runCatching { DocumentsContract.deleteDocument(activity.contentResolver, uri) }
        }
    }

    private companion object {
        /**
         * Key under which the pending offer is stored in the saved-state registry.
         */
        const val STATE_KEY = "meeting.completed-export-delivery"
    }
}
