/*
 * Runs against a backend that is set up once for the class. It records a card, reads its raw
 * transcript lines, resubmits the card in French and expects the transcript to change to match. An
 * unknown card id is expected to give Failed instead of throwing.
 */
package com.bravavio.aiows.android.trans.retranscribe

import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.trans.TransFixture
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetranscribeRepositoryTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * Fetches the raw transcript through the API on the IO helper and drops segments whose content
     * is null. A missing segment list gives an empty list, while null data fails on '!!'.
     */
    private fun lines(cardId: String): List<String> = TestSignIn.onIo(stepMs = 50) {
        ApiClient.getApiService().getRawTranscripts(cardId).await()
    }.data!!.segments.orEmpty().mapNotNull { it.content }

    /** Re-transcription in a chosen language is accepted, and the new transcript is made in it; an unknown card fails. */
    @Test
    fun retranscriptionInAChosenLanguageIsAcceptedAndAnUnknownCardFails() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("planning.m4a")
        // The requested language is read back from a transcript line, which says "auto" before any
        // language is chosen.
        assertTrue(lines(cardId).contains("Language requested: auto."))

        val result = TestSignIn.onIo(stepMs = 50) { RetranscribeRepository.submit(cardId, "fr").await() }
        // result.toString() is the assertion message, so an unexpected result is printed when the
        // test fails.
        assertTrue(result.toString(), result is RetranscribeSubmitResult.Accepted)
        assertTrue(lines(cardId).contains("Language requested: fr."))

        val missing = TestSignIn.onIo(stepMs = 50) { RetranscribeRepository.submit("no-such-card", "fr").await() }
        // An unknown card is expected to give the Failed value and not an exception out of await.
        assertEquals(RetranscribeSubmitResult.Failed, missing)
    }
}
