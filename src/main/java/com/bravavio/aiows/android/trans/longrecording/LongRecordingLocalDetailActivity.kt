/*
 * Shows one locally stored long-recording review entry for a single account epoch, and works only
 * while that entry stays current. It checks the epoch token carried by the launch intent and looks
 * up the entry's non-discarded ledger row by key. It then loads the entry's audio parts in the
 * background and plays whichever part is selected. Taps, playback starts and player position ticks
 * all pass through keepCurrent, which releases the player and closes the screen once the entry
 * goes stale. A review controller fills in the subtitle and origin, and showAcceptedCard hands off
 * to the card detail screen once the entry is accepted.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.FigActionSheet
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.databinding.ActivityLongRecordingLocalDetailBinding
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import java.io.File
import kotlinx.coroutines.launch

class LongRecordingLocalDetailActivity : BaseActivity() {
    /**
     * These extra names are repeated as literals in the companion intent builder, so both places
     * must change together.
     */
    private val KEY = "long_review_key"
    private val OWNER = "long_review_owner"
    private val GENERATION = "long_review_generation"

    private lateinit var binding: ActivityLongRecordingLocalDetailBinding
    /**
     * Set only after the gate accepts the token; every later method returns early while it is
     * null.
     */
    private var epoch: AccountEpochToken? = null
    private var original: LongRecordingReviewEntry? = null
    /**
     * Stays empty until the background load finishes, so opening the picker earlier shows a dialog
     * with no items.
     */
    private var parts: List<LongRecordingReviewAudio.Part> = emptyList()
    private var selectedPart: LongRecordingReviewAudio.Part? = null
    private var partDialog: AlertDialog? = null
    private var reviews: LongRecordingReviewController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        super.onCreate(savedInstanceState)
        binding = ActivityLongRecordingLocalDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Missing extras still build a token, with Long.MIN_VALUE as the generation; the gate
        // alone decides whether it is accepted.
        val token = AccountEpochToken(
            intent.getLongExtra(GENERATION, Long.MIN_VALUE),
            intent.getStringExtra(OWNER).orEmpty()
        )
        if (!AccountEpochGates.get(this).isTokenValid(token)) {
            finish()
            return
        }
        epoch = token
        val itemKey = intent.getStringExtra(KEY) ?: run { finish(); return }
        // Only this owner's rows that are not discarded are searched; if several match the key,
        // the first one wins.
        val entry = LongRecordingReviews.ledger(this)
            .entries(token.ownerFingerprint)
            .firstOrNull { it.key == itemKey && !it.discarded }
            ?: run { finish(); return }
        original = entry

        binding.localDetailTitle.text = entry.title
        binding.localDetailBack.setOnClickListener { finish() }
        binding.localDetailMore.setOnClickListener {
            FigActionSheet.show(
                this,
                R.string.fig_action_sheet_more_title,
                listOf(
                    FigActionSheet.Action(
                        R.string.fig_recording_menu_export_audio,
                        R.drawable.ic_fig_recording_menu_export_audio
                    ) { exportSelectedPart() }
                )
            )
        }

        // The original top padding is captured once, so repeated inset passes add the status bar
        // height to the same base instead of stacking.
        val headerTop = binding.localDetailHeader.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.localDetailHeader.setPadding(
                binding.localDetailHeader.paddingLeft,
                headerTop + systemBars.top,
                binding.localDetailHeader.paddingRight,
                binding.localDetailHeader.paddingBottom
            )
            binding.root.setPadding(
                binding.root.paddingLeft,
                binding.root.paddingTop,
                binding.root.paddingRight,
                systemBars.bottom
            )
            insets
        }

        binding.localDetailPlayer.playbackWindow = window
        // A duration is passed only when it is positive, converted from seconds to milliseconds
        // (90 becomes 90000); zero or less passes null.
        binding.localDetailPlayer.setUnavailableMetadata(
            entry.title,
            entry.durationSeconds.takeIf { it > 0 }?.times(1000)
        )
        binding.localDetailPlayer.setShowsElapsedAndTotal(true)
        binding.localDetailPlayer.setPlaybackUnavailable(getString(R.string.recording_file_missing))
        // Playback starts only if the entry is still current and a selected part still validates;
        // with no part selected the check is false.
        binding.localDetailPlayer.mayStartPlayback = {
            keepCurrent() && selectedPart?.let {
                LongRecordingReviewAudio.valid(this, entry, token, it)
            } == true
        }
        // Re-checking on every position update lets the screen close mid-playback if the entry
        // becomes stale.
        binding.localDetailPlayer.onPositionUpdate = { keepCurrent() }
        binding.localDetailParts.setOnClickListener {
            if (!keepCurrent()) return@setOnClickListener
            // Labels are 1-based: the part at index 0 lasting 125 s shows as part 1 with 125000 ms
            // formatted. The dialog is stored so onDestroy can dismiss it.
            partDialog = AlertDialog.Builder(this)
                .setTitle(R.string.long_recording_choose_part)
                .setItems(parts.mapIndexed { index, part ->
                    getString(
                        R.string.long_recording_part,
                        index + 1,
                        DurationFormatter.format(part.durationSeconds * 1000)
                    )
                }.toTypedArray()) { _, which -> selectPart(parts[which]) }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        reviews = LongRecordingReviewController(this, this, reviewKey = itemKey)
            .apply {
                // When the controller reports an origin for this key, it sets the date subtitle
                // and source. An empty row list means nothing is left to confirm, so the screen
                // tries to switch to the accepted card; the second callback does the same.
                bindDetail(binding.localDetailConfirmation, { rows, origins, _ ->
                    origins[itemKey]?.let { origin ->
                        binding.localDetailPlayer.setSubtitle(
                            LongRecordingDetailPresentation.date(this@LongRecordingLocalDetailActivity, origin.recordedAt)
                        )
                        binding.localDetailPlayer.setRecordingOrigin(
                            LongRecordingDetailPresentation.source(
                                this@LongRecordingLocalDetailActivity,
                                origin.source,
                                origin.recordingMode
                            )
                        )
                    }
                    if (rows.isEmpty()) showAcceptedCard()
                }, ::showAcceptedCard)
                refresh()
            }

        // The entry may go stale while parts load, so currency is checked before any view is
        // touched. The part button appears only for more than one part, and the first part is
        // selected automatically.
        lifecycleScope.launch {
            parts = LongRecordingReviewAudio.parts(this@LongRecordingLocalDetailActivity, entry, token)
            if (!keepCurrent()) return@launch
            binding.localDetailParts.visibility = if (parts.size > 1) View.VISIBLE else View.GONE
            parts.firstOrNull()?.let(::selectPart)
        }
    }

    /**
     * Returns silently if state is missing or the selected part no longer validates.
     */
    private fun exportSelectedPart() {
        val entry = original ?: return
        val token = epoch ?: return
        val part = selectedPart ?: return
        if (!LongRecordingReviewAudio.valid(this, entry, token, part)) return
        try {
            // The authority is the package name plus ".fileprovider"; a file outside the
            // provider's paths makes this throw, which the catch turns into a toast.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                File(part.path)
            )
            // The read-grant flag lets the receiving app open the content URI.
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "audio/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The part may have become stale while the share intent was built.
            if (LongRecordingReviewAudio.valid(this, entry, token, part)) {
                startActivity(
                    Intent.createChooser(intent, getString(R.string.fig_recording_menu_export_audio))
                )
            }
        } catch (_: Exception) {
            Toast.makeText(this, R.string.export_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A part that fails validation is ignored, so the previous selection and player state stay as
     * they are.
     */
    private fun selectPart(part: LongRecordingReviewAudio.Part) {
        val entry = original ?: return
        val token = epoch ?: return
        if (!LongRecordingReviewAudio.valid(this, entry, token, part)) return
        selectedPart = part
        // Playback is paused and the no-audio state cleared before the new path is loaded.
        binding.localDetailPlayer.pause()
        binding.localDetailPlayer.clearNoAudioSource()
        // The part title is appended after a middle dot only when there are several parts.
        binding.localDetailPlayer.setTitle(
            if (parts.size > 1) "${entry.title} \u00B7 ${part.title}" else entry.title
        )
        binding.localDetailPlayer.setLocalAudioPath(part.path)
    }

    // Releases the player and closes the screen once the entry is no longer current.
    private fun keepCurrent(): Boolean {
        // With no entry or token it returns false without releasing the player or finishing.
        val entry = original ?: return false
        val token = epoch ?: return false
        val valid = LongRecordingReviewAudio.current(this, entry, token)
        if (!valid) {
            binding.localDetailPlayer.release()
            finish()
        }
        return valid
    }

    /**
     * Leaves the screen for the card view only when the token is still valid and the ledger holds
     * an approved, completed, non-discarded, non-restored row with the same key and lifecycle. A
     * blank or missing card id keeps this screen.
     */
    private fun showAcceptedCard() {
        val old = original ?: return
        val token = epoch ?: return
        if (!AccountEpochGates.get(this).isTokenValid(token)) return
        val accepted = LongRecordingReviews.ledger(this)
            .entries(token.ownerFingerprint)
            .firstOrNull {
                it.key == old.key &&
                    it.lifecycle == old.lifecycle &&
                    it.completed &&
                    it.approved &&
                    !it.discarded &&
                    !it.restored
            }
            ?: return
        val cardId = accepted.cardId?.takeIf { it.isNotBlank() } ?: return
        // Playback is paused before the card screen opens, and finishing afterwards keeps this
        // screen out of the back stack.
        binding.localDetailPlayer.pause()
        startActivity(
            RecordingDetailV3Activity.newInstance(
                this,
                cardId = cardId,
                localOnly = true
            )
        )
        finish()
    }

    /**
     * The check on resume runs only if onCreate got as far as finding the entry.
     */
    override fun onResume() { super.onResume(); if (::binding.isInitialized && original != null) keepCurrent() }
    override fun onPause() { if (::binding.isInitialized) binding.localDetailPlayer.pause(); super.onPause() }
    /**
     * The picker dialog is dismissed so it does not outlive this window, and the player is
     * released.
     */
    override fun onDestroy() { partDialog?.dismiss(); if (::binding.isInitialized) binding.localDetailPlayer.release(); super.onDestroy() }

    companion object {
        /**
         * The extras written here must use the same names that onCreate reads.
         */
        fun intent(
            context: android.content.Context,
            key: String,
            epoch: AccountEpochToken
        ) = Intent(context, LongRecordingLocalDetailActivity::class.java).apply {
            putExtra("long_review_key", key)
            putExtra("long_review_owner", epoch.ownerFingerprint)
            putExtra("long_review_generation", epoch.generation)
        }
    }
}
