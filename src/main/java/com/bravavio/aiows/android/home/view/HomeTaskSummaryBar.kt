/*
 * Shows a single status bar that summarizes either a file import or sync state or, when there is
 * none, a pending deletion task. Callers push data through render, renderDeletion and
 * setPresentationSuppressed. Each setter only stores its inputs and then calls renderCurrent, so
 * the visible content is always rebuilt from the full set of stored fields. renderCurrent turns
 * the import state into a Spec of icon, background, title and subtitle and falls back to the
 * deletion Spec. It hides the bar when there is nothing to show or when presentation is
 * suppressed. Taps go to onClick while an import state is shown and to onDeletionClick otherwise.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.HomeSyncProjection
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.databinding.ViewHomeTaskSummaryBarBinding

class HomeTaskSummaryBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated with attachToRoot true, so the layout becomes this FrameLayout's child and
     * binding.root is the tappable bar itself.
     */
    private val binding = ViewHomeTaskSummaryBarBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )

    var onClick: (() -> Unit)? = null
    var onDeletionClick: (() -> Unit)? = null
    /**
     * Hides the bar without discarding the stored states, so clearing the flag brings back the
     * last content.
     */
    private var presentationSuppressed: Boolean = false
    private var localOnlySaved: Boolean = false
    /**
     * Used only by pausedSubtitle; it is replaced on every render call.
     */
    private var pausedContext: HomeSyncProjection.PausedContext? = null
    /**
     * Takes priority over deletionSpec as the bar's main content.
     */
    private var importState: HomeSyncProjection.SummaryBarState? = null
    private var deletionSpec: Spec? = null

    init {
        ClickEffectUtils.playClickEffect90(binding.root)
        // Routing is decided at tap time, so the same root click follows whichever content is
        // currently shown.
        binding.root.setOnClickListener {
            if (importState != null) {
                onClick?.invoke()
            } else {
                onDeletionClick?.invoke()
            }
        }
        // The inline deletion line always opens the deletion flow, even while an import occupies
        // the main content.
        binding.deletionSummary.setOnClickListener { onDeletionClick?.invoke() }
    }

    fun setPresentationSuppressed(suppressed: Boolean) {
        presentationSuppressed = suppressed
        renderCurrent()
    }

    /**
     * Every call resets all three import inputs, so omitting localOnlySaved or pausedContext sets
     * them back to false and null.
     */
    fun render(
        state: HomeSyncProjection.SummaryBarState?,
        localOnlySaved: Boolean = false,
        pausedContext: HomeSyncProjection.PausedContext? = null,
    ) {
        this.localOnlySaved = localOnlySaved
        this.pausedContext = pausedContext
        importState = state
        renderCurrent()
    }

    /**
     * A null title clears the deletion content. Otherwise an unknown deletion gets the amber
     * background instead of the blue one, with the same refresh icon.
     */
    fun renderDeletion(title: String?, subtitle: String, unknown: Boolean) {
        deletionSpec = title?.let {
            Spec(
                iconBackgroundRes = if (unknown) R.drawable.bg_fig_import_icon_amber
                else R.drawable.bg_fig_import_icon_blue,
                iconRes = R.drawable.ic_fig_import_refresh,
                title = it,
                subtitle = subtitle,
            )
        }
        renderCurrent()
    }

    private fun renderCurrent() {
        // When importState is null the deletion Spec becomes the main content. When both exist,
        // the import wins and deletion moves to the secondary line.
        val spec = importState?.let { state ->
            when (state) {
                is HomeSyncProjection.SummaryBarState.Importing ->
                    Spec(
                        R.drawable.bg_fig_import_icon_blue,
                        R.drawable.ic_fig_import_download,
                        context.getString(
                            R.string.import_bar_importing_title,
                            state.currentIndex,
                            state.totalFiles,
                        ),
                        state.percent?.let {
                            // The formatted subtitle takes the recording time, the transport label
                            // and the percent, in that order. Without a percent the generic
                            // running text is used instead.
                            context.getString(
                                if (state.estimatedPercent) {
                                    R.string.import_bar_importing_estimated_sub
                                } else {
                                    R.string.import_bar_importing_sub
                                },
                                recordingTimeLabel(state.currentFileRecordingEpochMs),
                                context.getString(
                                    if (state.overWifiBoost) R.string.import_bar_transport_wifi
                                    else R.string.import_bar_transport_ble
                                ),
                                it,
                            )
                        } ?: context.getString(R.string.import_task_state_running),
                    )

                // Its subtitle depends on pausedContext, which render stores before calling
                // renderCurrent.
                HomeSyncProjection.SummaryBarState.Paused -> Spec(
                    R.drawable.bg_fig_import_icon_amber,
                    R.drawable.ic_fig_import_pause,
                    context.getString(R.string.import_bar_paused_title),
                    pausedSubtitle(),
                )

                HomeSyncProjection.SummaryBarState.Reconciling -> Spec(
                    R.drawable.bg_fig_import_icon_blue,
                    R.drawable.ic_fig_import_refresh,
                    context.getString(R.string.import_bar_reconciling_title),
                    context.getString(R.string.import_bar_reconciling_sub),
                )

                HomeSyncProjection.SummaryBarState.Failed -> Spec(
                    R.drawable.bg_fig_import_icon_red,
                    R.drawable.ic_fig_import_alert_red,
                    context.getString(R.string.import_bar_failed_title),
                    context.getString(R.string.import_bar_failed_sub),
                )

                is HomeSyncProjection.SummaryBarState.Ota -> Spec(
                    R.drawable.bg_fig_import_icon_purple,
                    R.drawable.ic_fig_import_upload,
                    context.getString(R.string.import_bar_ota_title, state.percent),
                    context.getString(R.string.import_bar_ota_sub),
                )

                // The localOnlySaved flag swaps the usual success subtitle for the
                // local-recordings message.
                HomeSyncProjection.SummaryBarState.Success -> Spec(
                    R.drawable.bg_fig_import_icon_green,
                    R.drawable.ic_fig_import_check,
                    context.getString(R.string.import_bar_success_title),
                    context.getString(
                        if (localOnlySaved) R.string.device_import_local_all_recordings
                        else R.string.import_bar_success_sub
                    ),
                )

                HomeSyncProjection.SummaryBarState.Settings -> Spec(
                    R.drawable.bg_fig_import_icon_amber,
                    R.drawable.ic_fig_import_alert_amber,
                    context.getString(R.string.import_bar_settings_title),
                    context.getString(R.string.import_bar_settings_sub),
                )
            }
        } ?: deletionSpec

        // Returns before touching any child views, so a hidden bar keeps its previous texts.
        if (spec == null || presentationSuppressed) {
            isVisible = false
            return
        }
        isVisible = true
        // Shown only when an import is in the main slot. Without one, the deletion content is
        // already the main content and would appear twice.
        binding.deletionSummary.isVisible = importState != null && deletionSpec != null
        // Title and subtitle on two lines; when there is no deletion task the text is emptied.
        binding.deletionSummary.text = deletionSpec?.let { summary ->
            "${summary.title}\n${summary.subtitle}"
        }.orEmpty()
        binding.importBarIconWrap.setBackgroundResource(spec.iconBackgroundRes)
        binding.importBarIcon.setImageResource(spec.iconRes)
        binding.importBarTitle.text = spec.title
        binding.importBarSubtitle.text = spec.subtitle
        // Sets one description on the whole bar, combining title and subtitle, so accessibility
        // reads the same text that is displayed.
        contentDescription = context.getString(
            R.string.import_bar_content_desc,
            spec.title,
            spec.subtitle,
        )
    }

    /**
     * Uses the remaining-count text when pausedContext has a count and the generic paused text
     * otherwise. When paused by a recording, the reason is prefixed with " · ", giving "reason ·
     * count text".
     */
    private fun pausedSubtitle(): String {
        val countText = pausedContext?.remainingCount?.let {
            context.getString(R.string.import_bar_paused_remaining_sub, it)
        } ?: context.getString(R.string.import_bar_paused_sub)
        return if (pausedContext?.pausedByRecording == true) {
            "${context.getString(R.string.import_bar_paused_recording_reason)} · $countText"
        } else {
            countText
        }
    }

    /**
     * A null result from the formatter becomes an empty string, so the format argument is never
     * null.
     */
    private fun recordingTimeLabel(epochMs: Long?): String =
        DateFormatter.formatEpochToCustom(context, epochMs) ?: ""

    /**
     * Resource ids and resolved texts for one rendering of the bar, shared by the import and
     * deletion paths.
     */
    private data class Spec(
        val iconBackgroundRes: Int,
        val iconRes: Int,
        val title: String,
        val subtitle: String,
    )
}
