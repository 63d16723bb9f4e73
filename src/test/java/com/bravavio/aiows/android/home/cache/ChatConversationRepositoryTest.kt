package com.bravavio.aiows.android.home.cache

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.TestSignIn.onIo
import com.bravavio.aiows.android.auth.TestSignIn.byEmail
import com.bravavio.aiows.android.auth.TestSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat sessions' local mirror when the server refuses or no longer has a session. */
@RunWith(RobolectricTestRunner::class)
class ChatConversationRepositoryTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun sessionsTheServerDoesNotHave() {
        byEmail("chat-gone@example.com")
        val repo = ChatConversationRepository.getInstance(HeraApp.getInstance())
        onIo { repo.createIfAbsent("ch_gone", "Plans for the offsite") }

        // A rename the server refuses keeps the mirror's title and reports the server's code.
        val renamed = onIo { repo.rename("ch_gone", "Offsite") }
        assertEquals(ChatConversationRepository.OpResult.Failure("chat/session-not-found", offline = false), renamed)
        assertEquals("Plans for the offsite", onIo { repo.findByChannelId("ch_gone") }!!.title)
        // A blank name is refused before any request.
        assertEquals(ChatConversationRepository.OpResult.Failure(null, offline = false), onIo { repo.rename("ch_gone", "  ") })

        // Trashing a session the server no longer has counts as done and drops the mirror.
        assertEquals(ChatConversationRepository.OpResult.Success, onIo { repo.trash("ch_gone") })
        assertNull(onIo { repo.findByChannelId("ch_gone") })
    }
}
