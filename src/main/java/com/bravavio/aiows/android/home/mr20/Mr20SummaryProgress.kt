package com.bravavio.aiows.android.home.mr20

/** Summary progress helpers: pending card count, visible source records and content change tracking. */
object Mr20SummaryProgress {
    /**
     * Zero or negative counts are reported as null.
     */
    fun pendingCount(day: Mr20DayUi): Int? =
        day.pendingCardCount?.takeIf { it > 0 }

    fun visibleSources(day: Mr20DayUi): List<Mr20RecordUi> {
        if (!day.showSummary || day.summarySourceIds.isEmpty()) return emptyList()
        // Records held locally on the phone, or without a source card, are left out; if two
        // records share a card_id, the later one wins.
        val sourcesById = day.records.mapNotNull { record ->
            record.sourceCard?.takeIf { record.localPhoneHold == null }
                ?.let { it.card_id to record }
        }.toMap()
        // The order follows summarySourceIds, and duplicate ids appear once.
        return day.summarySourceIds
            .distinct()
            .mapNotNull(sourcesById::get)
    }

    class UpdateTracker {
        private var key: Any? = null
        private var content: Pair<String, String>? = null

        /** Returns true when the shown content changes within the same scope after content was already shown. */
        fun observe(scope: Any, shown: Pair<String, String>?): Boolean {
            // Only a change between two non-null contents in the same scope counts; the first
            // content, a null, or a new scope returns false.
            val changed = key == scope && content != null && shown != null &&
                shown != content
            if (key != scope) content = null
            key = scope
            // A null keeps the last content, so a later change is still compared against it.
            if (shown != null) content = shown
            return changed
        }
    }
}
