package com.bravavio.aiows.android.trans.longrecording

import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.trans.TransFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LongRecordingReviewsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val sixHours = 6 * 60 * 60L

    /** Holds an uploaded six-hour recording's bind for review, as the upload does; returns its ledger key. */
    private fun held(name: String, put: Boolean): String {
        val audio = ByteArray(32_000) { it.toByte() }
        val upload = TransFixture.uploaded(name, audio, put)
        val request = FileOfflineBindRequest(upload.card_id!!, upload.object_key!!, audio.size.toLong())
        LongRecordingReviews.attachBindSource(app, request, sixHours, name, null, name, LongRecordingReviews.owner(app)!!)
        return LongRecordingReviews.key("bind", request.cardId, request.objectKey)
    }

    /** A held bind waits for review; continuing it sends the bind and completes the entry. */
    @Test
    fun continuingAHeldBindSendsItAndCompletesTheReview() {
        TransFixture.signIn()
        val key = held("all-day.m4a", put = true)
        assertTrue(LongRecordingReviews.pending(app).any { it.key == key })

        val owner = LongRecordingReviews.owner(app)!!.ownerFingerprint
        TestSignIn.onIo(stepMs = 50) { LongRecordingReviews.continueReview(app, key, owner) }

        assertFalse(LongRecordingReviews.pending(app).any { it.key == key })
        assertTrue(LongRecordingReviews.ledger(app).entries(owner).single { it.key == key }.completed)
    }

    /** A bind the server refuses (its audio never arrived) goes back to waiting, with the error its row shows. */
    @Test
    fun aRefusedContinueLeavesTheReviewWaitingWithItsError() {
        TransFixture.signIn()
        val key = held("never-uploaded.m4a", put = false)
        val owner = LongRecordingReviews.owner(app)!!.ownerFingerprint

        val failure = runCatching { TestSignIn.onIo(stepMs = 50) { LongRecordingReviews.continueReview(app, key, owner) } }
        assertTrue(failure.isFailure)

        val entry = LongRecordingReviews.pending(app).single { it.key == key }
        assertFalse(entry.approved)
        assertNotNull(entry.error)
        assertEquals(false, entry.completed)
    }

    /** A six-hour recording bound from the account's other phone waits on the server; the refresh lists it with its task, card and title. */
    @Test
    fun refreshListsTheServersReviews() {
        TransFixture.signIn()
        val audio = ByteArray(24_000) { 3 }
        val upload = TransFixture.uploaded("night-shift.m4a", audio)
        // The other phone's bind goes straight to the server, past this phone's review hold.
        val connection = URL("${System.getProperty(ApiOrigin.PROPERTY)}/v3/offline/bind").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer ${HybridAuthManager.getInstance(app).getAuthToken()}")
        connection.outputStream.use { it.write(Gson().toJson(FileOfflineBindRequest(upload.card_id!!, upload.object_key!!, audio.size.toLong(), durationSec = sixHours.toDouble())).toByteArray()) }
        val bound = Gson().fromJson(connection.inputStream.reader().readText(), FileOfflineBindResponse::class.java).data!!
        assertTrue(bound.isAwaitingReview())
        assertFalse(LongRecordingReviews.pending(app).any { it.cardId == upload.card_id })

        val entry = TestSignIn.onIo(stepMs = 50) { LongRecordingReviews.refresh(app) }.single { it.cardId == upload.card_id }
        assertEquals(bound.taskId, entry.taskId)
        assertEquals("night-shift", entry.title)
        assertEquals(sixHours, entry.durationSeconds)
    }
}
