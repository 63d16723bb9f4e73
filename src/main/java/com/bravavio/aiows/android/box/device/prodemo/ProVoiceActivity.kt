/*
 * Drives a per-device screen that lists voice conversations and starts new ones, toggles voice web
 * search, and manages a manus key and manus task history, all through one ProLiveClient tied to
 * the current account and device. The intent extras choose the mode: the manus-only flag implies
 * the keyed-only flag, and keyed-only mode hides the push-to-talk content. Each network step runs
 * in a lifecycleScope coroutine that first calls refreshAuth and then checks valid() again before
 * touching views, so results that arrive after an account or device change are dropped. onStart
 * begins the loads for the chosen mode, and onStop cancels the stored jobs.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.R as materialR
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.AuthManager
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.databinding.ActivityProVoiceBinding
import com.bravavio.aiows.android.home.view.ChatHostActivity

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Most background work is stored in a Job field whose isActive state stops a second request from
 * starting, and onStop cancels these so the next onStart can begin again.
 */
class ProVoiceActivity : BaseActivity() {
    private lateinit var binding: ActivityProVoiceBinding
    internal lateinit var client: ProLiveClient
    private val gate: AccountEpochGate by lazy { AccountEpochGates.get(this) }
    /**
     * Captured once, from the gate's snapshot on first access. If the snapshot has no owner
     * fingerprint this stays null, and valid() is then false for the whole life of the activity.
     */
    private val owner: AccountEpochToken? by lazy { gate.snapshot().ownerFingerprint?.let(gate::capture) }
    private var agentLivePanel: ProAgentLivePanel? = null
    private var job: Job? = null
    private var manusJob: Job? = null
    private var manusKeyJob: Job? = null
    private var manusKeyDialog: AlertDialog? = null
    private var consentDialog: FigDialog? = null
    private var voiceWebSearchJob: Job? = null
    private var voiceWebSearchConsentDialog: FigDialog? = null
    private val expandedManusTasks = mutableSetOf<String>()
    /**
     * Three states: null means the key state is unknown or was rejected by the server, false means
     * no key is stored, and true means one is stored. Saving is refused while this is null.
     */
    private var manusKeyConfigured: Boolean? = null
    /**
     * Lets the missing-key prompt open at most once for each activity instance. It is a plain
     * field, so it is not kept when the activity is recreated.
     */
    private var didGuideManusKey = false
    /**
     * Kept across failed create attempts so a retry sends the same client_request_id. It is
     * cleared only after a conversation is created.
     */
    private var requestId: String? = null
    /**
     * The last task array that was rendered. An equal array on refresh skips rebuilding the rows,
     * so expanded rows stay open.
     */
    private var lastManusTasks: JsonArray? = null
    private lateinit var target: CellularUploadTarget

    private lateinit var status: TextView
    private lateinit var create: Button
    private lateinit var list: LinearLayout
    private val path get() = "/v3/devices/${target.deviceId}/voice-conversations"
    /**
     * Both parts must hold: the captured owner token must still be valid, and the device currently
     * chosen by BleDeviceManager must map to the same target this screen was opened for.
     * Coroutines call this again after every suspension.
     */
    internal fun valid() = owner?.let(gate::isTokenValid) == true && ProDeviceEntry.targetFor(BleDeviceManager.getInstance(this)) == target

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing device_id becomes 0 and a missing MAC becomes null. A target built that way
        // only passes valid() if it equals the target for the current device.
        target = CellularUploadTarget(intent.getIntExtra("device_id", 0), intent.getStringExtra("device_mac"))
        if (!valid()) {
            finish()
            return
        }
        // The client gets valid() and a token supplier, so it can check the account and device
        // again and read a fresh token for each call.
        client = ProLiveClient(::valid, { HybridAuthManager.getInstance(this).getAuthToken() })
        binding = ActivityProVoiceBinding.inflate(layoutInflater)

        // Applies the system bar insets as padding on the inner content view, so the content is
        // not drawn under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val innerPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.content.setPadding(innerPadding.left, innerPadding.top, innerPadding.right, innerPadding.bottom)
            insets
        }
        binding.back.setOnClickListener { finish() }
        if (keyedOnly) {
            binding.voicePageTitle.setText(
                if (manusOnly) R.string.pro_manus_first_title else R.string.pro_keyed_agent_live_gateway
            )
            binding.pttContent.isGone = true
        }
        // Cannot throw, because valid() above returned true only when owner was non-null.
        val currentOwner = checkNotNull(owner)
        val deviceId = target.deviceId
        val authManager = HybridAuthManager.getInstance(applicationContext)
        // The revocation lambda captures deviceId, the owner token and the auth manager as locals,
        // so it reads no activity fields when the panel ends a channel.
        agentLivePanel = ProAgentLivePanel(
            this,
            target,
            currentOwner,
            client,
            ::refreshAuth,
            keyedOnly,
            { channel ->
                ProAgentLiveRevocation.end(
                    deviceId,
                    channel,
                    { gate.isTokenValid(currentOwner) },
                    authManager::getAuthToken,
                )
            },
        ).also { panel ->
            if (manusOnly) {
                // The first lambda reports the key state. The edit action re-reads the key while
                // the state is unknown, because showManusKeyDialog refuses to open in that state.
                panel.configureManusPage(
                    { manusKeyConfigured },
                    {
                        if (manusKeyConfigured == null) {
                            loadManusKey()
                        } else {
                            showManusKeyDialog()
                        }
                    },
                    ::showManusResults,
                )
            }
            panel.attach(binding.liveContent, if (manusOnly) binding.manusPageActions else null)
        }
        status = binding.historyStatus
        create = binding.newConversation
        create.setOnClickListener { newConversation() }
        list = binding.historyList
        binding.editManusKey.setOnClickListener {
            // Same rule as the panel's edit action, but it only applies on the manus-only page.
            // Elsewhere it goes straight to the dialog, which returns early while the state is
            // unknown.
            if (manusOnly && manusKeyConfigured == null) loadManusKey() else showManusKeyDialog()
        }
        binding.refreshManusHistory.setOnClickListener {
            loadManusKey()
            loadManusHistory()
        }
        setContentView(binding.root)
        // Reloads history each time the activity reaches STARTED. onStart makes the same call, and
        // a second call returns early while manusJob is still active.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                if (manusOnly) loadManusHistory()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Returns early when onCreate finished before creating the client because valid() failed.
        if (!::client.isInitialized) return
        if (manusOnly) {
            loadManusKey()
            loadManusHistory()
        } else if (!keyedOnly) {
            load()
            loadVoiceWebSearch()
        }
    }

    override fun onPause() {
        // Dismissing the key dialog here also clears its input, through the dismiss listener set
        // in showManusKeyDialog.
        agentLivePanel?.suspendControls()
        manusKeyDialog?.dismiss()
        super.onPause()
    }

    /**
     * Setting the fields to null after cancel makes the finally block in loadManusKey see a
     * different job, so a cancelled load does not render or start the guide.
     */
    override fun onStop() {
        job?.cancel()
        job = null
        manusJob?.cancel()
        manusJob = null
        manusKeyJob?.cancel()
        manusKeyJob = null
        super.onStop()
    }

    override fun onDestroy() {
        agentLivePanel?.close()
        consentDialog?.dismiss()
        voiceWebSearchConsentDialog?.dismiss()
        manusKeyDialog?.dismiss()
        // The client is only created after the first valid() check in onCreate passes.
        if (::client.isInitialized) client.close()
        super.onDestroy()
    }

    /**
     * With enabled null this only reads the stored setting. True or false asks the server to store
     * that value. switch.isActivated holds the last value the server confirmed, and isChecked is
     * what the user sees.
     */
    private fun loadVoiceWebSearch(enabled: Boolean? = null) {
        if (voiceWebSearchJob?.isActive == true) return
        if (!valid()) return
        val switch: SwitchCompat = binding.proVoiceWebSearch
        // The listener is removed first, so the programmatic isChecked changes below do not call
        // back into this method.
        switch.setOnCheckedChangeListener(null)
        // Snaps the switch back to the confirmed value until the server answers. For example, if
        // the stored value is off and the user flips it on, it shows off until the request returns
        // true.
        switch.isChecked = switch.isActivated
        // Turning the setting on needs AI consent. The switch is left at the stored value, its
        // listener is put back, and the request is repeated only if consent is accepted and
        // valid() still holds.
        if (enabled == true && !AiConsentGate.isAccepted()) {
            switch.setOnCheckedChangeListener { _, requested ->
                if (requested != switch.isActivated) loadVoiceWebSearch(requested)
            }
            voiceWebSearchConsentDialog = AiConsentGate.ensureAccepted(this, {
                if (valid()) loadVoiceWebSearch(true)
            })
            return
        }
        binding.voiceWebSearchError.isGone = true
        switch.isEnabled = false
        voiceWebSearchJob = lifecycleScope.launch {
            try {
                refreshAuth()
                val loaded = client.voiceWebSearch(target.deviceId, enabled)
                if (!valid()) return@launch
                switch.isActivated = loaded
                switch.isChecked = loaded
                binding.voiceWebSearchSettings.isVisible = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed read (enabled null) shows nothing here. A failed write re-reads the
                // server value so the switch matches what is stored.
                if (valid() && enabled != null) {
                    // Re-read the stored setting after a failed change.
                    try {
                        val restored = client.voiceWebSearch(target.deviceId)
                        if (valid()) {
                            switch.isActivated = restored
                            switch.isChecked = restored
                        }
                    } catch (restoreError: CancellationException) {
                        throw restoreError
                    } catch (restoreError: Exception) {
                        // If the stored value also cannot be read, the settings row is hidden. The
                        // finally block then leaves the switch disabled with no listener.
                        binding.voiceWebSearchSettings.isGone = true
                    }
                    if (valid()) {
                        binding.voiceWebSearchError.isVisible = true
                        binding.voiceWebSearchError.setText(R.string.pro_voice_web_search_error)
                    }
                }
            } finally {
                // The switch is re-enabled and its listener re-attached only while the settings
                // row is shown.
                if (valid() && binding.voiceWebSearchSettings.isVisible) {
                    switch.isEnabled = true
                    switch.setOnCheckedChangeListener { _, requested ->
                        if (requested != switch.isActivated) loadVoiceWebSearch(requested)
                    }
                }
            }
        }
    }

    private fun renderManusKey() {
        // The row also stays visible on the manus-only page when an error is showing, so the retry
        // message can be seen while the key state is null.
        binding.manusKeySettings.isVisible = manusKeyConfigured != null || manusOnlyError
        binding.manusKeyStatus.isVisible = manusKeyConfigured != null
        binding.editManusKey.isEnabled = manusKeyJob?.isActive != true
        binding.manusKeyStatus.setText(
            if (manusKeyConfigured == true) R.string.pro_manus_key_configured
            else R.string.pro_manus_key_unconfigured,
        )
        // An unknown state makes a save impossible, so any open key dialog is closed.
        if (manusKeyConfigured == null) manusKeyDialog?.dismiss()
    }

    /**
     * Reads the error state from the visibility of the error view, which showManusKeyFailure sets.
     */
    private val manusOnlyError get() = manusOnly && binding.manusKeyError.isVisible

    /**
     * With saveValue null this reads whether a key is stored. Otherwise it sends the new key.
     * Saving is refused while manusKeyConfigured is null.
     */
    private fun loadManusKey(saveValue: String? = null) {
        if (manusKeyJob?.isActive == true) return
        val saving = saveValue != null
        if (!valid() || (saving && manusKeyConfigured == null)) return
        binding.manusKeyError.isGone = true
        // The job is created lazily and stored in manusKeyJob before it starts. The finally block
        // compares against that field, and lifecycleScope can run the body at once, before launch
        // returns.
        lateinit var job: Job
        job = lifecycleScope.launch(start = CoroutineStart.LAZY) {
            var runGuide = false
            try {
                binding.editManusKey.isEnabled = false
                refreshAuth()
                val configured = client.manusKeyConfigured(target.deviceId, saveValue)
                if (!valid()) return@launch
                manusKeyConfigured = configured
                // The guide is only wanted after a successful read that found no key, never after
                // a save.
                runGuide = !saving && !configured
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: ProLiveHttpError) {
                if (!valid()) return@launch
                when {
                    // A 422 or the code MANUS_KEY_INVALID while saving means the key was rejected.
                    // The known state is kept so the user can try again.
                    saving && (failure.status == 422 || failure.code == "MANUS_KEY_INVALID") ->
                        showManusKeyFailure(R.string.pro_manus_key_invalid)
                    // 401, 403 or 404, or 503 on a read, resets the state to unknown. This hides
                    // the status row and makes saving impossible. Only the manus-only page shows a
                    // retry message for it.
                    failure.status in setOf(401, 403, 404) || !saving && failure.status == 503 -> {
                        manusKeyConfigured = null
                        if (manusOnly) showManusKeyFailure(R.string.pro_manus_key_retry)
                    }
                    // Other HTTP errors show retry only where the key row matters. For example, a
                    // 500 on a read on a conversation page with an unknown state shows nothing.
                    manusOnly || saving || manusKeyConfigured != null -> showManusKeyFailure(R.string.pro_manus_key_retry)
                }
            } catch (failure: Exception) {
                if (valid() && (manusOnly || saving || manusKeyConfigured != null)) {
                    showManusKeyFailure(R.string.pro_manus_key_retry)
                }
            } finally {
                // Only the job that is still stored as current clears the field and renders. A job
                // cancelled by onStop, which nulls the field first, skips this.
                if (valid() && manusKeyJob == coroutineContext[Job]) {
                    manusKeyJob = null
                    renderManusKey()
                    if (runGuide && !didGuideManusKey &&
                        intent.getBooleanExtra(GUIDE_MISSING_MANUS_KEY, false)
                    ) {
                        // Started as a separate coroutine, so it runs after this job has finished
                        // and manusKeyJob is already null. guideMissingManusKey checks that.
                        lifecycleScope.launch { guideMissingManusKey() }
                    }
                }
            }
        }
        manusKeyJob = job
        job.start()
    }

    private fun showManusKeyFailure(@androidx.annotation.StringRes message: Int) {
        binding.manusKeyError.setText(message)
        binding.manusKeyError.isVisible = true
    }

    internal fun guideMissingManusKey() {
        // Opens the dialog only on the manus-only page, at most once, only when the server
        // reported no key, and only when no load is running and no error is showing.
        if (!manusOnly || didGuideManusKey || manusKeyConfigured != false) return
        if (manusKeyJob?.isActive == true || manusOnlyError) return
        if (!valid()) return
        didGuideManusKey = true
        showManusKeyDialog()
    }

    private fun showManusKeyDialog() {
        // An unknown key state, a running key job, or a dialog that is already open all block a
        // new dialog.
        if (!valid() || manusKeyConfigured == null || manusKeyJob?.isActive == true) return
        if (manusKeyDialog?.isShowing == true) return
        val input = EditText(this).apply {
            hint = getString(R.string.pro_manus_key_title)
            setSingleLine()
            // The password variation hides the typed key. The flags, the 512-character limit and
            // the autofill, content-capture and save-state settings keep the key out of the
            // keyboard learning, autofill, content capture and saved view state.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            filters = arrayOf(InputFilter.LengthFilter(512))
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
            isSaveEnabled = false
            isSaveFromParentEnabled = false
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, 0, padding, 0)
            addView(TextView(context).apply {
                setText(R.string.pro_manus_key_disclosure)
            })
            addView(TextView(context).apply { setText(R.string.pro_manus_key_setup_help) })
            addView(MaterialButton(context, null, materialR.attr.materialButtonOutlinedStyle).apply {
                text = getString(R.string.pro_manus_key_open_setup)
                setOnClickListener {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MANUS_KEY_HELP_URL)))
                    } catch (_: ActivityNotFoundException) {
                        announceForAccessibility(MANUS_KEY_HELP_URL)
                        text = MANUS_KEY_HELP_URL
                    }
                }
            })
            addView(input)
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.pro_manus_key_title)
            .setView(ScrollView(this).apply { addView(content) })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.pro_manus_key_save, null)
            .create()
        // Clears the typed key on every dismiss. The field is nulled only if it still points to
        // this dialog, so a newer dialog is not forgotten.
        dialog.setOnDismissListener {
            input.text?.clear()
            if (manusKeyDialog === dialog) manusKeyDialog = null
        }
        dialog.setOnShowListener {
            // The click handler is replaced after show, so a blank entry shows an error and keeps
            // the dialog open instead of closing it like the default handler.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (!valid()) return@setOnClickListener dialog.dismiss()
                val value = input.text?.toString()?.trim().orEmpty()
                if (value.isEmpty()) {
                    input.error = getString(R.string.pro_manus_key_required)
                    return@setOnClickListener
                }
                // The text is cleared before dismiss, and the trimmed key is passed to
                // loadManusKey as a save.
                input.text?.clear()
                dialog.dismiss()
                loadManusKey(value)
            }
        }
        manusKeyDialog = dialog
        // FLAG_SECURE is set before show, which keeps the key entry out of screenshots and
        // non-secure displays.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog.show()
    }

    internal fun showManusResults() {
        loadManusHistory()
        // The section is shown at once with the empty text hidden, before the history load
        // answers.
        if (!binding.manusHistory.isVisible) {
            binding.manusHistory.isVisible = true
            binding.manusHistoryEmpty.isGone = true
        }
        // Posted so the section has been laid out and has a real width. It then asks to bring the
        // top of the section on screen, at least 48 pixels high.
        binding.manusHistory.post {
            binding.manusHistory.requestRectangleOnScreen(
                Rect(
                    0,
                    0,
                    binding.manusHistory.width,
                    binding.refreshManusHistory.minimumHeight.coerceAtLeast(48),
                ),
                false,
            )
        }
    }

    internal fun loadManusHistory() {
        if (manusJob?.isActive == true) return
        if (!valid()) return
        manusJob = lifecycleScope.launch {
            try {
                refreshAuth()
                // A response without a tasks array throws, and the generic handler shows the
                // failure.
                val tasks = client
                    .json("/v3/devices/${target.deviceId}/voice-manus-tasks")
                    .getAsJsonArray("tasks")
                    ?: error("Missing Manus tasks")
                if (!valid()) return@launch
                if (tasks != lastManusTasks) {
                    // A task that is not a JSON object throws here, before the old rows are
                    // removed, so the previous list stays on screen and the failure view is shown.
                    val parsed = tasks.map { it.asJsonObject }
                    // Drops expanded ids for tasks that are no longer returned, so the set only
                    // holds ids that are listed.
                    expandedManusTasks.retainAll(
                        parsed.mapNotNull { ProLiveWire.string(it, "id") }.toSet(),
                    )
                    val rows = parsed.map(::manusTaskView)
                    binding.manusHistoryList.removeAllViews()
                    rows.forEach(binding.manusHistoryList::addView)
                    lastManusTasks = tasks
                }
                binding.manusHistory.isVisible = true
                binding.manusHistoryEmpty.isVisible = tasks.size() == 0
                binding.manusHistoryError.isGone = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: ProLiveHttpError) {
                if (!valid()) return@launch
                // An access or not-found error clears the list and its cached state. The section
                // and error stay visible only on the manus-only page.
                if (e.status in setOf(401, 403, 404)) {
                    binding.manusHistoryList.removeAllViews()
                    lastManusTasks = null
                    expandedManusTasks.clear()
                    binding.manusHistory.isVisible = manusOnly
                    binding.manusHistoryError.isVisible = manusOnly
                    binding.manusHistoryEmpty.isGone = true
                } else {
                    showManusHistoryFailure()
                }
            } catch (e: Exception) {
                if (valid()) showManusHistoryFailure()
            }
        }
    }

    private fun showManusHistoryFailure() {
        binding.manusHistory.isVisible = true
        binding.manusHistoryError.isVisible = true
    }

    private fun manusTaskView(task: JsonObject): LinearLayout {
        // A task without a result object, or one with only blank fields, renders as a plain
        // summary with no expandable details.
        val result = task["result"] as? JsonObject
        val question = result?.let { ProLiveWire.string(it, "user_text") }?.takeIf(String::isNotBlank)
        val answer = result?.let { ProLiveWire.string(it, "answer") }?.takeIf(String::isNotBlank)
        // The task question is dropped when it repeats the answer, so the same text is not shown
        // twice.
        val taskQuestion = result?.let { ProLiveWire.string(it, "question") }
            ?.takeIf { it.isNotBlank() && it != answer }
        val attachments = (result?.get("attachments") as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            .orEmpty()
        val status = getString(
            when (ProLiveWire.string(task, "status")) {
                "confirmation_required" -> R.string.pro_manus_needs_confirmation
                "needs_input" -> R.string.pro_manus_needs_input
                "queued", "submitting" -> R.string.pro_manus_submitting
                "processing" -> R.string.pro_manus_processing
                "completed" -> R.string.pro_manus_completed
                "failed" -> R.string.pro_manus_failed
                "uncertain" -> R.string.pro_manus_uncertain
                else -> R.string.pro_manus_unknown
            },
        )
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Up to three lines, each present only if known: the user text, the creation time in
            // the local short format, and the status. A created_at that Instant.parse rejects is
            // left out.
            val summary = listOfNotNull(
                question,
                ProLiveWire.string(task, "created_at")?.let {
                    runCatching {
                        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                            .withZone(ZoneId.systemDefault())
                            .format(Instant.parse(it))
                    }.getOrNull()
                },
                status,
            ).joinToString("\n")
            if (answer == null && taskQuestion == null && attachments.isEmpty()) {
                addView(manusBody(summary))
                return@apply
            }
            val taskId = ProLiveWire.string(task, "id")
            val details = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Expanded state comes from expandedManusTasks, so it survives list rebuilds. A
                // task without an id always starts collapsed and is not remembered.
                isVisible = taskId != null && taskId in expandedManusTasks
            }
            val button = MaterialButton(
                context,
                null,
                materialR.attr.materialButtonOutlinedStyle,
            ).apply {
                isAllCaps = false
                text = summary
                // Toggles the details, records the state by id, and updates the accessibility
                // state description to match.
                setOnClickListener {
                    details.isVisible = !details.isVisible
                    if (taskId != null) {
                        if (details.isVisible) expandedManusTasks += taskId else expandedManusTasks -= taskId
                    }
                    ViewCompat.setStateDescription(
                        this,
                        getString(
                            if (details.isVisible) R.string.pro_manus_details_expanded
                            else R.string.pro_manus_details_collapsed,
                        ),
                    )
                }
            }
            ViewCompat.setStateDescription(
                button,
                getString(
                    if (details.isVisible) R.string.pro_manus_details_expanded
                    else R.string.pro_manus_details_collapsed,
                ),
            )
            addView(button)
            taskQuestion?.let { details.addView(manusBody(it)) }
            answer?.let { details.addView(manusBody(it)) }
            attachments.forEach { attachment ->
                ProLiveWire.string(attachment, "filename")?.let { details.addView(manusBody(it)) }
            }
            addView(details)
        }
    }

    private fun manusBody(value: String) = TextView(this).apply {
        text = value
        textSize = 14f
        setTextColor(ContextCompat.getColor(context, R.color.dd_text_title))
        setTextIsSelectable(true)
    }

    /**
     * Also refreshes the key state and task history. Those run in their own jobs and are not
     * blocked when the conversation job is busy.
     */
    private fun load() {
        loadManusKey()
        loadManusHistory()
        if (job?.isActive == true) return
        // newConversation uses the same job field, so loading the list and creating a conversation
        // never run at the same time.
        job = lifecycleScope.launch {
            create.isEnabled = false
            status.isVisible = true
            status.setText(R.string.pro_voice_loading)
            try {
                refreshAuth()
                val rows = client.json(path).getAsJsonArray("conversations")
                    ?: error("缺少会话列表")
                // Every row is parsed before the valid() check and before the old list is cleared,
                // so a parse failure keeps the old buttons and shows the failed text.
                val loaded = rows.map { ProVoiceWire.conversation(it.asJsonObject, target.deviceId) }
                if (!valid()) return@launch
                list.removeAllViews()
                loaded.forEachIndexed { index, conversation ->
                    list.addView(
                        MaterialButton(this@ProVoiceActivity, null, materialR.attr.materialButtonOutlinedStyle).apply {
                            // The first conversation is labelled as the latest. Later ones are
                            // numbered from their position, so index 1 shows as item 2.
                            text = if (index == 0) {
                                getString(R.string.pro_voice_latest)
                            } else {
                                getString(R.string.pro_voice_history_item, index + 1)
                            }
                            isAllCaps = false
                            setOnClickListener {
                                if (valid()) {
                                    ChatHostActivity.start(
                                        this@ProVoiceActivity,
                                        channelId = conversation.channelId,
                                    )
                                }
                            }
                        },
                    )
                }
                // The empty text is set in all cases but only shown when the list came back empty.
                status.isGone = loaded.isNotEmpty()
                status.setText(R.string.pro_voice_empty)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (valid()) {
                    status.isVisible = true
                    status.setText(R.string.pro_voice_failed)
                }
            } finally {
                // Create stays disabled once the account or device no longer matches.
                create.isEnabled = valid()
            }
        }
    }

    private fun newConversation() {
        // Consent is asked for first. Accepting it calls this method again.
        if (!AiConsentGate.isAccepted()) {
            consentDialog = AiConsentGate.ensureAccepted(this, { newConversation() })
            return
        }
        if (job?.isActive == true) return
        if (!valid()) return
        requestId = requestId ?: UUID.randomUUID().toString()
        job = lifecycleScope.launch {
            create.isEnabled = false
            try {
                refreshAuth()
                // Sending client_request_id lets a repeated attempt with the same id be recognised
                // on the server as the same request.
                val conversation = ProVoiceWire.conversation(
                    client.json(
                        path,
                        body = JsonObject().apply { addProperty("client_request_id", requestId) },
                        operation = ProCloudOperation.START_PROCESSING,
                    ),
                    target.deviceId,
                )
                if (!valid()) return@launch
                requestId = null
                ChatHostActivity.start(this@ProVoiceActivity, channelId = conversation.channelId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (valid()) {
                    status.isVisible = true
                    status.setText(R.string.pro_voice_failed)
                }
            } finally {
                create.isEnabled = valid()
            }
        }
    }

    internal suspend fun refreshAuth() {
        val auth = HybridAuthManager.getInstance(this)
        // Refreshes when the session is close to expiry or there is no token at all.
        if (auth.getTokenManager().getCurrentSession()?.isExpiringSoon == true || auth.getAuthToken() == null) {
            (auth as AuthManager).refreshToken()
        }
        // Throws IllegalStateException when the account or device has changed. The callers catch
        // it as a generic Exception and treat it as a failure, and their valid() checks then keep
        // it from being shown.
        check(valid()) { "账号或设备已变化" }
    }

    companion object {
        private const val KEYED_ONLY = "keyed_gateway_only"
        private const val MANUS_ONLY = "manus_only"
        private const val GUIDE_MISSING_MANUS_KEY = "guide_missing_manus_key"
        private const val MANUS_KEY_HELP_URL = "https://open.manus.im/docs/v2/authentication#api-key"

        /**
         * Builds the launch intent with the device id, MAC and mode flags. onCreate reads these
         * back, and the activity finishes at once if the target does not match the current device.
         */
        fun createIntent(
            context: Context,
            target: CellularUploadTarget,
            keyedOnly: Boolean = false,
            manusOnly: Boolean = false,
            guideMissingManusKey: Boolean = false,
        ): Intent =
            Intent(context, ProVoiceActivity::class.java)
                .putExtra("device_id", target.deviceId)
                .putExtra("device_mac", target.deviceMac)
                .putExtra(KEYED_ONLY, keyedOnly)
                .putExtra(MANUS_ONLY, manusOnly)
                .putExtra(GUIDE_MISSING_MANUS_KEY, guideMissingManusKey)
    }

    /**
     * Read lazily from the intent. It is only used after onCreate has started, when the intent is
     * available.
     */
    internal val manusOnly by lazy { intent.getBooleanExtra(MANUS_ONLY, false) }

    /**
     * The manus-only flag implies keyed-only, so an intent with manus_only true and
     * keyed_gateway_only false still hides the push-to-talk content.
     */
    private val keyedOnly by lazy {
        manusOnly || intent.getBooleanExtra(KEYED_ONLY, false)
    }
}
