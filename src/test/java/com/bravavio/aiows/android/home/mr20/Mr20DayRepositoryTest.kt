package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.TranscriptCardRequest
import com.bravavio.aiows.android.common.network.bean.TranscriptSegment
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The MR20 day preview's data: the day the server holds for the signed-in account, read as the
 * preview's reload reads it (the day, then the day's MR20 cards) and made into the day's rows.
 */
@RunWith(RobolectricTestRunner::class)
class Mr20DayRepositoryTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private fun recorderCard(id: String, title: String, meetingTime: Long) = TranscriptCardRequest(id, "transcript", title,
        Payload(info = InfoData(title = title, digest = "About $title", meetingTime = meetingTime),
            transcriptSegments = listOf(TranscriptSegment(0, "Hello", 0, true, "A", 0))), recordingSource = 3)

    @Test
    fun theServersDayBecomesThatDaysRows() {
        TestSignIn.onboarded("mr20-day@example.com")
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val now = System.currentTimeMillis()
        val day = TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createTranscriptCard(recorderCard("mr20-standup", "Standup", now)).await()
            // Uploaded today but recorded the day before: it belongs to yesterday's page, not today's.
            ApiClient.apiService.createTranscriptCard(recorderCard("mr20-late", "Late upload", now - 86_400_000L)).await()
            val response = ApiClient.apiService.getRecordingDay(today.toString(), zone.id, "en").await()
            Mr20DayRepository.map(requireNotNull(response.data), false, Mr20DayRepository.dayCards(today, zone))
        }
        assertEquals(today, day.date)
        assertEquals(listOf("Standup"), day.records.map { it.title })
        assertEquals(listOf("About Standup"), day.records.map { it.description })
        assertEquals(listOf("Standup"), day.highlights.map { it.title })
    }
}
