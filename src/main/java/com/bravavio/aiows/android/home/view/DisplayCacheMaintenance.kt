package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.ainote.aiNoteReadyReadings
import com.bravavio.aiows.android.ainote.RecordingTitleProjection

/**
 * Clears the display caches of AI note readings, recording titles and app settings from one
 * dispatch point.
 */
object DisplayCacheMaintenance {
    fun clear() {
        // Each cache is cleared in turn; a throw from one leaves the later ones uncleared.
        aiNoteReadyReadings.clearDisplayCache()
        RecordingTitleProjection.clearDisplayCache()
        AppSettingsActivity.clearDisplayCache()
    }
}
