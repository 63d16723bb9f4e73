package com.bravavio.aiows.android.home.aichat

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

/** Task status values as sent on the wire; [labelRes] is null for a status without a label. */
enum class ChatTaskStatus(val wireValue: String, @StringRes val labelRes: Int?) {
    COMPLETED("completed", null),
    NEEDS_INPUT("needs-input", R.string.ai_task_needs_input),
    PARTIAL("partial", R.string.ai_task_partial),
    FAILED("failed", R.string.ai_task_failed);

    companion object {
        /**
         * A null or unrecognized wire value yields null rather than throwing, so callers must
         * handle an unknown status.
         */
        fun fromWire(value: String?): ChatTaskStatus? = entries.firstOrNull { it.wireValue == value }
    }
}
