/*
 * Shows the phone's upload tasks in a list and lets the user discard or retry each one, reloading
 * the list on every resume and on each PendingPhoneCards emission. An account epoch token captured
 * in onCreate is compared with a fresh capture before and after suspending steps, and any mismatch
 * stops the work; in loadTasks it also closes the page. loadTasks pairs the tasks from
 * AudioUploadManager with each task's discard protection, and a generation counter ensures only
 * the newest load updates the screen. Discard runs in two steps: prepare a confirmation, then
 * discard with it after a destructive dialog, with discardBusy preventing overlapping discard work
 * and blocking retries meanwhile.
 */
package com.bravavio.aiows.android.upload

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import com.bravavio.aiows.android.common.telemetry.RecordingFlowIds
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityUploadStatusBinding
import java.io.File
import kotlinx.coroutines.launch

class UploadStatusActivity : BaseActivity() {

    private lateinit var binding: ActivityUploadStatusBinding
    /**
     * Incremented by every loadTasks call; a launched load applies its results only if no later
     * call has bumped it. For example, if loads 1 and 2 overlap, load 1 sees 1 != 2 and returns,
     * so only load 2 sets the adapter.
     */
    private var taskLoadGeneration = 0L
    /**
     * Null when capture returned nothing in onCreate; loadTasks then finishes the activity.
     */
    private var pageEpoch: AccountEpochToken? = null
    /**
     * True while prepare or discard is running; checked by discard clicks, the dialog's primary
     * action and retry clicks.
     */
    private var discardBusy = false
    private var aiConsentDialog: FigDialog? = null
    private var discardDialog: FigDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captured before any UI is set up, so every later comparison is against the owner at the
        // time the page was created.
        pageEpoch = OwnedAudioUpload.capture(applicationContext)
        binding = ActivityUploadStatusBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Edge-to-edge: pad toolbar top and list bottom by system bar insets
        val toolbarBaseTop = binding.toolbar.paddingTop
        // The base paddings are read once, outside the listener, so repeated inset dispatches add
        // the bar size to the original value instead of accumulating.
        val listBaseBottom = binding.recyclerView.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.setPadding(
                binding.toolbar.paddingLeft,
                toolbarBaseTop + systemBars.top,
                binding.toolbar.paddingRight,
                binding.toolbar.paddingBottom
            )
            binding.recyclerView.setPadding(
                binding.recyclerView.paddingLeft,
                binding.recyclerView.paddingTop,
                binding.recyclerView.paddingRight,
                listBaseBottom + systemBars.bottom
            )
            // The insets are returned rather than consumed, so child views still receive them.
            insets
        }

        binding.backBtn.setOnClickListener { finish() }

        binding.recyclerView.layoutManager = LinearLayoutManager(this)

        // Collection runs only while the activity is at least STARTED, and each emission triggers
        // a full reload. Because onResume also reloads, two loads can overlap, and the generation
        // counter keeps only the last one.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                PendingPhoneCards.updates.collect { loadTasks() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadTasks()
    }

    override fun onDestroy() {
        aiConsentDialog?.dismiss()
        aiConsentDialog = null
        discardDialog?.dismiss()
        discardDialog = null
        super.onDestroy()
    }

    private fun loadTasks() {
        val generation = ++taskLoadGeneration
        lifecycleScope.launch {
            if (pageEpoch == null) {
                finish()
                return@launch
            }
            // The account owner changed since the page opened, so the page closes instead of
            // showing another owner's tasks.
            if (OwnedAudioUpload.capture(applicationContext) != pageEpoch) {
                finish()
                return@launch
            }
            val allTasks = AudioUploadManager.getInstance(applicationContext).getAllTasks()
            // Checked again because getAllTasks suspends and ownership may have changed meanwhile.
            if (OwnedAudioUpload.capture(applicationContext) != pageEpoch) return@launch
            val discard = PhoneUploadDiscard(applicationContext)
            val discardStates = allTasks.associate { it.taskId to discard.protection(it) }
            if (generation != taskLoadGeneration) return@launch
            if (OwnedAudioUpload.capture(applicationContext) != pageEpoch) return@launch
            // AVAILABLE tasks go into the superseded set and RETAINED ones into the locally
            // referenced set. Any other protection value puts a task in neither set.
            val supersededTasks = discardStates.includingValue(PhoneUploadDiscardProtection.AVAILABLE)
            val locallyReferencedTasks = discardStates.includingValue(PhoneUploadDiscardProtection.RETAINED)
            binding.tvEmpty.visibility = if (allTasks.isEmpty()) View.VISIBLE else View.GONE
            // A new adapter replaces the old one on each load rather than updating it in place.
            binding.recyclerView.adapter = UploadStatusAdapter(allTasks, supersededTasks, locallyReferencedTasks,
                ::onDiscardClicked) { task ->
                onRetryClicked(task)
            }
        }
    }

    private fun onDiscardClicked(task: UploadTaskEntity) {
        // Ignores the click while a discard is running or a confirmation dialog is already open.
        if (discardBusy || discardDialog?.isShowing == true) return
        if (OwnedAudioUpload.capture(applicationContext) != pageEpoch) return
        discardBusy = true
        lifecycleScope.launch {
            val discard = PhoneUploadDiscard(applicationContext)
            // Any exception from prepare becomes null and is handled like a missing confirmation,
            // through showDiscardFailure.
            val confirmation = try {
                discard.prepare(task)
            } catch (e: Exception) {
                null
            }
            // Cleared before the epoch and lifecycle checks, so an early return cannot leave the
            // flag set.
            discardBusy = false
            if (OwnedAudioUpload.capture(applicationContext) != pageEpoch || isFinishing || isDestroyed) return@launch
            if (confirmation == null) {
                showDiscardFailure(discard, task)
                return@launch
            }
            discardDialog = FigDialog.Builder(this@UploadStatusActivity)
                .setTitle(R.string.parity_upload_discard)
                .setMessage(getString(
                    R.string.parity_upload_discard_confirmation,
                    File(task.localFilePath).name,
                ))
                .setPrimaryAction(
                    R.string.parity_upload_discard,
                    FigDialog.ActionTone.DESTRUCTIVE,
                ) {
                    // Checked again when tapped, because the dialog can stay open while ownership
                    // changes or another discard starts.
                    if (discardBusy || OwnedAudioUpload.capture(applicationContext) != pageEpoch) return@setPrimaryAction
                    discardBusy = true
                    lifecycleScope.launch {
                        val discarded = discard.discard(confirmation)
                        discardBusy = false
                        if (OwnedAudioUpload.capture(applicationContext) != pageEpoch) return@launch
                        if (discarded) {
                            ToastHelper.showMessage(
                                this@UploadStatusActivity,
                                getString(R.string.parity_upload_discard_done),
                                3000L,
                            )
                            // Reloads so the discarded task disappears from the list.
                            loadTasks()
                        } else {
                            showDiscardFailure(discard, task)
                        }
                    }
                }
                .setSecondaryAction(R.string.cancel)
                .show()
        }
    }

    private suspend fun showDiscardFailure(
        discard: PhoneUploadDiscard,
        task: UploadTaskEntity,
    ) {
        // Protection is read again to pick the message: RETAINED gets the retained text, anything
        // else the generic failure text.
        val retained = discard.protection(task) == PhoneUploadDiscardProtection.RETAINED
        if (OwnedAudioUpload.capture(applicationContext) != pageEpoch) return
        // Reloads even on failure, so the list reflects the task's current protection state.
        loadTasks()
        ToastHelper.showMessage(
            this,
            getString(
                if (retained) R.string.parity_upload_discard_retained
                else R.string.parity_upload_discard_failed,
            ),
            3000L,
        )
    }

    private fun onRetryClicked(task: UploadTaskEntity) {
        // Retrying is blocked while a discard is in progress.
        if (discardBusy) return
        if (OwnedAudioUpload.capture(applicationContext) != pageEpoch) return
        if (!AiConsentGate.isAccepted()) {
            ToastHelper.showMessage(this, getString(R.string.ai_consent_required_for_retry), 2000L)
            aiConsentDialog?.dismiss()
            // Any earlier consent dialog is dismissed first, so only one is open. Once consent is
            // given, the callback re-enters this method and runs all its checks again.
            aiConsentDialog = AiConsentGate.ensureAccepted(this, { onRetryClicked(task) })
            return
        }
        TelemetryReporter.track(
            "task_retry_clicked",
            mapOf("task_type" to "upload", "previous_failure_reason" to "unknown"),
            RecordingFlowIds.of(task.cardId),
            task.cardId,
        )
        lifecycleScope.launch {
            val queued = AudioUploadManager.getInstance(applicationContext).retryTask(task.taskId)
            // A queued retry gets the queued message. Otherwise, a terminal failure reason on the
            // task gets the rejected message, and any other case gets the generic retry failure.
            val messageRes = if (queued) {
                R.string.upload_status_retry_queued
            } else if (RecordingSourceFailure.isTerminalReason(task.failureReason)) {
                R.string.recording_source_rejected
            } else {
                R.string.phone_ai_retry_failed
            }
            ToastHelper.showMessage(
                this@UploadStatusActivity,
                getString(messageRes),
                2000L,
            )
            loadTasks()
        }
    }

    /**
     * Returns the task IDs whose protection equals value; e.g. {a: AVAILABLE, b: RETAINED} with
     * AVAILABLE gives {a}.
     */
    private fun Map<String, PhoneUploadDiscardProtection>.includingValue(
        value: PhoneUploadDiscardProtection,
    ): Set<String> = filterValues { it == value }.keys
}
