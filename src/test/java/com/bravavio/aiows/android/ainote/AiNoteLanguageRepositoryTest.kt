package com.bravavio.aiows.android.ainote

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.TestSignIn.onIo
import com.bravavio.aiows.android.auth.TestSignIn.byEmail
import com.bravavio.aiows.android.auth.TestSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.io.IOException
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AI notes' output language, kept on the server per account and cached on the phone for the signed-in owner. */
@RunWith(RobolectricTestRunner::class)
class AiNoteLanguageRepositoryTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun chosenLanguageIsSavedAndReadBack() {
        byEmail("ainote@example.com")
        val app = HeraApp.getInstance()
        val token = AiNoteLanguageRepository.token(app)!!
        assertNull(AiNoteLanguageRepository.cached(app, token))
        // The first read stores the account's policy (never stored before, so the app language is synced).
        val first = onIo { AiNoteLanguageRepository.refresh(app, token) }
        assertEquals("app", first.mode)
        assertEquals(first, AiNoteLanguageRepository.cached(app, token))

        val saved = onIo { AiNoteLanguageRepository.save(app, token, AiNoteLanguage(mode = "fixed", language = "ja"), first.revision) }
        assertEquals("fixed:ja:${first.revision + 1}", saved.key())
        assertEquals("fixed:ja:${first.revision + 1}", AiNoteLanguageRepository.scope(app))
        // Read again from the server: the choice is kept there.
        assertEquals(saved, onIo { AiNoteLanguageRepository.refresh(app, token) })
    }

    @Test
    fun aSettingThePhoneCannotUseIsNotStored() {
        byEmail("ainote-bad@example.com")
        val app = HeraApp.getInstance()
        val token = AiNoteLanguageRepository.token(app)!!
        val first = onIo { AiNoteLanguageRepository.refresh(app, token) }
        // The server echoes a fixed language the app does not offer: the save fails and the cache keeps the old policy.
        val failure = runCatching { onIo { AiNoteLanguageRepository.save(app, token, AiNoteLanguage(mode = "fixed", language = "xx"), first.revision) } }
        assertTrue(failure.exceptionOrNull() is IOException)
        assertEquals(first, AiNoteLanguageRepository.cached(app, token))
    }
}
