/*
 * Shows the user's own voiceprint and the contacts' voiceprints, and lets the user play the
 * registered recording, re-record, delete entries after a confirmation dialog, and flip the two
 * recognition switches. Each resume reloads both the voiceprint summary and the settings. Every
 * async result arrives through MemoryRepository.subscribeUi and is ignored once the activity is
 * finishing or destroyed. All subscriptions go into one CompositeDisposable that is cleared in
 * onDestroy. selfEntry and selfPatchInFlight are the screen state that the click handlers consult
 * between loads.
 */
package com.bravavio.aiows.android.voiceprint.view

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityVoiceprintManageBinding
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.network.bean.ContactsDeletionState
import com.bravavio.aiows.android.memory.network.bean.VoiceprintEntryBean
import com.bravavio.aiows.android.upload.OwnedAudioUpload
import com.bravavio.aiows.android.voiceprint.VoiceprintConsentGate
import com.bravavio.aiows.android.voiceprint.VoiceprintEntryFormatter
import com.bravavio.aiows.android.voiceprint.VoiceprintPlayback
import com.bravavio.aiows.android.voiceprint.VoiceprintRepository
import com.bravavio.aiows.android.voiceprint.VoiceprintSettingsStore
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.rx3.await

/**
 * 声纹管理页：展示本人、联系人声纹状态，支持播放录音 / 重录 / 删除，以及隐私设置。
 */
class VoiceprintManageActivity : BaseActivity() {

    companion object {
        /**
         * These are the deletion states in which contact recognition, while switched off, cannot
         * be switched back on. DONE and NONE are absent, so re-enabling is allowed after a
         * completed deletion or when no deletion was made.
         */
        private val BLOCKING_DELETION_STATES = setOf(
            ContactsDeletionState.PENDING,
            ContactsDeletionState.FAILED,
            ContactsDeletionState.UNKNOWN
        )
    }

    private lateinit var binding: ActivityVoiceprintManageBinding
    private val disposables = CompositeDisposable()
    /**
     * Kept apart from the composite so a repeated load can remove the previous subscription, which
     * CompositeDisposable.remove also disposes, instead of stacking callbacks.
     */
    private var loadDisposable: Disposable? = null
    private var settingsDisposable: Disposable? = null
    /**
     * Held so that only one confirmation shows at a time and so onDestroy can dismiss it.
     */
    private var confirmDialog: FigDialog? = null
    private lateinit var playback: VoiceprintPlayback
    /**
     * Assigned only on a successful load, so a failed reload keeps the previous entry for the
     * delete button.
     */
    private var selfEntry: VoiceprintEntryBean? = null
    /**
     * True from sending a self-switch change until its result arrives. While true, further toggles
     * are ignored and the switch stays disabled.
     */
    private var selfPatchInFlight = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVoiceprintManageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyWindowInsets()

        playback = VoiceprintPlayback(
            activity = this,
            onPlayingChanged = { playing ->
                binding.btnSelfPlay.setText(
                    if (playing) R.string.voiceprint_stop_playback else R.string.voiceprint_play_registered
                )
            },
            onError = {
                ToastHelper.showMessage(this, R.string.voiceprint_playback_failed)
            }
        )

        binding.btnSelfPlay.setOnClickListener {
            // The lambda yields the audio URL or null. It yields null when no upload token is
            // captured, when the repository result is not Success, or when the URL is not https.
            playback.toggle {
                val token = OwnedAudioUpload.capture(this)
                    ?: return@toggle null
                (MemoryRepository.getVoiceprintAudio(token)
                    .subscribeOn(Schedulers.io())
                    .await() as? MemoryResult.Success)?.data?.url
                    ?.takeIf { it.startsWith("https://") }
            }
        }
        ClickEffectUtils.playClickEffect(binding.backBtn)
        binding.backBtn.setOnClickListener { finish() }
        binding.btnSelfRecord.setOnClickListener {
            // Stops any playing recording before leaving for the recorder.
            playback.stop()
            VoiceprintRecordActivity.start(this)
        }
        binding.btnSelfDelete.setOnClickListener {
            // Taps are ignored until a summary has loaded a self entry.
            selfEntry?.let { entry ->
                playback.stop()
                confirmDelete(entry, isSelf = true)
            }
        }
        binding.tvLoadError.setOnClickListener { load() }
        // A click listener fires only on user taps, so the programmatic isChecked updates in
        // renderSettings do not re-trigger a settings change.
        binding.switchRecognizeSelf.setOnClickListener {
            onSelfSwitchToggled(binding.switchRecognizeSelf.isChecked)
        }
        binding.switchRecognizeContacts.setOnClickListener {
            onContactsSwitchToggled(binding.switchRecognizeContacts.isChecked)
        }
        binding.btnDeletionRetry.setOnClickListener { retryDeletion() }
        binding.btnReconfirm.setOnClickListener {
            startActivity(
                ContactsRecognitionConsentActivity.intent(this, ContactsRecognitionConsentActivity.Mode.ENABLE)
            )
        }
    }

    private fun applyWindowInsets() {
        // The original paddings are captured once, so each insets dispatch adds the bar sizes to
        // them instead of accumulating on padding that was already increased.
        val initialToolbarTop = binding.toolbar.paddingTop
        val initialBottom = binding.contentScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = initialToolbarTop + systemBars.top)
            binding.contentScroll.updatePadding(bottom = initialBottom + systemBars.bottom)
            insets
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up changes made in the record and consent screens.
        load()
        loadSettings()
    }

    private fun load() {
        binding.loadingProgress.isVisible = true
        binding.tvLoadError.isGone = true
        // Drops a still-running earlier load so that only the latest result renders.
        loadDisposable?.let(disposables::remove)
        loadDisposable = MemoryRepository.subscribeUi(VoiceprintRepository.summary()) { result ->
            if (isFinishing || isDestroyed) return@subscribeUi
            binding.loadingProgress.isGone = true
            when (result) {
                is MemoryResult.Success -> {
                    selfEntry = result.data.self
                    renderSelf(result.data.self)
                    // A null contacts list counts as empty, and only entries whose hasAny is true
                    // get a row.
                    renderContacts(result.data.contacts.orEmpty().filter { it.hasAny })
                }
                else -> binding.tvLoadError.isVisible = true
            }
        }.also(disposables::add)
    }

    private fun loadSettings() {
        settingsDisposable?.let(disposables::remove)
        // The callback ignores its result and renders from the store's cache, so a failed load
        // leaves whatever was cached before.
        settingsDisposable = MemoryRepository.subscribeUi(VoiceprintSettingsStore.load()) {
            if (isFinishing || isDestroyed) return@subscribeUi
            renderSettings()
        }.also(disposables::add)
    }

    private fun renderSettings() {
        val settings = VoiceprintSettingsStore.cachedSettings
        // The whole card stays hidden until some settings have been cached.
        binding.recognitionCard.isVisible = settings != null
        if (settings == null) return

        binding.switchRecognizeSelf.isChecked = settings.recognizeSelfEnabled
        binding.switchRecognizeSelf.isEnabled = !selfPatchInFlight
        binding.switchRecognizeContacts.isChecked = settings.recognizeContactsEnabled
        val deletionState = settings.deletionState
        // For example, contacts off with FAILED disables the switch, shows the failed and blocked
        // lines, and shows the retry button. Contacts on with PENDING leaves the switch enabled
        // and shows only the pending line.
        val reenableBlocked = !settings.recognizeContactsEnabled &&
            deletionState in BLOCKING_DELETION_STATES
        binding.switchRecognizeContacts.isEnabled = !reenableBlocked

        val deletionLines = mutableListOf<String>()
        when (deletionState) {
            ContactsDeletionState.PENDING,
            ContactsDeletionState.UNKNOWN -> deletionLines.add(getString(R.string.voiceprint_contacts_deletion_pending))
            ContactsDeletionState.FAILED -> deletionLines.add(getString(R.string.voiceprint_contacts_deletion_failed))
            // A completed deletion is reported only while contact recognition is off.
            ContactsDeletionState.DONE -> if (!settings.recognizeContactsEnabled) {
                deletionLines.add(getString(R.string.voiceprint_contacts_deletion_done))
            }
            ContactsDeletionState.NONE -> Unit
        }
        if (reenableBlocked) deletionLines.add(getString(R.string.voiceprint_contacts_reenable_blocked))
        binding.tvDeletionState.isVisible = deletionLines.isNotEmpty()
        // Lines are joined with newlines, and an empty list hides the text view.
        binding.tvDeletionState.text = deletionLines.joinToString(separator = "\n")

        binding.btnDeletionRetry.isVisible = deletionState == ContactsDeletionState.FAILED
        binding.btnReconfirm.isVisible = VoiceprintSettingsStore.needsConsentReconfirmation
    }

    private fun onSelfSwitchToggled(enabled: Boolean) {
        if (selfPatchInFlight) return
        // The flag is set before subscribing, and the render below immediately disables the
        // switch.
        selfPatchInFlight = true
        disposables.add(
            MemoryRepository.subscribeUi(VoiceprintSettingsStore.setSelfEnabled(enabled)) { result ->
                selfPatchInFlight = false
                // The flag is cleared before the lifecycle check, so it never stays stuck true.
                if (isFinishing || isDestroyed) return@subscribeUi
                if (result !is MemoryResult.Success) {
                    ToastHelper.showMessage(this, R.string.voiceprint_update_failed)
                }
                renderSettings()
            }
        )
        renderSettings()
    }

    private fun onContactsSwitchToggled(enabled: Boolean) {
        // The tap has already flipped the switch. Re-rendering restores the cached value, because
        // the actual change is made on the consent screen and shows up after onResume reloads.
        renderSettings()
        val mode = if (enabled) {
            ContactsRecognitionConsentActivity.Mode.ENABLE
        } else {
            ContactsRecognitionConsentActivity.Mode.DISABLE
        }
        startActivity(ContactsRecognitionConsentActivity.intent(this, mode))
    }

    private fun retryDeletion() {
        // The button is disabled to prevent duplicate requests while the disable call runs, and is
        // re-enabled when it answers.
        binding.btnDeletionRetry.isEnabled = false
        disposables.add(
            MemoryRepository.subscribeUi(VoiceprintSettingsStore.disableContacts()) { result ->
                if (isFinishing || isDestroyed) return@subscribeUi
                binding.btnDeletionRetry.isEnabled = true
                if (result is MemoryResult.Success) {
                    renderSettings()
                    // On success, both the settings and the contact list are redrawn, since the
                    // deletion may have removed contact entries.
                    load()
                } else {
                    ToastHelper.showMessage(this, R.string.voiceprint_contacts_disable_failed)
                }
            }
        )
    }

    private fun renderSelf(entry: VoiceprintEntryBean?) {
        // This is null when there is no self entry, which also hides the delete button below.
        val sourceText = entry?.let { VoiceprintEntryFormatter.describe(this, it) }
        val readingText = getString(
            if (entry?.hasReading == true) R.string.voiceprint_reading_recorded
            else R.string.voiceprint_reading_none
        )
        // The reading line is always present, and listOfNotNull drops the missing source line.
        binding.tvSelfStatus.text = listOfNotNull(readingText, sourceText).joinToString(separator = "\n")
        // The button is hidden unless reading.audioAvailable is exactly true, so it is also hidden
        // for a null entry or reading.
        binding.btnSelfPlay.isVisible = entry?.reading?.audioAvailable == true
        binding.btnSelfRecord.setText(
            if (entry?.hasReading == true) R.string.voiceprint_self_rerecord else R.string.voiceprint_self_record
        )
        binding.btnSelfDelete.isVisible = sourceText != null
    }

    private fun renderContacts(entries: List<VoiceprintEntryBean>) {
        // Rows are rebuilt from scratch on every load, discarding old views and their listeners.
        binding.contactsContainer.removeAllViews()
        binding.contactsContainer.isGone = entries.isEmpty()
        binding.tvContactsEmpty.isVisible = entries.isEmpty()
        val inflater = LayoutInflater.from(this)
        for (entry in entries) {
            val row = inflater.inflate(R.layout.item_voiceprint_entry, binding.contactsContainer, false)
            row.findViewById<TextView>(R.id.tv_entry_name).text =
                entry.name?.takeIf { it.isNotBlank() } ?: getString(R.string.voiceprint_unnamed_contact)
            row.findViewById<TextView>(R.id.tv_entry_detail).text =
                VoiceprintEntryFormatter.describeRow(this, entry)
            row.findViewById<ImageView>(R.id.btn_entry_delete).setOnClickListener {
                confirmDelete(entry, isSelf = false)
            }
            binding.contactsContainer.addView(row)
        }
    }

    private fun confirmDelete(entry: VoiceprintEntryBean, isSelf: Boolean) {
        // Entries without a non-blank contactCardId cannot be deleted, so the tap does nothing.
        val id = entry.contactCardId?.takeIf { it.isNotBlank() } ?: return
        val dialog = confirmDialog
        // A second tap while the dialog is open is ignored.
        if (dialog?.isShowing == true) return
        confirmDialog = FigDialog.Builder(this)
            .setTitle(R.string.voiceprint_delete_confirm_title)
            .setMessage(if (isSelf) R.string.voiceprint_delete_confirm_self else R.string.voiceprint_delete_confirm_contact)
            .setPrimaryAction(R.string.voiceprint_delete, FigDialog.ActionTone.DESTRUCTIVE) {
                delete(id, isSelf)
            }
            .setSecondaryAction(R.string.cancel)
            .setOnDismissListener { confirmDialog = null }
            .show()
    }

    private fun delete(contactCardId: String, isSelf: Boolean) {
        disposables.add(
            MemoryRepository.subscribeUi(VoiceprintRepository.delete(contactCardId)) { result ->
                if (isFinishing || isDestroyed) return@subscribeUi
                if (result is MemoryResult.Success) {
                    // Deleting one's own voiceprint also revokes the consent gate before the list
                    // reloads.
                    if (isSelf) VoiceprintConsentGate.revoke()
                    load()
                } else {
                    ToastHelper.showMessage(this, R.string.voiceprint_delete_failed)
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes every pending load, settings, patch and delete subscription. The
        // dialog is dismissed so it does not outlive its window.
        disposables.clear()
        confirmDialog?.dismiss()
        confirmDialog = null
    }
}
