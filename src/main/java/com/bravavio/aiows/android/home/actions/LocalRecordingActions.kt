/*
 * Builds the action sheet for one recording and routes each choice either to a caller callback or
 * to this class's own export and delete paths. Deleting happens in two stages. confirmDelete shows
 * a dialog, and its primary action hands off to delete, which re-reads and re-checks the row on
 * the IO dispatcher before removing it. Both stages share the deleting flag, so each instance has
 * at most one confirmation or deletion pending. Callers learn the outcome through onFinished,
 * which gets false for a refused, cancelled or failed delete.
 */
package com.bravavio.aiows.android.home.actions

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.filesync.LocalRecordingDeletion
import com.bravavio.aiows.android.common.dialog.FigActionSheet
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.DeviceRecordingTitlePolicy
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Actions for local recordings: the action menu, delete confirmation and audio export.
 *
 * Deletion only proceeds while the account and the stored row still match the row the user chose.
 */
class LocalRecordingActions(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Set when a confirmation opens. It is cleared only when the dialog is dismissed without
     * confirming, or after the background delete returns a result.
     */
    private var deleting: Boolean = false

    /**
     * Falls back in order: a non-blank stored title, then the display title derived from fileName,
     * then the generic recording string. For example, a title of "  " whose fileName yields ""
     * resolves to the generic string.
     */
    fun title(row: CardFileInfoEntity): String {
        val cardTitle = row.title?.takeIf { title -> title.isNotBlank() }
        if (cardTitle != null) {
            return cardTitle
        }
        val fileTitle = DeviceRecordingTitlePolicy.displayTitle(row.fileName)
        return fileTitle.ifBlank { context.getString(R.string.fig_recording_title) }
    }

    fun showMenu(
        row: CardFileInfoEntity,
        onOpen: () -> Unit,
        onUpload: (() -> Unit)?,
        onSelectMultiple: (() -> Unit)? = null,
        onDelete: () -> Unit,
    ) {
        // Optional entries are built only when their callback is non-null, and listOfNotNull drops
        // the rest. The sheet therefore shows three to five actions in this fixed order.
        FigActionSheet.show(
            context,
            title(row),
            listOfNotNull(
                FigActionSheet.Action(
                    labelRes = R.string.entry_play_audio,
                    iconRes = R.drawable.ic_fig_recording_menu_export_audio,
                ) {
                    onOpen()
                },
                onUpload?.let { uploadAction ->
                    FigActionSheet.Action(
                        labelRes = R.string.device_import_upload_transcribe,
                        iconRes = R.drawable.ic_recording_cloud_upload,
                    ) {
                        uploadAction()
                    }
                },
                onSelectMultiple?.let { selectAction ->
                    FigActionSheet.Action(
                        labelRes = R.string.home_card_menu_select,
                        iconRes = R.drawable.ic_fig_recording_menu_multi,
                    ) {
                        selectAction()
                    }
                },
                FigActionSheet.Action(
                    labelRes = R.string.fig_recording_menu_export_audio,
                    iconRes = R.drawable.ic_fig_multi_export,
                ) {
                    // Export is handled here rather than through a callback, using the row
                    // captured when the menu was built.
                    exportAudio(row)
                },
                FigActionSheet.Action(
                    labelRes = R.string.fig_recording_menu_delete,
                    iconRes = R.drawable.ic_fig_note_menu_delete,
                    tone = FigActionSheet.ActionTone.DESTRUCTIVE,
                ) {
                    onDelete()
                },
            ),
        )
    }

    fun confirmDelete(
        row: CardFileInfoEntity,
        onConfirmed: () -> Unit = {},
        onFinished: (Boolean) -> Unit,
    ) {
        // A second request while one is pending is refused at once instead of stacking another
        // dialog.
        if (deleting) {
            onFinished(false)
            return
        }
        deleting = true
        // Records that the primary action ran. If the dismiss listener also fires afterwards, it
        // then neither reports false nor clears the flag while the delete is still running.
        var confirmed = false
        // Rows with a null or blank cardId get the unsynced wording in the message.
        FigDialog.Builder(context)
            .setTitle(R.string.local_draft_delete_confirm_title)
            .setMessage(
                if (row.cardId.isNullOrBlank()) R.string.local_draft_delete_confirm_desc_unsynced
                else R.string.local_draft_delete_confirm_desc,
            )
            .setPrimaryAction(R.string.home_card_delete, FigDialog.ActionTone.DESTRUCTIVE) {
                confirmed = true
                onConfirmed()
                delete(row, onFinished)
            }
            .setSecondaryAction(android.R.string.cancel)
            .setOnDismissListener {
                if (!confirmed) {
                    deleting = false
                    onFinished(false)
                }
            }
            .show()
    }

    private fun delete(row: CardFileInfoEntity, onFinished: (Boolean) -> Unit) {
        // The owner fingerprint is captured at confirmation time. If the account changes before
        // the background work runs, the later comparison fails and the delete is abandoned.
        val expectedOwner = AccountEpochGates.get(context).snapshot().ownerFingerprint
        scope.launch {
            val success = withContext(Dispatchers.IO) {
                try {
                    val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
                    // Re-reading by id catches a row that was removed or replaced meanwhile. A
                    // missing row, a changed account or a different deviceFileKey each return
                    // false without deleting anything.
                    val current = dao.queryById(row.id) ?: return@withContext false
                    val currentOwner = AccountEpochGates.get(context).snapshot().ownerFingerprint
                    if (expectedOwner != currentOwner) return@withContext false
                    if (current.deviceFileKey != row.deviceFileKey) return@withContext false
                    // Because && binds tighter than ||, a row with a null ownerFingerprint skips
                    // the owner match. A row with an owner must match the captured one, and every
                    // row must still pass the eligibility check.
                    val currentScoped = current.ownerFingerprint != null
                    if (currentScoped && current.ownerFingerprint != expectedOwner ||
                        !HomeCardActionEligibility.canManageLocalRecording(current)
                    ) {
                        return@withContext false
                    }
                    LocalRecordingDeletion.delete(context, current)
                    true
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (failure: Exception) {
                    // Only the exception's class name is logged, not its message.
                    Log.w(TAG, "local recording delete failed: ${failure.javaClass.simpleName}")
                    false
                }
            }
            // Runs after withContext returns, on the scope's own dispatcher. The flag is cleared
            // and the toast shown before the caller hears the result.
            deleting = false
            Toast.makeText(
                context,
                if (success) R.string.home_card_delete_success else R.string.home_card_delete_failed,
                Toast.LENGTH_SHORT,
            ).show()
            onFinished(success)
        }
    }

    private fun exportAudio(row: CardFileInfoEntity) {
        val file = LocalRecordingDeletion.audioFile(context, row)
        // A missing path, a directory or a zero-length file are all refused before any share URI
        // is built.
        if (!file.isFile || file.length() <= 0L) {
            Toast.makeText(context, R.string.audio_file_missing, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // getUriForFile throws if the file lies outside the paths configured for this
            // authority. That error and a failed startActivity both end in the catch below.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file,
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "audio/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI through the granted permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(
                Intent.createChooser(
                    intent,
                    context.getString(R.string.fig_recording_menu_export_audio),
                ),
            )
        } catch (exception: Exception) {
            Log.w(TAG, "local recording export failed: ${exception.javaClass.simpleName}")
            Toast.makeText(
                context,
                context.getString(R.string.export_failed_reason, exception.message.orEmpty()),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private companion object {
        const val TAG = "LocalRecordingActions"
    }
}
