package com.bravavio.aiows.android.trash

import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.TranscriptCardRequest
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The trash's failure paths: cards the server does not hold. */
@RunWith(RobolectricTestRunner::class)
class TrashRepositoryTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun failuresCarryTheServersCode() {
        val app = RuntimeEnvironment.getApplication()
        TestSignIn.onboarded("trash-faults@example.com")
        TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-old", "transcript", "Old call",
                Payload(info = InfoData(title = "Old call")), recordingSource = 1)).await()
            ApiClient.apiService.deleteCard("card-old").await()
        }
        val repo = TrashRepository.getInstance(app)
        // One unknown card fails with the server's code; the batch goes on with the next one.
        val outcome = TestSignIn.onIo(stepMs = 50) { repo.batchAudio("purge", listOf("card-unknown", "card-old")) }
        assertEquals(listOf("card-old"), outcome.succeededIds)
        assertEquals(listOf("card-unknown" to "card/not-found"), outcome.failures)

        // Restoring a card that is gone for good fails with the server's code too.
        assertEquals(TrashRepository.OpResult.Failure("card/not-found", false), TestSignIn.onIo(stepMs = 50) { repo.restoreAudio("card-old") })
    }
}
