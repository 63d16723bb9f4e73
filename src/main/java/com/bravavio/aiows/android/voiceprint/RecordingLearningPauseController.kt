/*
 * Drives a status label that shows whether recording learning is paused for one card, and a dialog
 * that lets the user flip that state. bind chooses the card and either reads the state from
 * RecordingLearningPauseStore, seeds it for a new card, or starts a load. render reads the store
 * again on every change, so the label always reflects the store and not a local copy. A tap opens
 * the dialog, and its primary action sends the opposite state through setPaused. All subscriptions
 * share one CompositeDisposable, which onDestroy clears.
 */
package com.bravavio.aiows.android.voiceprint

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class RecordingLearningPauseController(
    private val activity: Activity,
    private val statusView: TextView,
) {
    /**
     * Holds the settings, load and patch subscriptions so that onDestroy can dispose them
     * together.
     */
    private val disposables = CompositeDisposable()
    private var dialog: FigDialog? = null
    private var cardId: String? = null
    /**
     * Card whose load is still pending, so a repeated bind for the same card does not start a
     * second request.
     */
    private var loadingCardId: String? = null
    /**
     * Latest load subscription, kept so the next bind can remove and dispose it before starting
     * another.
     */
    private var pauseDisposable: Disposable? = null
    /**
     * True from the start of a patch until its result arrives; while it is set, taps are ignored.
     */
    private var patchInFlight = false

    init {
        statusView.setOnClickListener { onStatusClicked() }

        disposables.add(
            MemoryRepository.subscribeUi(VoiceprintSettingsStore.loadCachedFirst()) {
                // The callback can arrive after the activity has closed, so it renders only while
                // the activity is alive.
                if (!activity.isFinishing && !activity.isDestroyed) render()
            },
        )
    }

    fun bind(cardId: String?, freshlyCreated: Boolean = false) {
        // A null or blank id returns before the assignment, so the previously bound card stays in
        // place.
        this.cardId = cardId?.takeIf { it.isNotBlank() } ?: return
        // Already cached or currently loading for this card: only refresh the label.
        val paused = RecordingLearningPauseStore.pausedFor(this.cardId)
        // For example, binding card "a" twice while its load is pending only renders the second
        // time and issues no request.
        if (paused != null || loadingCardId == this.cardId) {
            render()
            return
        }
        // A card that was just created is seeded as not paused locally, without a network load.
        if (freshlyCreated) {
            RecordingLearningPauseStore.rememberFreshCard(this.cardId!!)
            render()
            return
        }
        loadingCardId = this.cardId
        render()
        // Removing the entry from the CompositeDisposable also disposes it, so a stale load for an
        // earlier card no longer calls back.
        pauseDisposable?.let(disposables::remove)
        val target = this.cardId!!
        val disposable = MemoryRepository.subscribeUi(RecordingLearningPauseStore.load(target)) {
            // Clears the flag only if no later bind has moved it to another card.
            if (loadingCardId == target) {
                loadingCardId = null
            }
            if (!activity.isFinishing && !activity.isDestroyed) {
                render()
            }
        }
        disposables.add(disposable)
        pauseDisposable = disposable
    }

    private fun render() {
        // The label stays hidden unless the card's state is known and contacts recognition is
        // exactly true; null counts as off.
        val paused = RecordingLearningPauseStore.pausedFor(cardId)
            ?.takeIf { VoiceprintSettingsStore.contactsRecognitionEnabled == true }
        statusView.visibility = if (paused == null) View.GONE else View.VISIBLE
        if (paused == null) return
        statusView.setText(
            if (paused) R.string.voiceprint_recording_status_paused
            else R.string.voiceprint_recording_status_on,
        )
    }

    private fun onStatusClicked() {
        val target = cardId ?: return
        // With no known state for this card there is nothing to toggle, so the tap does nothing.
        val paused = RecordingLearningPauseStore.pausedFor(target) ?: return
        // Prevents a second dialog and prevents toggling while an update is still pending.
        if (patchInFlight || dialog?.isShowing == true) return
        dialog = FigDialog.Builder(activity)
            .setTitle(R.string.voiceprint_recording_pause_title)
            .setMessage(R.string.voiceprint_recording_pause_body)
            .setPrimaryAction(
                if (paused) R.string.voiceprint_recording_resume_action
                else R.string.voiceprint_recording_pause_action,
            ) {
                // Sends the inverse of the state captured when the dialog opened, not the state at
                // the moment of the click.
                setPaused(target, !paused)
            }
            .setSecondaryAction(R.string.cancel)
            .setOnDismissListener { dialog = null }
            .show()
    }

    private fun setPaused(target: String, paused: Boolean) {
        patchInFlight = true
        disposables.add(
            MemoryRepository.subscribeUi(RecordingLearningPauseStore.setPaused(target, paused)) { result ->
                patchInFlight = false
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // Any non-success result shows a toast; render then shows whatever state the
                    // store now holds.
                    if (result !is MemoryResult.Success) {
                        ToastHelper.showMessage(activity, R.string.voiceprint_update_failed)
                    }
                    render()
                }
            },
        )
    }

    fun onDestroy() {
        // clear disposes every subscription but leaves the container usable; callbacks from
        // pending requests no longer run.
        disposables.clear()
        dialog?.dismiss()
        dialog = null
    }
}
