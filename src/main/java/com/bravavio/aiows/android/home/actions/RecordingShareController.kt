/*
 * Links the callbacks of the recording share sheet to concrete actions. Copy-link and send-to-apps
 * first fetch a share link for the card in the lifecycleOwner's coroutine scope, then either copy
 * it or offer it through the system chooser. Fetch failures become toasts. Copy-transcript and
 * copy-summary load the card's content, check that the requested part exists, format it as plain
 * text and copy it. Back and export are passed through unchanged.
 */
package com.bravavio.aiows.android.home.actions

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.ClipboardUtils
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.trans.export.ExportContentKind
import com.bravavio.aiows.android.trans.export.ExportContentResolver
import com.bravavio.aiows.android.trans.export.TextExportFormat
import com.bravavio.aiows.android.trans.export.TextExportFormatter
import com.bravavio.aiows.android.trans.export.TextExportOptions
import com.bravavio.aiows.android.trans.export.hasContent
import kotlinx.coroutines.launch

/** 录音行“更多”分享入口编排 */
object RecordingShareController {

    /**
     * Asynchronous work runs in lifecycleOwner's lifecycleScope and is cancelled with it. The
     * activity supplies strings, toasts, the clipboard and the chooser. A null onExport is handed
     * to the sheet as null.
     */
    fun show(
        activity: AppCompatActivity,
        lifecycleOwner: LifecycleOwner,
        cardId: String,
        recordingTitle: String,
        onBack: () -> Unit,
        onExport: (() -> Unit)?,
    ) {
        RecordingShareSheet.show(
            context = activity,
            recordingTitle = recordingTitle,
            onBack = onBack,
            onCopyLink = {
                withShareLink(activity, lifecycleOwner, cardId) { url ->
                    copyShareLink(activity, url)
                }
            },
            onSendToApps = {
                withShareLink(activity, lifecycleOwner, cardId) { url ->
                    sendShareLink(activity, url, recordingTitle)
                }
            },
            onCopyTranscript = { copyContent(activity, lifecycleOwner, cardId, ExportContentKind.TRANSCRIPT) },
            onCopySummary = { copyContent(activity, lifecycleOwner, cardId, ExportContentKind.SUMMARY) },
            onExport = onExport,
        )
    }

    /**
     * Each call launches a new coroutine with its own fetch, so two quick taps make two requests.
     */
    private fun withShareLink(
        activity: AppCompatActivity,
        lifecycleOwner: LifecycleOwner,
        cardId: String,
        onReady: (String) -> Unit,
    ) {
        lifecycleOwner.lifecycleScope.launch {
            // lifecycleScope runs on the main dispatcher, so onReady can touch the UI. It runs
            // only on Success, never after a failure.
            when (val result = ShareLinkRepository.fetchShareLink(ShareTarget.Recording(cardId))) {
                is ShareLinkResult.Success -> onReady(result.url)
                is ShareLinkResult.Failed -> {
                    // The when is an expression over the failure kind, so it must list every kind.
                    // A new kind will not compile until it gets a message here.
                    val text = when (result.kind) {
                        ShareLinkFailureKind.SOURCE_NOT_FOUND -> R.string.share_link_source_not_found
                        ShareLinkFailureKind.SOURCE_NOT_COMPLETE -> R.string.share_link_source_not_complete
                        ShareLinkFailureKind.RETRY_LATER -> R.string.share_link_retry_later
                    }
                    ToastHelper.showMessage(activity, text)
                }
            }
        }
    }

    private fun copyShareLink(activity: AppCompatActivity, url: String) {
        ClipboardUtils.copyTextToClipboard(
            activity,
            url,
            activity.getString(R.string.recording_share_link_copied),
        )
    }

    private fun sendShareLink(activity: AppCompatActivity, url: String, title: String) {
        // The recording title becomes the subject and the URL the body. Wrapping the intent in
        // createChooser asks the user to pick a target app every time.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, url)
        }
        activity.startActivity(
            Intent.createChooser(intent, activity.getString(R.string.recording_share_title)),
        )
    }

    private fun copyContent(
        activity: AppCompatActivity,
        lifecycleOwner: LifecycleOwner,
        cardId: String,
        kind: ExportContentKind,
    ) {
        lifecycleOwner.lifecycleScope.launch {
            // A null result means the card's content could not be loaded, which shows a general
            // failure toast.
            val content = ExportContentResolver.resolveByCardId(activity, cardId)
            if (content == null) {
                ToastHelper.showMessage(activity, R.string.recording_share_content_failed)
                return@launch
            }
            // Any kind other than TRANSCRIPT gets the summary message, both here and in the
            // confirmation below.
            if (!content.hasContent(kind)) {
                ToastHelper.showMessage(
                    activity,
                    if (kind == ExportContentKind.TRANSCRIPT) {
                        R.string.recording_share_no_transcript
                    } else {
                        R.string.recording_share_no_summary
                    },
                )
                return@launch
            }
            // Clipboard copies always use the TXT format, whatever format an export would use.
            val options = TextExportOptions(kind = kind, format = TextExportFormat.TXT)
            val text = TextExportFormatter.format(
                content = content,
                options = options,
                labels = ExportContentResolver.labels(activity),
            )
            // The confirmation text matches the kind that was copied, so a summary copy reports
            // "summary copied".
            ClipboardUtils.copyTextToClipboard(
                activity,
                text,
                activity.getString(
                    if (kind == ExportContentKind.TRANSCRIPT) {
                        R.string.recording_share_copied_transcript
                    } else {
                        R.string.recording_share_copied_summary
                    },
                ),
            )
        }
    }
}
