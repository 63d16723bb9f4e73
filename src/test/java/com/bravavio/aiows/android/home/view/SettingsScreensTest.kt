/*
 * Opens a signed-in account's settings screens under Robolectric against the test backend and
 * checks what they show and save. Each test signs in its own address, builds the screen with open
 * and polls with TestSignIn.waitFor until the screen's loads land. Navigation is checked through
 * the intent an activity started, and that intent then opens the next screen. Saves are checked on
 * the server, either by opening the screen again or by reading the card through ApiClient.
 */
package com.bravavio.aiows.android.home.view

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardRequest
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.Payload
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings screens of a signed-in account, each opened as the app opens it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * A getter, so each use fetches the application afresh.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * With no intent, an explicit one for cls is built; setup() runs the activity through create,
     * start and resume before get returns it.
     */
    private fun <A : Activity> open(cls: Class<A>, intent: Intent = Intent(app, cls)): A =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun appSettingsShowTheAccountAndOpenItsPages() {
        TestSignIn.onboarded("settings@example.com")
        val settings = open(AppSettingsActivity::class.java)
        // A freshly onboarded account has an empty trash.
        TestSignIn.waitFor(stepMs = 50) { text(settings, R.id.tv_trash_value) == app.getString(R.string.my_trash_empty) }
        TestSignIn.waitFor(stepMs = 50) { text(settings, R.id.tv_avatar_initials) == "T" }
        settings.findViewById<View>(R.id.btn_about).performClick()
        // nextStartedActivity removes the intent it returns, so the next read below gets the
        // account page's intent.
        assertEquals(AboutHeraActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
        settings.findViewById<View>(R.id.card_account).performClick()
        val accountIntent = shadowOf(settings).nextStartedActivity
        assertEquals(AccountSettingsActivity::class.java.name, accountIntent.component?.className)

        // Opened with the very intent settings sent, so its extras carry over.
        val account = open(AccountSettingsActivity::class.java, accountIntent)
        TestSignIn.waitFor(stepMs = 50) { text(account, R.id.tv_email_status).endsWith("@example.com") }
    }

    @Test
    fun aboutShowsTheVersionAndChecksForAnUpdate() {
        TestSignIn.onboarded("about@example.com")
        val about = open(AboutHeraActivity::class.java)
        // Compared literally, so changing the app's version name or code changes this expectation.
        assertEquals("v4.4.3 (4040303)", text(about, R.id.tv_version))
        about.findViewById<View>(R.id.btn_check_update).performClick()
        TestSignIn.waitFor(stepMs = 50) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.already_latest_version) }
    }

    @Test
    fun languageSettingsSaveTheAiNoteLanguage() {
        TestSignIn.onboarded("language@example.com")
        val language = open(LanguageSettingsActivity::class.java)
        // Before any choice, the AI note language follows the app.
        TestSignIn.waitFor(stepMs = 50) { text(language, R.id.ai_language_value) == app.getString(R.string.ai_note_follow_app) }
        language.findViewById<View>(R.id.ai_language_row).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The second choice is "follow the transcript".
        picker.listView.performItemClick(null, 1, 1L)
        TestSignIn.waitFor(stepMs = 50) { text(language, R.id.ai_language_value) == app.getString(R.string.ai_note_follow_transcript) }
        // The server keeps it: the screen opened again reads it back.
        val again = open(LanguageSettingsActivity::class.java)
        TestSignIn.waitFor(stepMs = 50) { text(again, R.id.ai_language_value) == app.getString(R.string.ai_note_follow_transcript) }
    }

    @Test
    fun noteDetailShowsTheNoteFromTheServer() {
        TestSignIn.onboarded("note@example.com")
        // The note is created on the server before the screen opens, so the screen can only get it
        // by loading it.
        val card = TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createCard(CardRequest("note", "Kickoff notes",
                Payload(info = InfoData(title = "Kickoff notes", markdown = "Agenda: budget")))).await()
        }
        val note = open(NoteDetailActivity::class.java, NoteDetailActivity.newInstance(app, card.data!!.card_id, null))
        TestSignIn.waitFor(stepMs = 50) { text(note, R.id.noteContent).contains("Agenda: budget") }
        // Both the title bar and the note's own heading show the card title.
        assertEquals("Kickoff notes", text(note, R.id.titleText))
        assertEquals("Kickoff notes", text(note, R.id.noteTitle))

        // A note with no id shows the empty hint.
        val missing = open(NoteDetailActivity::class.java, NoteDetailActivity.newInstance(app, "", "Gone"))
        TestSignIn.waitFor(stepMs = 50) { missing.findViewById<View>(R.id.emptyHint).isShown }
        // With no note loaded, the content view stays empty.
        assertTrue(text(missing, R.id.noteContent).isEmpty())
    }

    @Test
    fun noteDetailEditSavesTheNote() {
        TestSignIn.onboarded("note-edit@example.com")
        val card = TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createCard(CardRequest("note", "Kickoff notes",
                Payload(info = InfoData(title = "Kickoff notes", markdown = "Agenda: budget")))).await()
        }
        val note = open(NoteDetailActivity::class.java, NoteDetailActivity.newInstance(app, card.data!!.card_id, null))
        // The account's own note can be edited: the edit button shows once the note is read.
        TestSignIn.waitFor(stepMs = 50) { note.findViewById<View>(R.id.editBtn).isShown }
        note.findViewById<View>(R.id.editBtn).performClick()
        // The editor is the latest dialog; its fields are looked up in its window's views.
        val editor = ShadowDialog.getLatestDialog().window!!.decorView
        // The editor opens filled with the note's current markdown.
        assertEquals("Agenda: budget", editor.findViewById<EditText>(R.id.noteEditBody).text.toString())

        // An empty body is not saved; the editor says so.
        editor.findViewById<EditText>(R.id.noteEditBody).setText("")
        editor.findViewById<View>(R.id.noteEditSave).performClick()
        // The error shows and the editor stays open, so the same fields are reused below.
        TestSignIn.waitFor(stepMs = 50) { editor.findViewById<View>(R.id.noteEditError).isShown }

        editor.findViewById<EditText>(R.id.noteEditBody).setText("Agenda: budget and hiring")
        editor.findViewById<View>(R.id.noteEditSave).performClick()
        TestSignIn.waitFor(stepMs = 50) { text(note, R.id.noteContent).contains("Agenda: budget and hiring") }
        // Read from the server, so the assertion shows the edit was saved there and not only on
        // screen.
        val saved = TestSignIn.onIo(stepMs = 50) { ApiClient.apiService.getCard(card.data!!.card_id).await() }
        assertEquals("Agenda: budget and hiring", saved.data.payload.info.markdown)
    }
}
