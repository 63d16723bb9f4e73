/*
 * Drives ClientStatusReporter with in-memory persistence, a fixed owner and sample, a network that
 * is always online, a pause that returns at once and a clock fixed at 1,000 ms. Each transport
 * call records the request and answers with the next scripted result, so the order of the answers
 * fixes the run. signal queues a report and drain sends it. The recorded requests then show
 * whether a report was resent with the same id and what revision it expected.
 */
package com.bravavio.aiows.android.common.clientstatus

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientStatusReporterTest {
    private val owner = ClientStatusOwner("prod", 1, "fp")
    private val sample = ClientStatusSample(
        clientInstanceId = "11111111-1111-1111-1111-111111111111",
        app = ClientStatusApp(version = "4.4.3", build = "4040303", channel = "play", debugBuild = false,
            model = "m", osVersion = "Android 15", language = "en"),
        privacy = ClientStatusPrivacy("accepted", 1, "2026-01-01T00:00:00Z", "main"),
        diagnostics = ClientStatusDiagnostics("granted", "not_started", false, null),
        environment = ClientStatusEnvironment("wifi", null, "granted", "on", "granted"),
        connection = ClientStatusConnection("disconnected", null),
    )

    /**
     * answers is consumed from the front, one per send, so a send beyond the scripted answers
     * would throw IndexOutOfBoundsException.
     */
    private fun reporter(answers: MutableList<(ClientStatusRequest) -> ClientStatusReporter.Result>, sent: MutableList<ClientStatusRequest>) =
        ClientStatusReporter(
            persistence = object : ClientStatusReporter.Persistence {
                // Keeps whatever state the reporter last wrote so a later signal or drain reads it
                // back; write always reports success.
                var stored: ClientStatusReporter.State? = null
                override fun read() = stored
                override fun write(state: ClientStatusReporter.State?) = true.also { stored = state }
            },
            owner = { owner },
            sample = { sample },
            transport = { _, request -> sent += request; answers.removeAt(0)(request) },
            online = { true },
            pause = {},
            now = { 1_000L },
        )

    @Test
    fun retryResendsSameReportThenAckSettlesAndRepeatSignalIsIgnored() {
        val sent = mutableListOf<ClientStatusRequest>()
        val answers = mutableListOf<(ClientStatusRequest) -> ClientStatusReporter.Result>(
            { ClientStatusReporter.Result.Retry },
            { ClientStatusReporter.Result.Ack(ClientStatusAck(true, it.clientInstanceId, it.reportId, 1, "t")) },
        )
        val reporter = reporter(answers, sent)

        // A foreground signal with nothing sent yet is accepted and queues a report.
        assertTrue(reporter.signal(ClientStatusReporter.Trigger.FOREGROUND))
        reporter.drain()

        assertEquals(2, sent.size)
        // The Retry answer leads to a second send within this one drain, and that send carries the
        // same report id.
        assertEquals(sent[0].reportId, sent[1].reportId)
        // now returns 1,000 ms, so both timestamps fall one second after the epoch.
        assertEquals("1970-01-01T00:00:01Z", sent[0].lastForegroundAt)
        assertEquals("1970-01-01T00:00:01Z", sent[0].observedAt)
        // Same snapshot, nothing pending, last attempt under ten minutes ago.
        assertFalse(reporter.signal(ClientStatusReporter.Trigger.STARTUP))
    }

    @Test
    fun acceptedAckWithWrongRevisionLeavesReportPending() {
        val sent = mutableListOf<ClientStatusRequest>()
        val answers = mutableListOf<(ClientStatusRequest) -> ClientStatusReporter.Result>(
            { ClientStatusReporter.Result.Ack(ClientStatusAck(true, it.clientInstanceId, it.reportId, 5, "t")) },
            { ClientStatusReporter.Result.Stop },
        )
        val reporter = reporter(answers, sent)

        reporter.signal(ClientStatusReporter.Trigger.LOGIN)
        reporter.drain()
        // The two drains make two sends between them: the first gets an accepted ack carrying
        // revision 5, and the second gets Stop.
        reporter.drain()

        assertEquals(2, sent.size)
        // The resend still carries expectedRevision 0, so the ack's revision 5 did not replace it
        // and the report stayed pending.
        assertEquals(0L, sent[1].expectedRevision)
    }
}
