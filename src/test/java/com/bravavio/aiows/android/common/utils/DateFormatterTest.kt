package com.bravavio.aiows.android.common.utils

import com.bravavio.aiows.android.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DateFormatterTest {

    /** A time of today reads as today's label, then its date and time (the app's date lines). */
    @Test
    fun todaysTimeReadsAsTodayWithItsDateAndTime() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        val shown = DateFormatter.formatEpochToCustom(app, now)!!
        assertTrue(shown, shown.startsWith(app.getString(R.string.today_label) + ", "))
        assertTrue(shown, shown.endsWith(" " + SimpleDateFormat("HH:mm", Locale.US).format(Date(now))))
    }
}
