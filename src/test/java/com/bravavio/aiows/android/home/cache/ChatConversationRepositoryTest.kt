package com.bravavio.aiows.android.home.cache

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.home.aichat.SignedInUser.call
import com.bravavio.aiows.android.home.aichat.SignedInUser.signIn
import com.bravavio.aiows.android.home.aichat.SignedInUser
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
        fun backend() = SignedInUser.startBackend()
    }

    @Test
    fun sessionsTheServerDoesNotHave() {
        signIn("chat-gone@example.com")
        val repo = ChatConversationRepository.getInstance(HeraApp.getInstance())
        call { repo.createIfAbsent("ch_gone", "Plans for the offsite") }

        // A rename the server refuses keeps the mirror's title and reports the server's code.
        val renamed = call { repo.rename("ch_gone", "Offsite") }
        assertEquals(ChatConversationRepository.OpResult.Failure("chat/session-not-found", offline = false), renamed)
        assertEquals("Plans for the offsite", call { repo.findByChannelId("ch_gone") }!!.title)
        // A blank name is refused before any request.
        assertEquals(ChatConversationRepository.OpResult.Failure(null, offline = false), call { repo.rename("ch_gone", "  ") })

        // Trashing a session the server no longer has counts as done and drops the mirror.
        assertEquals(ChatConversationRepository.OpResult.Success, call { repo.trash("ch_gone") })
        assertNull(call { repo.findByChannelId("ch_gone") })
    }
}
