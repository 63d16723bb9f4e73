/*
 * Shows a "report this failure" entry inside failed UI and, on tap, a dialog that collects a note
 * and an optional screenshot, then hands them to HeraApp.submitFeedback. bind finds or creates the
 * entry view in a host, gets a per-incident EntryState from a per-activity
 * FailureFeedbackIncidentScope, and wires the click to show. Every entry bound to the same
 * identity shares one EntryState through weak references, so updateEntries relabels all of them
 * when the submission or its WorkManager job changes state. The account owner is re-checked at
 * each step, and dismissForAccountChange retires every page scope and closes every open dialog.
 */
package com.bravavio.aiows.android.common.feedback

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.bean.FeedbackFailureContext
import com.bravavio.aiows.android.common.utils.ToastHelper
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.roundToInt

object FailureFeedback {
    /**
     * Tag that lets bind find the entry it added to a host earlier, so rebinding reuses that view
     * instead of adding a second button.
     */
    private const val ENTRY_TAG = "hera.failure-feedback.entry"
    /**
     * Dialogs currently showing. show adds to this set and the dismiss listener removes from it,
     * so dismissForAccountChange can close them all.
     */
    private val openDialogs = mutableSetOf<FigDialog>()
    /**
     * Keyed weakly by activity so a destroyed page is not kept alive; pageScope also removes and
     * retires the entry on ON_DESTROY.
     */
    private val pageIncidents = WeakHashMap<Activity, FailureFeedbackIncidentScope<EntryState>>()

    /**
     * Iterates over copies because dismissing a dialog runs its dismiss listener, which removes it
     * from openDialogs during the loop.
     */
    fun dismissForAccountChange() {
        pageIncidents.values.toList().forEach { scope ->
            scope.retire()
        }
        openDialogs.toList().forEach { dialog -> dialog.dismiss() }
    }

    /**
     * Builds a vertical LinearLayout and binds an entry into it; the caller adds the returned view
     * to its layout.
     */
    fun entry(
        activity: Activity,
        key: String,
        page: String,
        operation: String,
        stage: String,
        errorCode: String,
        taskId: String? = null,
    ): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        bind(this, key, page, operation, stage, errorCode, taskId)
    }

    /**
     * Safe to call repeatedly for the same host. It removes the entry when there is no permitted
     * scope or no state (for example, a null key), and returns without touching the host when no
     * Activity can be found. entryVisible hides the entry but keeps it bound.
     */
    fun bind(
        host: ViewGroup,
        key: String?,
        page: String,
        operation: String,
        stage: String,
        errorCode: String,
        taskId: String? = null,
        occurredAtMs: Long? = null,
        cardId: String? = null,
        surfaceKey: String? = null,
        entryVisible: Boolean = true,
    ) {
        val entry = host.findViewWithTag<TextView>(ENTRY_TAG)
        val activity = host.context.activity()
        if (activity == null) {
            return
        }
        // Null when the account gate has no owner fingerprint. pageScope then returns only a scope
        // that already exists.
        val owner = currentOwner(activity)
        val scope = pageScope(activity, owner)
        if (scope == null || !scope.permits(owner)) {
            if (entry != null) {
                host.removeView(entry)
            }
            return
        }
        // Hosts without a surface, task or card id get a random id stored on the host view.
        val identity = surfaceKey
            ?.let { "$page|$it" }
            ?: taskId?.takeIf { it.isNotBlank() }
                ?.let { "$page|$operation|task:$it" }
            ?: cardId?.takeIf { it.isNotBlank() }
                ?.let { "$page|$operation|card:$it" }
            ?: (host.getTag(R.id.contextual_feedback_state) as? String
                ?: UUID.randomUUID().toString().also { host.setTag(R.id.contextual_feedback_state, it) })
                .let { "$page|host:$it" }
        // The identity prefers surfaceKey as given (not blank-checked), then a non-blank taskId,
        // then a non-blank cardId, then a random id kept on the host. For example, page "home",
        // operation "upload" and taskId "42" give "home|upload|task:42". The lambda yields null
        // when key is null and otherwise builds a new EntryState checked against the scope's
        // owner.
        val state = scope.observe(owner, identity, key) {
            key?.let { state(activity, it, page, operation, stage, errorCode, taskId, occurredAtMs, cardId, scope.owner) }
        }
        // No incident state for this identity, so any stale entry is taken out of the host.
        if (state == null) {
            entry?.let(host::removeView)
            return
        }
        val target = entry ?: button(activity).also(host::addView)
        // This identity tag lets updateEntries and discardState skip a view that has since been
        // rebound to a different incident.
        target.setTag(R.id.contextual_feedback_entry_identity, state.context.incidentId)
        target.isVisible = entryVisible
        // Drops cleared references and any earlier reference to this same view, so the view is
        // listed once.
        state.entries.removeAll { it.get() == null || it.get() === target }
        state.entries += WeakReference(target)
        updateEntries(state)
        // The listener is replaced on every bind so it closes over the current state. Taps are
        // ignored once the state is submitted.
        target.setOnClickListener {
            if (!state.submitted) show(activity, state, target.rootView, target)
        }
    }

    /**
     * Returns null when there is no session, when the owner cannot be captured, or when the owner
     * differs from the scope's owner, so a state is never built for another account. A null
     * occurredAtMs becomes the current time with kind "observed"; a supplied time uses "failure".
     * Each new state gets a fresh reportId.
     */
    private fun state(
        activity: Activity,
        key: String,
        page: String,
        operation: String,
        stage: String,
        errorCode: String,
        taskId: String?,
        occurredAtMs: Long?,
        cardId: String?,
        expectedOwner: AccountEpochToken,
    ): EntryState? {
        val userId = ProxyAuthManager.getInstance(activity).tokenManager.getCurrentSession()?.userId ?: return null
        val owner = FeedbackOwner.capture(activity, userId) ?: return null
        if (owner != expectedOwner) return null
        return EntryState(
            key,
            FeedbackFailureContext.create(page, operation, stage, errorCode, taskId, occurredAtMs ?: System.currentTimeMillis(), if (occurredAtMs == null) "observed" else "failure", cardId).copy(
                reportId = FeedbackReportId.create(),
            ),
            userId,
            owner,
        )
    }

    /**
     * Entry view, tagged ENTRY_TAG. The dialog also reuses it for the remove-screenshot button.
     */
    private fun button(context: Context) = TextView(context).apply {
        tag = ENTRY_TAG
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        setText(R.string.failure_feedback_action)
        setTextColor(ContextCompat.getColor(context, R.color.color_blue))
        textSize = 14f
        gravity = Gravity.CENTER
        // A minimum height of 48dp keeps the entry a comfortable touch target.
        minimumHeight = dp(48)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        isClickable = true
        isFocusable = true
    }

    /**
     * Does nothing if the activity is closing, the dialog is already up, or the account changed.
     * No screenshot is taken when the window has FLAG_SECURE. The preview is decoded at half size:
     * a 1280x720 capture previews at 640x360.
     */
    private fun show(activity: Activity, state: EntryState, source: View, entry: TextView) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (state.dialog?.isShowing == true) return
        if (!FeedbackOwner.isCurrent(activity, state.userId, state.owner)) return
        var screenshot: ByteArray? = if ((activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) null else capture(source)
        var screenshotRemoved = false
        var preview = screenshot?.let {
            runCatching {
                BitmapFactory.decodeByteArray(
                    it,
                    0,
                    it.size,
                    BitmapFactory.Options().apply { inSampleSize = 2 },
                )
            }.getOrNull()
        }
        // Prefilled from state.note so a draft survives closing and reopening the dialog for the
        // same incident.
        val note = EditText(activity).apply {
            hint = context.getString(R.string.settings_upload_log_note_hint)
            background = ContextCompat.getDrawable(context, R.drawable.bg_fig_dialog_input)
            gravity = Gravity.TOP or Gravity.START
            setText(state.note)
            minLines = 3
            maxLines = 5
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        val image = ImageView(activity).apply {
            contentDescription = context.getString(R.string.failure_feedback_preview)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180))
            setImageBitmap(preview)
            isVisible = preview != null
        }
        val attach = CheckBox(activity).apply {
            setText(R.string.failure_feedback_attach)
            // Unchecked by default, so the screenshot is only sent if the user opts in.
            isChecked = false
            isEnabled = screenshot != null
            minHeight = dp(48)
        }
        val privacy = TextView(activity).apply {
            setText(if (screenshot == null) R.string.failure_feedback_no_screenshot else R.string.failure_feedback_privacy)
            textSize = 13f
            setPadding(0, dp(6), 0, dp(6))
        }
        // Discards the capture for this dialog: it unchecks and disables attach, recycles the
        // preview, and drops any stored attachment under the report id. screenshotRemoved makes
        // the report say "omitted" rather than "unavailable".
        val remove = button(activity).apply {
            setText(R.string.failure_feedback_remove_screenshot)
            isVisible = screenshot != null
            setOnClickListener {
                attach.isChecked = false
                attach.isEnabled = false
                image.setImageDrawable(null)
                image.isVisible = false
                preview?.recycle()
                preview = null
                @Suppress("AssignedValueIsNeverRead")
                screenshot = null
                screenshotRemoved = true
                isVisible = false
                state.context.reportId?.let { FeedbackAttachmentStore.remove(activity, it) }
            }
        }
        val status = TextView(activity).apply {
            textSize = 13f
            isVisible = false
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(note)
            addView(attach)
            addView(privacy)
            addView(image)
            addView(remove)
            addView(status)
        }
        // lateinit because both the lifecycle observer and the submit action refer to the dialog
        // before build returns.
        lateinit var dialog: FigDialog
        val lifecycleOwner = activity as? LifecycleOwner
        // Closes the dialog when the activity is destroyed; the dismiss listener removes this
        // observer again.
        val observer = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                dialog.dismiss()
            }
        }
        dialog = FigDialog.Builder(activity)
            .setTitle(R.string.failure_feedback_title)
            .setMessage(R.string.failure_feedback_message)
            .setCustomContent(content)
            .setPrimaryAction(
                R.string.feedback_review_submit,
                dismissPolicy = FigDialog.DismissPolicy.NEVER,
            ) {
                // The account may have changed while the dialog was open; the submission is then
                // dropped and the dialog closed.
                val workOwnerCurrent = FeedbackOwner.isCurrent(activity, state.userId, state.owner)
                if (!workOwnerCurrent) {
                    dialog.dismiss()
                    return@setPrimaryAction
                }
                dialog.setActionBusy(true, activity.getString(R.string.feedback_review_preparing))
                val selectedScreenshot = screenshot?.takeIf { attach.isChecked }
                val failureContext = state.context.copy(
                    screenshotStatus = when {
                        selectedScreenshot != null -> "captured"
                        screenshot != null || screenshotRemoved -> "omitted"
                        else -> "unavailable"
                    },
                )
                state.note = note.text?.toString().orEmpty()
                // The first callback receives the work id and resets the delivery flags. When the
                // activity is a LifecycleOwner, it observes the job while the page lives.
                HeraApp.getInstance().submitFeedback(state.note, failureContext, selectedScreenshot, state.owner, { workId ->
                    state.workId = workId
                    state.deliveryFailed = false
                    state.delivered = false
                    if (lifecycleOwner != null) {
                        WorkManager.getInstance(activity)
                            .getWorkInfoByIdLiveData(workId)
                            .observe(lifecycleOwner) { workInfo ->
                                if (state.workId != workId || workInfo == null || !FeedbackOwner.isCurrent(activity, state.userId, state.owner)) return@observe
                                // FAILED or CANCELLED marks delivery failed and clears submitted
                                // so the entry can be tapped to retry; SUCCEEDED marks delivered.
                                // Updates from a job replaced by a newer submission are ignored by
                                // the workId check.
                                state.deliveryFailed = workInfo.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED
                                state.delivered = workInfo.state == WorkInfo.State.SUCCEEDED
                                state.submitted = !state.deliveryFailed
                                updateEntries(state)
                            }
                    }
                }) { queued ->
                    if (activity.isFinishing || activity.isDestroyed || !dialog.isShowing || !FeedbackOwner.isCurrent(activity, state.userId, state.owner)) return@submitFeedback
                    dialog.setActionBusy(false, activity.getString(R.string.feedback_review_submit))
                    if (queued) {
                        // submitted is set only if the job has not already reported an outcome. A
                        // job that already FAILED therefore leaves the entry enabled with the
                        // delivery-failed label.
                        if (!state.deliveryFailed && !state.delivered) state.submitted = true
                        updateEntries(state)
                        ToastHelper.showMessage(activity, R.string.failure_feedback_waiting_network)
                        dialog.dismiss()
                    } else {
                        // Not queued: the dialog stays open and shows the error, so the user can
                        // try again.
                        status.setText(R.string.failure_feedback_queue_failed)
                        status.isVisible = true
                    }
                }
            }
            .setSecondaryAction(R.string.cancel)
            .setOnDismissListener {
                lifecycleOwner?.lifecycle?.removeObserver(observer)
                state.dialog = null
                openDialogs -= dialog
                // The draft is kept only while the same account is current. The field is then
                // cleared and the screenshot and preview are released.
                state.note = if (FeedbackOwner.isCurrent(activity, state.userId, state.owner)) note.text?.toString().orEmpty() else ""
                note.setText("")
                image.setImageDrawable(null)
                preview?.recycle()
                preview = null
                @Suppress("AssignedValueIsNeverRead")
                screenshot = null
            }
            .build()
        state.dialog = dialog
        openDialogs += dialog
        lifecycleOwner?.lifecycle?.addObserver(observer)
        dialog.show()
    }

    /**
     * Returns null when the gate snapshot has no owner fingerprint; otherwise returns a token
     * captured for that fingerprint.
     */
    private fun currentOwner(activity: Activity): AccountEpochToken? {
        val gate = AccountEpochGates.get(activity)
        return gate.snapshot().ownerFingerprint?.let(gate::capture)
    }

    /**
     * Returns an existing scope even when owner is null. A new scope is created only with an
     * owner, with discardState as its callback, and is retired when the activity reaches
     * ON_DESTROY.
     */
    private fun pageScope(activity: Activity, owner: AccountEpochToken?): FailureFeedbackIncidentScope<EntryState>? {
        pageIncidents[activity]?.let { return it }
        if (owner == null) return null
        val scope = FailureFeedbackIncidentScope<EntryState>(owner, ::discardState)
        pageIncidents[activity] = scope
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                pageIncidents.remove(activity)?.retire()
                owner.lifecycle.removeObserver(this)
            }
        })
        return scope
    }

    /**
     * Closes the state's dialog, clears its draft, and disables only the views still tagged with
     * this incident, since a view may have been rebound to another one.
     */
    private fun discardState(state: EntryState) {
        state.dialog?.dismiss()
        state.note = ""
        state.entries.forEach { reference ->
            reference.get()?.takeIf { it.getTag(R.id.contextual_feedback_entry_identity) == state.context.incidentId }?.apply {
                isEnabled = false
                setOnClickListener(null)
            }
        }
        state.entries.clear()
    }

    /**
     * Prunes references whose view was collected or rebound to another incident, then sets enabled
     * and label on the rest from the current flags.
     */
    private fun updateEntries(state: EntryState) {
        state.entries.removeAll { reference ->
            val entry = reference.get()
            entry == null || entry.getTag(R.id.contextual_feedback_entry_identity) != state.context.incidentId
        }
        state.entries.forEach { reference ->
            reference.get()?.let { entry ->
                entry.isEnabled = !state.submitted
                entry.setText(label(state))
            }
        }
    }

    /**
     * Precedence is delivered, then deliveryFailed, then submitted. A failed job (deliveryFailed
     * true, submitted false) shows the delivery-failed label on an enabled entry.
     */
    private fun label(state: EntryState) = when {
        state.delivered -> R.string.failure_feedback_delivered
        state.deliveryFailed -> R.string.failure_feedback_delivery_failed
        state.submitted -> R.string.failure_feedback_waiting_network
        else -> R.string.failure_feedback_action
    }

    /**
     * Returns null for a view that is not laid out, or whose own window params carry FLAG_SECURE.
     */
    private fun capture(source: View): ByteArray? {
        if (source.width <= 0 || source.height <= 0) return null
        val parent = source.layoutParams as? WindowManager.LayoutParams
        if (((parent?.flags ?: 0) and WindowManager.LayoutParams.FLAG_SECURE) != 0) return null
        var bitmap: Bitmap? = null
        return try {
            // Limits the longer side to 1280px without enlarging: 2560x1440 gives scale 0.5 and a
            // 1280x720 bitmap, while 800x600 stays 1:1. Each side is at least 1px.
            val scale = minOf(1f, 1280f / maxOf(source.width, source.height))
            bitmap = Bitmap.createBitmap(
                (source.width * scale).roundToInt().coerceAtLeast(1),
                (source.height * scale).roundToInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
            )
            val canvas = Canvas(bitmap)
            canvas.scale(scale, scale)
            source.draw(canvas)
            var selected: ByteArray? = null
            // Lower the JPEG quality until the screenshot fits the size limit.
            for (quality in listOf(75, 55, 35, 20)) {
                val bytes = ByteArrayOutputStream().use {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)) return@use null
                    // A result is kept only at 350 KiB (358,400 bytes) or less. If even quality 20
                    // is too large, or compression fails every time, selected stays null.
                    it.toByteArray().takeIf { bytes -> bytes.size <= 350 * 1024 }
                }
                if (bytes != null) {
                    selected = bytes
                    break
                }
            }
            selected
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        } finally {
            // The bitmap is recycled on every path; the JPEG bytes are already separate arrays.
            bitmap?.recycle()
        }
    }

    /**
     * Walks the ContextWrapper chain to the Activity, and stops if a wrapper's base context is
     * itself.
     */
    private fun Context.activity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.takeIf { it !== this }?.activity()
        else -> null
    }

    /**
     * Converts dp to pixels for this view's display; at density 2.75, 48dp becomes 132px.
     */
    private fun View.dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    /**
     * Mutable state for one incident, shared by every entry bound to the same identity. submitted,
     * deliveryFailed and delivered drive the label and enabled state. Entries are weak references
     * so views outside the scope can be collected.
     */
    private data class EntryState(
        val key: String,
        val context: FeedbackFailureContext,
        val userId: String,
        val owner: AccountEpochToken,
        var submitted: Boolean = false,
        var deliveryFailed: Boolean = false,
        var delivered: Boolean = false,
        var note: String = "",
        var workId: UUID? = null,
        var dialog: FigDialog? = null,
        val entries: MutableList<WeakReference<TextView>> = mutableListOf(),
    )
}
