package com.bravavio.aiows.android.trans.retranscribe

import android.util.Log
import com.bravavio.aiows.android.common.utils.CappedStringTable
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/**
 * Persistent registry of retranscribe failures the user dismissed ("关闭"),
 * recorded locally per (cardId, taskId) in a [CappedStringTable].
 */
object RetranscribeDismissedFailures {
    private const val TAG = "Retranscribe"
    private const val KEY = "retranscribe_dismissed_failures"

    /**
     * The whole table is stored as one string under KEY; decode failures are only logged.
     */
    private val table = CappedStringTable(
        read = { SharedPreferencesUtil.getString(KEY, "") },
        write = { SharedPreferencesUtil.putString(KEY, it) },
        onCorrupt = { error ->
            Log.w(TAG, "restore dismissed failures failed: ${LogRedact.decodeFailure(error)}")
        }
    )

    fun dismiss(cardId: String, taskId: String) {
        // Best-effort: a failed write is logged, never thrown.
        try {
            table.put(cardId, taskId)
        } catch (error: Throwable) {
            Log.w(TAG, "persist dismissed failure failed: ${error.javaClass.simpleName}")
        }
    }

    /**
     * Only the most recent taskId recorded for a card counts as dismissed.
     */
    fun isDismissed(cardId: String, taskId: String): Boolean {
        return try {
            table.of(cardId) == taskId
        } catch (_: Throwable) {
            // A read failure reports not dismissed, so the failure stays visible.
            false
        }
    }

    /** Removes all recorded dismissals. */
    fun clearAll() {
        try {
            // Removes the stored string directly without going through the table.
            SharedPreferencesUtil.removeKey(KEY)
        } catch (_: Throwable) {
            // best-effort
        }
    }
}
