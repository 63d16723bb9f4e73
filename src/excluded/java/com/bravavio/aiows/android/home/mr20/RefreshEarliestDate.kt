package com.bravavio.aiows.android.home.mr20

import androidx.annotation.MainThread

import com.bravavio.aiows.android.auth.AccountEpochGate

import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 刷新最早可选日期边界；当前日期早于边界时跳到边界日期。 */
@MainThread
private suspend fun Mr20DayPreviewController.refreshEarliestDate(
    zone: ZoneId,
    ticket: Mr20EarliestDate.State.Ticket<Pair<AccountEpochGate.Snapshot, ZoneId>>,
) {
    try {
        val recordings = withContext(Dispatchers.IO) { localRecordingsIn(zone) }
        val remote = Mr20DayRepository.earliestDate(zone)
        val earliest = earliestState.publish(
            ticket,
            recordings.earliestDate(remote)?.coerceAtMost(today),
            earliestScope,
        )
        // A false result means the ticket is no longer current, so the dialog and date are left
        // untouched.
        if (!earliest) return
        (dialog as? Mr20CalendarDialog)?.refreshBoundary()
        // If the current date is earlier than the new boundary, jump to the boundary; otherwise
        // only redraw.
        earliestDate?.takeIf { date < it }?.let(::changeDate) ?: render(false)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; only other failures keep the old
        // boundary.
        throw cancelled
    } catch (_: Exception) {
        // 边界读取失败时保持现有边界。
    }
}
