/*
 * Shows a bottom-sheet confirmation before deleting cards, choosing the title and message from how
 * many of the ids are built-in samples and how many are note recordings, and reports the choice
 * through onConfirm. When recordings are involved, a coroutine in the activity's lifecycle scope
 * asks the file-sync deletion coordinator which device copies exist. If there are any, it reveals
 * a checkbox for also deleting those copies and keeps it enabled only while the BLE link and the
 * current device match every target. The selection variable is shared by that coroutine, the
 * refresh lambda and the confirm handler, and confirm passes it on only when the box is checked.
 * Dismissal cancels the coroutine and removes the lifecycle observer registered before show.
 */
package com.bravavio.aiows.android.common.dialog

import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceUiProfileRegistry
import com.bravavio.aiows.android.box.device.productNameRes
import com.bravavio.aiows.android.box.filesync.CardDeviceDeletionSelection
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.databinding.SheetCardDeletionBinding

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

object CardDeletionSheet {

    /**
     * @param sampleCount number of entries in [cardIds] that are local built-in samples
     *   rather than note-card recordings.
     * @param recordingTitle title shown at the top of the sheet; hidden when null or blank.
     */
    fun show(
        activity: AppCompatActivity,
        cardIds: List<String>,
        sampleCount: Int,
        recordingTitle: String? = null,
        onConfirm: (CardDeviceDeletionSelection?) -> Unit,
    ) {
        // Returns without showing anything or calling onConfirm when the host is finishing or
        // destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        val binding = SheetCardDeletionBinding.inflate(activity.layoutInflater)
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(binding.root)

        // Expects sampleCount to be no larger than cardIds.size; for example, 5 ids with 2 samples
        // gives 3 notes.
        val noteCount = cardIds.size - sampleCount
        // Branch order matters: noteCount == 0 means samples only, then sampleCount > 0 means a
        // mix, and only after that are single and batch notes split. For example, 3 ids with 1
        // sample gives the mixed message built from a 2-note part and a 1-sample part.
        val (titleRes, messageText) = when {
            noteCount == 0 ->
                R.string.home_delete_sample_confirm_title to
                    activity.getString(R.string.home_delete_sample_confirm_message)
            sampleCount > 0 ->
                R.string.home_delete_mixed_confirm_title to activity.getString(
                    R.string.home_delete_mixed_confirm_message,
                    AppLocaleResolver.quantityString(
                        activity,
                        R.plurals.home_delete_mixed_trash_part,
                        noteCount,
                        noteCount,
                    ),
                    AppLocaleResolver.quantityString(
                        activity,
                        R.plurals.home_delete_mixed_sample_part,
                        sampleCount,
                        sampleCount,
                    ),
                )
            noteCount == 1 ->
                R.string.recording_delete_confirm_title to
                    activity.getString(R.string.card_delete_meeting_confirm_message)
            else ->
                R.string.home_delete_batch_confirm_title to
                    activity.getString(R.string.card_delete_meetings_confirm_message, noteCount)
        }
        binding.title.setText(titleRes)
        // Otherwise confirm keeps its layout label until the checkbox listener replaces it.
        binding.confirm.apply {
            if (noteCount == 0) {
                // Only samples: use the plain OK label.
                setText(android.R.string.ok)
            }
        }
        binding.message.text = messageText

        // Show the recording title at the top when one is given.
        binding.recordingTitle.text = recordingTitle
        binding.recordingTitle.visibility = if (recordingTitle.isNullOrBlank()) View.GONE else View.VISIBLE
        // Both views start hidden, and only the lookup coroutine reveals them once device copies
        // are found.
        binding.deleteSource.visibility = View.GONE
        binding.sourceHint.visibility = View.GONE

        // Keep the content clear of the navigation bar under edge-to-edge.
        val baseBottomPadding = binding.content.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            binding.content.setPadding(
                binding.content.paddingLeft,
                binding.content.paddingTop,
                binding.content.paddingRight,
                baseBottomPadding + navBottom,
            )
            insets
        }

        // Stays null until the coroutine's lookup finishes, and also when the lookup throws or
        // there are no notes.
        var selection: CardDeviceDeletionSelection? = null

        val bleManager = BleDeviceManager.getInstance(activity)
        // The option is available only with a non-empty selection, a ready control link, and every
        // intent targeting the bound device's type and MAC, compared case-insensitively. One
        // intent aimed at another device disables the whole option. Losing availability unchecks
        // the box, so confirm cannot carry a stale choice, and the result is returned so confirm
        // can check again.
        val refreshSource: () -> Boolean = {
            val bound = bleManager.getCurrentDevice()
            val selected = selection?.intents.orEmpty()
            val available = selected.isNotEmpty() &&
                bleManager.isControlLinkReady() &&
                selected.all { intent ->
                    bound?.deviceType == intent.target.deviceType &&
                        bound?.device?.address.equals(intent.target.deviceMac, ignoreCase = true)
                }
            binding.deleteSource.isEnabled = available
            binding.deleteSource.alpha = if (available) 1f else 0.5f
            if (!available) binding.deleteSource.isChecked = false
            binding.sourceHint.setText(
                if (available) R.string.card_source_online_hint else R.string.card_source_offline_hint
            )
            available
        }

        // Handle the confirm tap only once.
        var confirmHandled = false

        // refreshSource's forced uncheck also fires this listener, which puts back the card-only
        // label.
        binding.deleteSource.setOnCheckedChangeListener { _, checked ->
            binding.confirm.setText(
                if (checked) R.string.card_source_card_and_device
                else R.string.card_source_card_only
            )
        }
        binding.confirm.setOnClickListener {
            // Availability is checked again at tap time, so a link lost since the last flow
            // emission blocks confirm. The flag stops repeated taps from calling onConfirm twice.
            if (confirmHandled ||
                (binding.deleteSource.isChecked && !refreshSource())
            ) {
                return@setOnClickListener
            }
            confirmHandled = true
            val alsoDeleteSource = binding.deleteSource.isChecked
            // Dismissing first runs the dismiss listener, which cancels the lookup coroutine,
            // before the callback runs; passing null means delete cards only.
            dialog.dismiss()
            onConfirm(if (alsoDeleteSource) selection else null)
        }
        binding.cancel.setOnClickListener { dialog.dismiss() }

        // Dismiss the sheet if the host Activity is destroyed while it's open,
        // so its window doesn't outlive the host.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                // Dismissing here also runs the dismiss listener, which removes this observer.
                dialog.dismiss()
            }
        }
        // Assigned only after show and only when there are notes, so the dismiss listener's safe
        // call handles the case of no job.
        var sourceModelJobRef: Job? = null

        dialog.setOnDismissListener {
            sourceModelJobRef?.cancel()
            activity.lifecycle.removeObserver(lifecycleObserver)
        }
        // Registered before show, so an ON_DESTROY at any point while the sheet is open closes it.
        activity.lifecycle.addObserver(lifecycleObserver)

        dialog.show()

        // Deleting only samples never offers device deletion, so no lookup starts.
        if (noteCount == 0) return

        // Look up which device copies the selected cards have; offer deleting them
        // only if there are any, and keep the option's availability in sync with
        // the connection state and the current device.
        sourceModelJobRef = activity.lifecycleScope.launch {
            // Cancellation is rethrown so dismissal can stop the coroutine; any other failure
            // becomes null, which leaves the option hidden.
            selection = try {
                FileSyncCoordinator.getInstance(activity)
                    .deletionCoordinator
                    .selection(cardIds)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            val intents = selection?.intents.orEmpty()
            // With no device copies, the option stays hidden and the message stays unchanged.
            if (intents.isEmpty()) return@launch
            // Counts distinct card ids across all intents, so a card copied to two devices counts
            // once.
            val spanned = intents.flatMap { it.cardIds }.distinct().size
            // When there are no samples and every note card has a device copy, the message
            // switches to the recording wording; for example, 2 notes that are both covered give
            // the batch message with 2.
            if (sampleCount == 0 && spanned == noteCount) {
                binding.message.text = if (noteCount == 1)
                    activity.getString(R.string.recording_delete_confirm_message)
                else
                    activity.getString(R.string.home_delete_batch_confirm_message, noteCount)
            }
            binding.deleteSource.visibility = View.VISIBLE
            binding.sourceHint.visibility = View.VISIBLE
            // Resolves one product name per target, drops duplicate resource ids and joins the
            // rest with " / "; two intents for the same model yield a single name.
            val type = intents.map { intent ->
                DeviceUiProfileRegistry.profileFor(intent.target.deviceType)
                    .productNameRes(
                        bleManager.deviceModelFor(
                            intent.target.deviceType,
                            intent.target.deviceMac,
                        ),
                    )
            }.distinct().joinToString(" / ") { activity.getString(it) }
            // The label is the pluralized intent count, followed by " · " and the product names
            // when that list is not empty.
            binding.deleteSource.text = AppLocaleResolver.quantityString(
                activity,
                R.plurals.card_source_option,
                intents.size,
                intents.size,
            ) + (type.ifEmpty { null }?.let { " · $it" } ?: "")
            // Either a connection change or a device change re-runs refreshSource, once both flows
            // have produced a value. Collection lasts until the job is cancelled on dismiss or the
            // lifecycle scope ends.
            combine(bleManager.connectionState, bleManager.currentDevice) { _, _ -> Unit }
                .collect { refreshSource() }
        }
    }
}
