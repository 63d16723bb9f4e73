/*
 * Drives the review of long recordings that wait for confirmation, showing them as an optional
 * banner, an optional inline confirmation card and a bottom sheet list. refresh loads local
 * entries and then cloud entries on IO threads, and applies each result only while its generation
 * number and the captured account token are still current. render prunes rows to the current
 * account and derives the visible subset through visibleRows. It then redraws the banner, the
 * detail card and the open sheet from that same list. continueEntries stops discovery, marks the
 * controller busy and hands off to continueEntriesJob, while the dismiss action hides reminders
 * for every visible row.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.graphics.Typeface
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.databinding.SheetLongRecordingReviewBinding
import com.bravavio.aiows.android.databinding.ViewLongRecordingReviewActionsBinding
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Apart from activity and owner, every constructor argument is optional. A null banner,
 * completionHost or detail host skips that surface, and a null reviewKey or cardFilter disables
 * that filter in visibleRows.
 */
internal class LongRecordingReviewController(
    internal val activity: FragmentActivity,
    internal val owner: LifecycleOwner,
    private val banner: TextView? = null,
    private val cardFilter: (() -> String)? = null,
    private val completionHost: LinearLayout? = null,
    private val reviewKey: String? = null,
    initialEntry: LongRecordingReviewEntry? = null,
    private val scopeProvider: () -> LongRecordingReviewScope = { LongRecordingReviewScope() },
    private val primaryTaskVisible: () -> Boolean = { false },
) : DefaultLifecycleObserver {
    // Created only when completionHost is given, and its callback re-renders this controller so
    // both surfaces stay in step.
    internal val completionNotice =
        completionHost?.let { LongRecordingCompletionNotice(activity, owner, it, scopeProvider) { render() } }

    // Unfiltered entries from the last applied refresh; render drops those whose owner no longer
    // matches the current account fingerprint before anything is drawn.
    internal var rows: List<LongRecordingReviewEntry> = emptyList()
    // Keyed by entry key; where a key is missing, callers fall back to the row's own
    // recordingSource.
    private var origins: Map<String, LongRecordingReviewOrigin> = emptyMap()
    // Set from the cloud step's callback, or when a refresh throws while the token is still valid;
    // it adds a failure label and a refresh button to the sheet.
    private var cloudUnavailable = false
    // The dialog and the sheet views below are non-null only while the sheet is open; the dismiss
    // listener in show clears them so render stops touching detached views.
    private var dialog: BottomSheetDialog? = null
    private var actions: ViewLongRecordingReviewActionsBinding? = null
    private var content: LinearLayout? = null
    private var sheetBinding: SheetLongRecordingReviewBinding? = null
    private var detailHost: LinearLayout? = null
    private var detailChanged: ((List<LongRecordingReviewEntry>, Map<String, LongRecordingReviewOrigin>, Boolean) -> Unit)? = null
    internal var confirmationFinished: (() -> Unit)? = null
    private var consentDialog: FigDialog? = null
    // Last scope seen by updateScope; a change to it requests a pause and closes the sheet.
    private var scope = LongRecordingReviewScope()
    // Null until the banner is first rendered, so the first comparison in refreshBannerLayout
    // always triggers a render.
    private var compactBanner: Boolean? = null
    // Set by continueEntries; while true, refresh only queues, isCurrentRefresh rejects results,
    // and buttons are created disabled.
    internal var busy = false
    private var presentationSuppressed = false
    private var refreshJob: Job? = null
    // Bumped on each refresh start and by stopDiscoveryForConfirmation. For example, a job started
    // as 3 discards its results and skips its cleanup once confirmation moves this to 4.
    private var refreshGeneration = 0L
    // Records refresh calls that arrived while busy or while a job ran; the current job's finally
    // block runs exactly one more refresh.
    internal var pendingRefresh = false
    internal var pauseRequested = false

    init {
        // The initial entry is kept only if it belongs to the current account and is not yet
        // completed.
        rows =
            listOfNotNull(
                initialEntry
                    ?.takeIf {
                        it.owner == LongRecordingReviews.owner(activity)?.ownerFingerprint && !it.completed
                    },
            )
        // Registration is what lets onDestroy close the dialogs and unregister.
        owner.lifecycle.addObserver(this)
        banner?.setOnClickListener { show() }
    }

    // Attaches the inline confirmation card; the immediate render draws it and reports the current
    // visible rows, origins and busy flag through onChanged.
    fun bindDetail(
        host: LinearLayout,
        onChanged: (List<LongRecordingReviewEntry>, Map<String, LongRecordingReviewOrigin>, Boolean) -> Unit,
        onConfirmed: () -> Unit,
    ) {
        detailHost = host
        detailChanged = onChanged
        confirmationFinished = onConfirmed
        render()
    }

    // Suppression hides the banner in render and is also passed on to the completion notice.
    fun setPresentationSuppressed(value: Boolean) {
        presentationSuppressed = value
        completionNotice?.setSuppressed(value)
        render()
    }

    // Re-renders only when the banner's compact mode would change, for example after a render with
    // compactBanner false once primaryTaskVisible turns true.
    fun refreshBannerLayout() {
        if (compactBanner != primaryTaskVisible()) render()
    }

    // Coalesces calls: while busy or while a job is active, the request is only remembered in
    // pendingRefresh and is replayed when the current job ends.
    fun refresh() {
        if (busy || refreshJob?.isActive == true) {
            pendingRefresh = true
            return
        }
        val request = refreshGeneration + 1
        refreshGeneration = request
        refreshJob =
            owner.lifecycleScope.launch {
                // The token is captured once; each isCurrentRefresh check after an IO hop confirms
                // that this same token is still valid, so a sign-out or account switch during the
                // refresh discards its results.
                val token = LongRecordingReviews.owner(activity)
                var remoteUnavailable = false
                try {
                    // Local results are shown first, then replaced by the cloud list.
                    val localRows = withContext(Dispatchers.IO) { refreshLocal() }
                    val localOrigins = withContext(Dispatchers.IO) { localOrigins(localRows) }
                    // Returning here still runs the finally block, which clears the job and
                    // renders if this request is still the current generation.
                    if (!isCurrentRefresh(request, token)) return@launch
                    rows = localRows
                    origins = localOrigins
                    render()
                    // The callback only flags that the cloud was unreachable; rows are still
                    // replaced by whatever refreshCloud returns.
                    val cloudRows = withContext(Dispatchers.IO) { refreshCloud { remoteUnavailable = true } }
                    val cloudOrigins = withContext(Dispatchers.IO) { cloudOrigins(cloudRows) }
                    if (!isCurrentRefresh(request, token)) return@launch
                    rows = cloudRows
                    origins = cloudOrigins
                    cloudUnavailable = remoteUnavailable
                    render()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (error: Exception) {
                    // Only the current generation reacts: with a still-valid token the old rows
                    // stay and the cloud is flagged; otherwise the account is gone and the rows
                    // are cleared.
                    if (request == refreshGeneration) {
                        if (token?.let { AccountEpochGates.get(activity).isTokenValid(it) } == true) {
                            cloudUnavailable = true
                        } else {
                            rows = emptyList()
                            origins = emptyMap()
                        }
                    }
                } finally {
                    // A stale job must not clear refreshJob, because that field may already hold a
                    // newer job.
                    if (request == refreshGeneration) {
                        refreshJob = null
                        render()
                        if (pendingRefresh) {
                            pendingRefresh = false
                            refresh()
                        }
                    }
                }
            }
    }

    // A null token always fails, so results are never applied without an account.
    private fun isCurrentRefresh(
        request: Long,
        token: AccountEpochToken?,
    ): Boolean =
        request == refreshGeneration &&
            !busy &&
            token?.let { AccountEpochGates.get(activity).isTokenValid(it) } == true

    // Bumping the generation makes the running job's checks fail even if the cancellation lands
    // late, and dropping the pending flag stops a queued refresh from overwriting rows during
    // confirmation.
    private fun stopDiscoveryForConfirmation() {
        refreshGeneration += 1
        refreshJob?.cancel()
        refreshJob = null
        pendingRefresh = false
    }

    // The completion notice re-renders first. A changed scope, compared with !=, sets
    // pauseRequested and closes the sheet before the final render.
    fun updateScope() {
        completionNotice?.render()
        val next = scopeProvider()
        if (next != scope) {
            scope = next
            pauseRequested = true
            dialog?.dismiss()
        }
        render()
    }

    // Filters in order: entries still awaiting presentation, the reviewKey and the cardFilter when
    // set, and the scope and origin test with a fallback origin built from recordingSource.
    // Local-only drafts are hidden unless a key or card filter is set, and rows with suppressed
    // reminders are dropped only when a banner exists. scopeProvider and cardFilter are called
    // once per row.
    private fun visibleRows(): List<LongRecordingReviewEntry> =
        LongRecordingCompletions
            .awaitingPresentation(activity, rows)
            .filter { reviewKey == null || it.key == reviewKey }
            .filter { cardFilter == null || it.cardId == cardFilter() }
            .filter {
                LongRecordingReviewPresentation.includes(
                    scopeProvider(),
                    origins[it.key] ?: LongRecordingReviewOrigin(it.recordingSource),
                )
            }.filter { reviewKey != null || cardFilter != null || origins[it.key]?.localOnlyDraft != true }
            .filter { banner == null || !LongRecordingReviews.remindersSuppressed(activity, listOf(it)) }

    // The origin's source takes precedence over the row's, and any code other than the three
    // listed maps to the unknown label.
    private fun sourceLabel(row: LongRecordingReviewEntry): String {
        val source = origins[row.key]?.source ?: row.recordingSource
        return activity.getString(
            when (source) {
                1 -> R.string.filter_source_card
                2 -> R.string.filter_source_phone
                3 -> R.string.device_product_mr20
                else -> R.string.filter_source_unknown
            },
        )
    }

    // Opening is a no-op while the sheet shows. render fills the sheet from cached rows right
    // away, and refresh then updates it.
    fun show() {
        if (dialog?.isShowing == true) return
        val sheet = BottomSheetDialog(activity, R.style.Theme_AIOws_BottomSheet)
        val view = SheetLongRecordingReviewBinding.inflate(activity.layoutInflater)
        sheetBinding = view
        content = view.reviewContent
        actions = view.reviewActions
        view.reviewClose.setOnClickListener { sheet.dismiss() }
        sheet.setContentView(
            view.root,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sheetHeight(visibleRows().size)),
        )
        sheet.setOnDismissListener {
            pauseRequested = true
            sheetBinding = null
            content = null
            actions = null
            dialog = null
        }
        sheet.show()
        sheet.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        dialog = sheet
        render()
        refresh()
    }

    // Example: with density 2 and five rows, the count is coerced to 3, giving 245+252=497dp, or
    // 994px. That value is capped at 86% of the screen height, and a font scale of 1.30 or more
    // always uses the cap.
    private fun sheetHeight(count: Int): Int {
        val maximum = (activity.resources.displayMetrics.heightPixels * .86f).toInt()
        if (activity.resources.configuration.fontScale >= 1.30f) return maximum
        return minOf(maximum, dp(245 + count.coerceIn(1, 3) * 84))
    }

    // Hours are not wrapped, so 3725 seconds gives "1:02:05" and 90000 gives "25:00:00".
    private fun duration(seconds: Long): String =
        String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)

    internal fun render() {
        val token = LongRecordingReviews.owner(activity)
        // Rows from another account are dropped permanently here, not just hidden, so later
        // renders and confirmations never see them.
        rows = rows.filter { it.owner == token?.ownerFingerprint }
        val visible = visibleRows()
        // The banner shows only when not suppressed, with at least one visible row, and when
        // reminders for those rows are not suppressed.
        banner?.let { label ->
            label.visibility =
                if (!presentationSuppressed && visible.isNotEmpty() && !LongRecordingReviews.remindersSuppressed(activity, visible)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            // The chosen mode is stored so that refreshBannerLayout can detect when it changes.
            val compact = primaryTaskVisible()
            compactBanner = compact
            label.setTextColor(
                activity.getColor(
                    if (compact) {
                        R.color.fig_import_subtitle
                    } else {
                        R.color.fig_import_title
                    },
                ),
            )
            label.minHeight =
                if (compact) {
                    dp(44)
                } else {
                    label.resources.getDimensionPixelSize(R.dimen.home_task_notice_min_height)
                }
            label.setPaddingRelative(
                label.resources.getDimensionPixelSize(R.dimen.home_task_notice_padding_horizontal),
                if (compact) dp(4) else label.resources.getDimensionPixelSize(R.dimen.home_task_notice_padding_vertical),
                label.resources.getDimensionPixelSize(R.dimen.home_task_notice_padding_horizontal),
                if (compact) dp(4) else label.resources.getDimensionPixelSize(R.dimen.home_task_notice_padding_vertical),
            )
            label.setBackgroundResource(if (compact) 0 else R.drawable.bg_fig_import_bar)
            label.setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (compact) 0 else R.drawable.ic_long_recording_task_notice,
                0,
                R.drawable.ic_home_task_notice_chevron,
                0,
            )
            label.isSingleLine = compact
            label.maxLines = if (compact) 1 else 2
            label.ellipsize = TextUtils.TruncateAt.END
            val title =
                AppLocaleResolver.quantityString(
                    activity,
                    R.plurals.long_recording_pending_count,
                    visible.size,
                    visible.size,
                )
            val allSources = visible.map(::sourceLabel).distinct().joinToString(" · ")
            // Rows without a duration count as 0. If the total comes back null, the subtitle uses
            // the string with the source list only.
            val duration =
                LongRecordingReviewPresentation.totalDurationSeconds(
                    visible.map { LongRecordingReviewPresentation.durationSeconds(it) ?: 0L },
                )
            val origin =
                duration?.let {
                    activity.getString(
                        R.string.long_recording_pending_origin,
                        allSources,
                        duration(it),
                    )
                } ?: activity.getString(R.string.long_recording_pending_source, allSources)
            // Compact mode shows just the count line, while full mode adds the source and duration
            // line below it.
            val lines = if (compact) listOf(title) else listOf(title, origin)
            val text =
                SpannableString(lines.joinToString("\n")).also { styled ->
                    var start = 0
                    lines.forEachIndexed { index, value ->
                        val scale =
                            if (index == 0) {
                                1f
                            } else {
                                label.resources.getDimension(R.dimen.home_task_notice_subtitle_size) /
                                    label.textSize
                            }
                        // Later lines are scaled by the ratio of the subtitle dimension to the
                        // label's text size, so they render at that dimension while the first line
                        // keeps the label size.
                        styled.setSpan(RelativeSizeSpan(scale), start, start + value.length, 0)
                        if (index == 0 && !compact) {
                            styled.setSpan(StyleSpan(Typeface.BOLD), start, start + value.length, 0)
                        }
                        if (index > 0) {
                            styled.setSpan(
                                ForegroundColorSpan(activity.getColor(R.color.fig_import_subtitle)),
                                start,
                                start + value.length,
                                0,
                            )
                        }
                        // The extra 1 skips the joining newline; for a title of length 9, the
                        // second line's spans start at 10.
                        start += value.length + 1
                    }
                }
            label.text = text
            // The accessibility text always carries both lines, even when compact mode shows only
            // the title.
            label.contentDescription = listOf(title, origin).joinToString(" · ")
        }
        detailHost?.let { host ->
            val row = visible.firstOrNull { !it.retired } ?: visible.firstOrNull()
            LongRecordingConfirmationCard.render(activity, host, row, busy, { row?.let { continueEntries(listOf(it)) } })
        }
        detailChanged?.invoke(visible, origins, busy)
        // Everything below touches only the sheet, so it stops here when the sheet is closed.
        val body = content ?: return
        val continueRows = visible.filter { !it.retired }
        sheetBinding?.apply {
            reviewSummary.setText(R.string.long_recording_listen_hint)
            root.layoutParams =
                root.layoutParams?.apply { height = sheetHeight(visible.size) }
        }
        // The list is rebuilt from scratch on each render, and status labels go above the rows.
        body.removeAllViews()
        if (visible.isEmpty()) body.addView(label(activity.getString(R.string.long_recording_empty)))
        if (busy) body.addView(label(activity.getString(R.string.long_recording_submitting)))
        if (cloudUnavailable) body.addView(label(activity.getString(R.string.long_recording_refresh_failed)))
        actions?.apply {
            continueAll.visibility = if (continueRows.isEmpty()) View.GONE else View.VISIBLE
            continueAll.text = activity.getString(R.string.long_recording_transcribe_count, continueRows.size)
            continueAll.isEnabled = !busy
            // The click captures this render's rows, and continueEntries re-filters them against
            // the rows that are visible at click time.
            continueAll.setOnClickListener { continueEntries(continueRows) }
            later.visibility = View.GONE
            dismissBatch.visibility = if (visible.isEmpty()) View.GONE else View.VISIBLE
            dismissBatch.isEnabled = !busy
            // Dismisses reminders for every row visible at this render. On success the sheet
            // closes and the banner re-renders; on failure a toast appears and the sheet stays
            // open.
            dismissBatch.setOnClickListener {
                val activeOwner = LongRecordingReviews.owner(activity) ?: return@setOnClickListener
                runCatching {
                    LongRecordingReviews.dismissReminders(
                        activity,
                        visible,
                        activeOwner,
                    )
                }.onSuccess {
                    dialog?.dismiss()
                    render()
                }.onFailure {
                    Toast.makeText(
                        activity,
                        R.string.long_recording_failed,
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
        visible.forEach { row ->
            val item =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(72)
                    setPadding(dp(13), dp(13), dp(13), dp(13))
                    setBackgroundResource(R.drawable.bg_long_recording_review_row)
                    isClickable = true
                    isFocusable = true
                    contentDescription = listOf(row.title, metadata(row)).joinToString(" · ")
                    // Tapping a row opens the player through view, which refuses while busy or for
                    // another account.
                    setOnClickListener { view(row) }
                    layoutParams =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).apply { bottomMargin = dp(12) }
                }
            item.addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(
                        label(row.title.ifBlank { activity.getString(R.string.long_recording_item) }, true).apply {
                            maxLines =
                                if (activity.resources.configuration.fontScale >= 1.30f) {
                                    Int.MAX_VALUE
                                } else {
                                    2
                                }
                            ellipsize = TextUtils.TruncateAt.END
                        },
                    )
                    addView(label(metadata(row)).apply { textSize = 12f; setPadding(0, 0, 0, 0) })
                    row.error?.let {
                        val message =
                            when {
                                // Retired rows and the status_changed error show the unavailable
                                // message, and any other error shows the generic failure.
                                row.retired || row.error == "status_changed" ->
                                    R.string.long_recording_unavailable
                                else -> R.string.long_recording_failed
                            }
                        addView(label(activity.getString(message)))
                    }
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            item.addView(
                ImageView(activity).apply {
                    setImageResource(R.drawable.ic_dd_chevron_right)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout
                    .LayoutParams(dp(18), dp(18))
                    .apply { marginStart = dp(8) },
            )
            body.addView(item)
        }
        // A manual refresh is offered when the cloud failed or when any visible row's state may be
        // out of date.
        if (cloudUnavailable || visible.any { it.retired || it.error == "status_changed" }) {
            body.addView(button(R.string.device_file_refresh) { refresh() })
        }
    }

    // Title labels are larger and medium-weight; every label has bottom padding to space the
    // stacked lines.
    private fun label(
        value: String,
        title: Boolean = false,
    ) = TextView(activity).apply {
        text = value
        textSize = if (title) 15f else 13f
        includeFontPadding = false
        setTextColor(ContextCompat.getColor(context, if (title) R.color.tl_title else R.color.fig_speaker_info_text))
        if (title) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setPadding(0, 0, 0, dp(8))
    }

    private fun button(
        text: Int,
        click: () -> Unit,
    ) = MaterialButton(activity).apply {
        setText(text)
        textSize = 14f
        isAllCaps = false
        // The enabled state is read when the button is built, so it only changes on the next
        // render.
        isEnabled = !busy
        minHeight = dp(48)
        backgroundTintList = ContextCompat.getColorStateList(context, R.color.fig_dialog_button_link_background)
        setTextColor(activity.getColor(R.color.fig_dialog_button_link_text))
        setOnClickListener { click() }
    }

    // Runs only while not busy, and only for entries that are still visible now. Without AI
    // consent, it opens the consent dialog and retries with the original list once consent is
    // accepted.
    private fun continueEntries(entries: List<LongRecordingReviewEntry>) {
        if (busy) return
        val visibleKeys = visibleRows().map { it.key }.toSet()
        val current = entries.filter { it.key in visibleKeys }
        if (current.isEmpty()) return
        if (!AiConsentGate.isAccepted()) {
            consentDialog =
                AiConsentGate.ensureAccepted(activity, {
                    continueEntries(entries)
                })
            return
        }
        val submitOwner = LongRecordingReviews.owner(activity) ?: return
        // Discovery stops before the entries are handed over, so that an in-flight refresh cannot
        // replace rows during confirmation.
        stopDiscoveryForConfirmation()
        runCatching { LongRecordingCompletions.begin(activity, submitOwner, current, origins) }
        // busy is set before render so the buttons appear disabled and the submitting label shows
        // before the job starts.
        busy = true
        pauseRequested = false
        render()
        owner.lifecycleScope.launch { continueEntriesJob(current, submitOwner) }
    }

    private fun metadata(row: LongRecordingReviewEntry): String {
        // A missing or unformattable recording time falls back to the unknown-time text, and the
        // duration part is left out when it is unknown.
        val time =
            DateFormatter.formatEpochToCustom(activity, origins[row.key]?.recordedAt)
                ?: activity.getString(R.string.long_recording_unknown_time)
        val duration = LongRecordingReviewPresentation.durationSeconds(row)?.let { duration(it) }
        return listOfNotNull(time, sourceLabel(row), duration).joinToString(" · ")
    }

    private fun view(row: LongRecordingReviewEntry) {
        val viewOwner = LongRecordingReviews.owner(activity) ?: return
        // The player opens only for the signed-in owner's rows and never while a confirmation is
        // running.
        if (viewOwner.ownerFingerprint != row.owner || busy) return
        dialog?.dismiss()
        activity.startActivity(
            AudioPlayV3Activity.newInstanceForLongRecordingReview(
                activity,
                row.key,
                viewOwner,
            ),
        )
    }

    // Both dialogs are closed so they do not outlive the host.
    override fun onDestroy(owner: LifecycleOwner) {
        dialog?.dismiss()
        consentDialog?.dismiss()
        owner.lifecycle.removeObserver(this)
    }

    // Truncates toward zero: at density 2.75, 13dp gives 35.75, which becomes 35px.
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}
