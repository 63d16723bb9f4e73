/*
 * Checks MeetingTranslationFlow against an in-memory TranslationRemote. After refresh, begin with
 * the unsupported target "xx" sends no request and sets no intent. begin("en") sends one request,
 * keeps the returned job id in the intent, makes the state visible and sets the notice to PENDING.
 */
package com.bravavio.aiows.android.trans.translation

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeetingTranslationFlowTest {

    /**
     * Records every intent it is asked for and answers each with the running job "job-1" on source
     * version v1, the same version that read reports.
     */
    private class FakeRemote : TranslationRemote {
        val requested = mutableListOf<TranslationIntent>()
        override suspend fun read(intent: TranslationIntent?) = TranslationSnapshot(enabled = true, sourceVersion = "v1")
        override suspend fun request(intent: TranslationIntent): TranslationSnapshot {
            requested += intent
            val job = TranslationJob(jobId = "job-1", targetLanguage = intent.target, sourceVersion = "v1", status = "running")
            return TranslationSnapshot(enabled = true, sourceVersion = "v1", job = job)
        }
    }

    @Test
    fun beginRequestsTheTargetAndKeepsTheJobIdWhileAnUnknownTargetIsIgnored() = runBlocking {
        val remote = FakeRemote()
        val flow = MeetingTranslationFlow(remote)
        // Refresh reads enabled=true and source version v1 from the fake before any begin call.
        flow.refresh()

        // An unknown target is expected to be dropped with no remote call and no intent.
        flow.begin("xx")
        assertTrue(remote.requested.isEmpty())
        assertNull(flow.state.intent)

        flow.begin("en")
        assertEquals(listOf("en"), remote.requested.map { it.target })
        assertEquals("job-1", flow.state.intent?.jobId)
        assertTrue(flow.state.visible)
        assertEquals(TranslationNotice.PENDING, flow.notice)
    }
}
