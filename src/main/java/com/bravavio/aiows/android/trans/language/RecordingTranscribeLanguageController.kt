/*
 * Drives the transcription-language entry shown during a recording. It labels the entry, opens a
 * picker sheet, and loads the language list in the background. `refresh` fetches on an IO thread
 * and re-renders on the main thread if the activity is still alive. `render` hides the entry
 * unless the feature is available, a recording is active and the list is non-empty. Picking a
 * language calls `select` and then re-renders. The owner must call `onDestroy` to dispose a
 * pending fetch and dismiss an open sheet.
 */
package com.bravavio.aiows.android.trans.language

import android.app.Activity
import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

internal class RecordingTranscribeLanguageController(
    private val activity: Activity,
    private val entry: View,
    private val label: TextView,
    private val mode: TranscribeLanguageMode,
    private val isAvailable: () -> Boolean,
    private val currentSelection: () -> String?,
    private val select: (String) -> Boolean,
    private val languages: () -> List<TranscribeLanguage> = {
        TranscriptionLanguageRepository.cachedLanguages(mode)
    }
) {
    private var dialog: Dialog? = null
    private var refreshDisposable: Disposable? = null
    private var recordingActive = false
    // Set when the first fetch starts, so later non-forced refreshes are skipped once the cached
    // list is non-empty.
    private var refreshedOnce = false

    init {
        entry.setOnClickListener { showPicker() }
    }

    fun refresh(force: Boolean = false) {
        if (!isAvailable()) return
        // A forced refresh disposes any in-flight fetch and starts over. A non-forced one returns
        // while a fetch is running, or after the first fetch if languages are already cached.
        if (force) {
            refreshDisposable?.dispose()
        } else {
            if (refreshDisposable?.isDisposed == false) return
            if (refreshedOnce && languages().isNotEmpty()) return
        }
        refreshedOnce = true
        refreshDisposable = TranscriptionLanguageRepository.refresh(mode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { _ ->
                    refreshDisposable = null
                    // The emitted value is ignored; `render` reads the list again through
                    // `languages()`.
                    if (!activity.isFinishing && !activity.isDestroyed) render()
                },
                { error ->
                    refreshDisposable = null
                    Log.w(TAG, "refresh transcription languages failed: ${error.javaClass.simpleName}")
                }
            )
    }

    fun setRecordingActive(active: Boolean) {
        recordingActive = active
        // Ending the recording hides the entry, so an open picker is closed as well.
        if (!active) dialog?.dismiss()
        render()
    }

    fun render() {
        val visibleLanguages = visibleLanguages()
        entry.visibility = if (visibleLanguages.isEmpty()) View.GONE else View.VISIBLE
        if (visibleLanguages.isEmpty()) return

        // Both null and "auto" show the automatic label. A code missing from the visible list is
        // shown as the raw code.
        val selected = currentSelection()?.takeUnless { it == "auto" }
        val summary = when {
            selected == null -> activity.getString(R.string.recording_transcribe_language_entry_auto)
            else -> visibleLanguages.firstOrNull { it.code == selected }?.name ?: selected
        }
        label.text = summary
        entry.contentDescription = activity.getString(
            R.string.recording_transcribe_language_entry_cd,
            activity.getString(R.string.recording_transcribe_language_title),
            summary
        )
    }

    private fun visibleLanguages(): List<TranscribeLanguage> =
        if (isAvailable() && recordingActive) {
            languages()
        } else {
            emptyList()
        }

    private fun showPicker() {
        // A second tap while a sheet is showing does not stack another sheet.
        dialog?.takeIf { it.isShowing }?.let { return }
        val options = visibleLanguages()
        if (options.isEmpty()) return
        // The dismiss listener clears the field only if it still refers to this sheet, so a late
        // dismiss of an older sheet cannot drop a newer one.
        dialog = RecordingTranscribeLanguageSheet.show(
            activity,
            options,
            currentSelection()
        ) { code ->
            if (!select(code)) {
                // A failed selection is only logged; `render` still runs and shows whatever
                // `currentSelection` now returns.
                Log.w(TAG, "transcribe language not applied: recording service unavailable")
            }
            render()
        }.also { picker ->
            picker.setOnDismissListener { if (dialog === picker) dialog = null }
        }
    }

    fun onDestroy() {
        refreshDisposable?.dispose()
        refreshDisposable = null
        dialog?.dismiss()
        dialog = null
    }

    private companion object {
        const val TAG = "TranscribeLanguage"
    }
}
