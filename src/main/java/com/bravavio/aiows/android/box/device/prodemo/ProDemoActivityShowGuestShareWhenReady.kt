/*
 * Prepares a meeting for guest sharing, then shows the share UI only if the page revision still
 * matches. Other failures show a retry toast under the same check.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.bravavio.aiows.android.R
import java.util.concurrent.CancellationException

internal suspend fun ProDemoActivity.showGuestShareWhenReady(page: Long) {
    try {
        val meeting = model.meetings.prepareForGuestShare()
        if (shareUiRevision == page) showGuestShare(meeting.id)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, rather than being treated as a
        // failure.
        throw cancelled
    } catch (failure: Exception) {
        if (shareUiRevision == page && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Toast.makeText(this, R.string.pro_flow_retry, Toast.LENGTH_LONG).show()
        }
    }
}
