package com.bravavio.aiows.android.trans.view.detail

import android.graphics.RectF
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import kotlin.math.roundToInt

/**
 * Two-step first-time coachmark for the recording detail screen.
 *
 * Step 1 — a dimmed overlay with the tooltip docked below the Transcript tab.
 * "Got it" or a tap on the dim advances to step 2.
 *
 * Step 2 — switches to the Transcript sub-tab and cuts the speakers header
 * row out of the dim. Tapping the hole or the button opens the Edit Speakers
 * sheet; tapping the dim dismisses the guide.
 *
 * Currently disabled via [ENABLED].
 */
internal class FirstTimeGuideController(
    private val activity: RecordingDetailV3Activity,
    private val binding: ActivityFigRecordingDetailBinding,
) {

    /**
     * Keeps the guide from being shown more than once per controller instance.
     */
    private var firstTimeGuideShownThisSession = false

    /**
     * Shows the guide once per session. A no-op while [ENABLED] is false.
     */
    fun maybeShow() {
        if (ENABLED && !firstTimeGuideShownThisSession) {
            firstTimeGuideShownThisSession = true
            // Posted so the views are attached and laid out before their positions are read.
            binding.root.post { showGuideStep1() }
        }
    }

    /**
     * Tears down all step state.
     */
    fun dismiss() {
        // Clears the hole and both overlay callbacks so a later show starts from a pure dim with
        // no stale handlers.
        binding.recordingGuideOverlay.apply {
            visibility = View.GONE
            clearHole()
            setOnHoleClick(null)
            setOnOutsideClick(null)
        }
        // Strip the click listeners we attached to the static tooltip
        // content / buttons so they don't fire after the guide is gone.
        binding.recordingGuideTooltip.setOnClickListener(null)
        binding.recordingGuideGotIt.setOnClickListener(null)
    }

    private fun showGuideStep1() {
        val overlay = binding.recordingGuideOverlay
        val transcriptTab = binding.recordingTranscriptTab

        // Step 1 reuses the same tooltip card as step 2 but with a single
        // "Got it" button and a pure dim (no spotlight hole).
        binding.recordingGuideTooltipText.setText(R.string.fig_recording_guide_step1_text)
        binding.recordingGuideGotIt.setText(R.string.fig_recording_guide_got_it)
        binding.recordingGuideGotIt.visibility = View.VISIBLE

        // Drops any hole left from an earlier step 2.
        overlay.clearHole()
        overlay.visibility = View.VISIBLE
        // Tapping outside (dim) advances the guide, same as the "Got it".
        overlay.setOnOutsideClick { advanceToGuideStep2() }
        // Step 1 has no hole, so any previous hole handler is removed.
        overlay.setOnHoleClick(null)

        // Dock the tooltip below the Transcript tab once the tab has been
        // laid out, the same place step 2 uses.
        transcriptTab.post {
            val anchorPos = anchorBottomCenter(transcriptTab)
            // 4dp below the tab's bottom edge, in root-relative pixels.
            positionTooltipBelow(anchorPos.first, anchorPos.second + dp(4))
        }

        binding.recordingGuideGotIt.setOnClickListener { advanceToGuideStep2() }
        // A non-null listener makes the card consume taps so they don't reach the overlay's
        // outside-click.
        binding.recordingGuideTooltip.setOnClickListener { /* eat the tap */ }
    }

    private fun advanceToGuideStep2() {
        // Switch to the Transcript sub-tab so the speakers header row is
        // on screen.
        activity.selectSubtab(binding.recordingTranscriptTab, true)

        binding.recordingGuideTooltipText.setText(R.string.fig_recording_guide_step2_text)
        binding.recordingGuideGotIt.setText(R.string.fig_recording_guide_edit_btn)

        val overlay = binding.recordingGuideOverlay
        val targetView = binding.recordingTranscriptHeader.transcriptSpeakersHeaderRow
        // Wait for the Transcript content to lay out before anchoring the
        // hole and the tooltip below the speakers header row.
        binding.recordingTranscriptScroll.post {
            // Nested posts run after the sub-tab switch has queued its layout work on the scroll
            // view and then on the row, so the row has its final position.
            targetView.post {
                val loc = IntArray(2)
                targetView.getLocationInWindow(loc)
                val rootLoc = IntArray(2)
                binding.root.getLocationInWindow(rootLoc)
                // Converts window coordinates to root-relative ones, matching the margins set in
                // positionTooltipBelow.
                val left = (loc[0] - rootLoc[0]).toFloat()
                val top = (loc[1] - rootLoc[1]).toFloat()
                // Pad the hole a little beyond the row's bounds.
                val padX = dp(6).toFloat()
                val padY = dp(4).toFloat()
                overlay.setHole(
                    RectF(
                        left - padX,
                        top - padY,
                        left + targetView.width + padX,
                        top + targetView.height + padY,
                    ),
                    dp(14),
                )

                // The tooltip sits 8dp below the padded hole's bottom edge.
                positionTooltipBelow(
                    anchorCenterX = (left + targetView.width / 2f).toInt(),
                    top = (top + targetView.height + padY).toInt() + dp(8),
                )
            }
        }

        // Tapping the spotlighted row behaves like the button. The guide is dismissed before the
        // sheet opens.
        overlay.setOnHoleClick {
            dismiss()
            activity.transcriptController.showEditSpeakersSheet()
        }
        overlay.setOnOutsideClick { dismiss() }
        binding.recordingGuideTooltip.setOnClickListener { /* eat the tap */ }
        binding.recordingGuideGotIt.setOnClickListener {
            dismiss()
            activity.transcriptController.showEditSpeakersSheet()
        }
    }

    /**
     * Returns the view's bottom-center point relative to binding.root, in pixels.
     */
    private fun anchorBottomCenter(view: View): Pair<Int, Int> {
        val loc = IntArray(2)
        view.getLocationInWindow(loc)
        val rootLoc = IntArray(2)
        binding.root.getLocationInWindow(rootLoc)
        val cx = (loc[0] - rootLoc[0]) + view.width / 2
        val by = (loc[1] - rootLoc[1]) + view.height
        return cx to by
    }

    private fun positionTooltipBelow(
        anchorCenterX: Int,
        top: Int,
    ) {
        val tooltip = binding.recordingGuideTooltip
        val arrow = binding.recordingGuideTooltipArrow
        // Before the first measure, width is 0, so design-size fallbacks are used instead.
        val tooltipW = tooltip.width.takeIf { it > 0 } ?: dp(247)
        val arrowW = arrow.width.takeIf { it > 0 } ?: dp(12)
        val sidePad = dp(16)

        // Center the tooltip on the anchor's horizontal midpoint but keep it
        // inside the screen with a sidePad margin.
        val ideal = anchorCenterX - tooltipW / 2
        val minX = sidePad
        // coerceAtLeast keeps maxX at or above minX on narrow roots; otherwise coerceIn would
        // throw.
        val maxX = (binding.root.width - tooltipW - sidePad).coerceAtLeast(minX)
        // Example at density 1 with a 360px root and anchor at x 40: ideal = 40 - 123 = -83, which
        // clamps to 16. maxX is 360 - 247 - 16 = 97.
        val finalLeft = ideal.coerceIn(minX, maxX)

        // Arrow sits roughly under the anchor's center; clamp so it never
        // crawls off the tooltip's left or right edge.
        val arrowOffset =
            (anchorCenterX - finalLeft - arrowW / 2).coerceIn(dp(8), tooltipW - arrowW - dp(8))

        (tooltip.layoutParams as FrameLayout.LayoutParams).apply {
            leftMargin = finalLeft
            topMargin = top
        }.also { tooltip.layoutParams = it }

        (arrow.layoutParams as LinearLayout.LayoutParams).apply {
            marginStart = arrowOffset
        }.also { arrow.layoutParams = it }
    }

    /**
     * Rounds to the nearest pixel instead of truncating.
     */
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).roundToInt()

    /*
     * Master switch for the first-time guide; while false, maybeShow()
     * never shows it.
     */
    companion object {
        private const val ENABLED = false
    }
}
