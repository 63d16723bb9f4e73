/*
 * Waits for a submitted card deletion, then turns its result into a toast and one of three
 * callbacks. Nothing is shown or called if the account has changed or the activity is finishing or
 * destroyed. A failed move to trash shows a failure message and then calls onUnconfirmed or
 * onFailure. A success picks its message from the device deletion state of the original ids when a
 * selection is given, then calls onSuccess.
 */
package com.bravavio.aiows.android.common.utils

import androidx.appcompat.app.AppCompatActivity
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.CardDeviceDeletionSelection
import com.bravavio.aiows.android.box.filesync.DeviceDeletionAccount
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPresentation
import kotlinx.coroutines.Deferred
import kotlin.jvm.internal.Ref

internal suspend fun reportCardDeletion(
    submitted: Deferred<CardDeletionHelper.BatchItemResult>,
    coordinator: DeviceDeletionCoordinator,
    owner: DeviceDeletionAccount,
    activity: AppCompatActivity,
    selection: CardDeviceDeletionSelection?,
    originalIds: Ref.ObjectRef<Set<String>>,
    quietSuccess: Boolean,
    onSuccess: () -> Unit,
    onUnconfirmed: () -> Unit,
    onFailure: () -> Unit,
) {
    // The account and activity checks come after this suspension because either can change while
    // waiting.
    val result = submitted.await()
    // No feedback once the account has changed or the screen is going away.
    if (
        coordinator.currentAccount() != owner ||
        activity.isFinishing ||
        activity.isDestroyed
    ) {
        return
    }
    if (!result.movedToTrash) {
        // Uses the result's own reason when it has one, or else the generic failure text.
        val failure = result.reason ?: activity.getString(
            R.string.home_card_delete_failed,
        )
        ToastHelper.showMessage(activity, failure, 3_000L)
        // Both paths show the same toast first, and only the unconfirmed flag decides which
        // callback runs.
        if (result.unconfirmed) onUnconfirmed() else onFailure()
        return
    }
    // The when covers all four states, so the message falls back to result.reason only when
    // selection is null.
    val message = selection?.let {
        when (
            DeviceDeletionPresentation.cardResultState(
                coordinator.repository.tasks.value,
                originalIds.element,
                owner,
            )
        ) {
            DeviceDeletionPresentation.CardResultState.PENDING ->
                activity.getString(R.string.card_source_activation_pending)

            DeviceDeletionPresentation.CardResultState.NOT_SCHEDULED ->
                activity.getString(
                    R.string.delete_feedback_original_not_scheduled,
                )

            DeviceDeletionPresentation.CardResultState.NOT_DELETED ->
                activity.getString(R.string.card_source_not_deleted)

            DeviceDeletionPresentation.CardResultState.DELETED ->
                activity.getString(R.string.card_source_deleted)
        }
    } ?: result.reason
    // For example, with quietSuccess true, no selection and a null reason, no toast appears, but
    // onSuccess still runs.
    if (message != null || !quietSuccess) {
        ToastHelper.showMessage(
            activity,
            message ?: activity.getString(R.string.home_card_delete_success),
        )
    }
    onSuccess()
}
