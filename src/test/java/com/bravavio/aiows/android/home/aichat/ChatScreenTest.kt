/*
 * Drives the chat host activity under Robolectric, each test on an account signed in with its own
 * email. Most tests start through askInNewChat, which types a question, sends it and polls until
 * the streamed reply shows; the tests then read visible text by walking the view tree. Started
 * activities are not launched here: each is taken from the shadow's started-intent queue, and the
 * next screen is built from that intent by hand. The recents screen's result is likewise handed
 * back to the chat host with receiveResult.
 */
package com.bravavio.aiows.android.home.aichat

import com.bravavio.aiows.android.auth.TestSignIn
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn.onIo
import com.bravavio.aiows.android.auth.TestSignIn.recording
import com.bravavio.aiows.android.auth.TestSignIn.byEmail
import com.bravavio.aiows.android.auth.TestSignIn.waitFor
import com.bravavio.aiows.android.home.cache.ChatConversationRepository
import com.bravavio.aiows.android.home.view.ChatFragment
import com.bravavio.aiows.android.home.view.ChatHostActivity
import com.bravavio.aiows.android.home.view.ChatRecentsActivity
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.home.view.NoteDetailActivity
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The AI chat screen on a signed-in account against the backend stand-in's messages and event stream. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * Collects the text of every shown TextView under v, depth first in child order. A view that
     * is not shown cuts off its whole subtree, so text in hidden rows never counts. Example: a
     * shown list with one hidden row and one shown row of two labels yields just those two labels.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Opens the chat, accepts the AI disclosure, and asks [question]; returns once the reply is shown. */
    private fun askInNewChat(question: String): ChatHostActivity {
        // setup() takes the activity to resumed, so a disclosure dialog raised on start is already
        // up when the next line looks for it.
        val host = Robolectric.buildActivity(ChatHostActivity::class.java).setup().get()
        // The AI disclosure is asked for once (the choice is kept for the app's run).
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.primary_button)?.performClick()
        // The field is found by polling because the chat view may not be in place right after
        // setup and the dialog click.
        waitFor("the chat") { host.findViewById<View>(R.id.input_text) != null }
        host.findViewById<TextView>(R.id.input_text).text = question
        // With text in the field, this button sends it; the voice test clicks the same button as
        // the mic.
        host.findViewById<View>(R.id.rightAudioBtn).performClick()
        val list = host.findViewById<RecyclerView>(R.id.chat_recycler_view)
        // The reply streams in, so the wait is on its echoing prefix: for the question Q it looks
        // for a text starting with You asked: "Q". and not for the full reply.
        waitFor("the streamed reply") { texts(list).any { it.startsWith("You asked: \"$question\".") } }
        return host
    }

    @Test
    fun askSeeRelatedMeetingsAndShareTheReply() {
        byEmail("chat@example.com")
        // The seeded recording gives the reply a meeting to cite; its title is what the
        // related-meetings sheet must show.
        recording("Budget review", "Ann Lee", "The budget stays at 40k.")
        val host = askInNewChat("What did we decide about the budget?")
        val list = host.findViewById<RecyclerView>(R.id.chat_recycler_view)
        assertTrue(texts(list).contains("What did we decide about the budget?"))

        // The meeting the reply draws on is listed under it, and opens from there.
        list.findViewById<View>(R.id.aiCitedPill).performClick()
        // The sheet is a tagged fragment whose view exists only after its transaction runs, so the
        // poll waits on the view and requireView below cannot throw.
        waitFor("the related meetings") { host.supportFragmentManager.findFragmentByTag("RelatedMeetingsSheet")?.view != null }
        val sheet = host.supportFragmentManager.findFragmentByTag("RelatedMeetingsSheet")!!.requireView()
        val item = sheet.findViewById<TextView>(R.id.relatedMeetingTitle)
        assertEquals("Budget review", item.text.toString())
        sheet.findViewById<ViewGroup>(R.id.relatedMeetingsList).getChildAt(0).performClick()
        // peek leaves the intent queued, so nextStartedActivity on the next line still gets it;
        // consuming it there keeps it apart from the share chooser's intent later.
        waitFor("the meeting") { shadowOf(host).peekNextStartedActivity() != null }
        assertEquals(RecordingDetailV3Activity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)

        // Sharing the reply opens the system chooser with the reply's public link.
        list.findViewById<View>(R.id.chat_share_btn).performClick()
        waitFor("the share chooser") { shadowOf(host).peekNextStartedActivity() != null }
        val chooser = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.matches(Regex("https://\\S+/s/\\S+")))
    }

    @Test
    fun sessionsListRenameAndNewSession() {
        byEmail("chat-sessions@example.com")
        val host = askInNewChat("Who owns the hiring plan?")
        val chat = host.supportFragmentManager.findFragmentByTag(ChatHostActivity.TAG_CHAT) as ChatFragment
        // The !! asserts that asking left the chat with a conversation id, which is kept to check
        // that the new-chat action changes it.
        val channelId = chat.currentConversationId()!!

        // The session is renamed, then listed under its new name on the recents screen.
        val repo = ChatConversationRepository.getInstance(HeraApp.getInstance())
        // The rename goes through the repository, not the UI; only its listing on the recents
        // screen is checked through a screen.
        assertTrue(onIo { repo.rename(channelId, "Hiring") } is ChatConversationRepository.OpResult.Success)
        // The recents intent is kept in open because receiveResult later must be given the intent
        // that started the request.
        host.findViewById<View>(R.id.right_button).performClick()
        val open = shadowOf(host).nextStartedActivity
        val recents = Robolectric.buildActivity(ChatRecentsActivity::class.java, open).setup().get()
        waitFor("the sessions list") { texts(recents.findViewById(R.id.recentsList)).contains("Hiring") }

        // A new chat from the list leaves the old session.
        recents.findViewById<View>(R.id.recentsNewChatButton).performClick()
        // Recents ends with RESULT_OK and a result intent. Robolectric does not deliver results by
        // itself, so the test hands it to the host, whose handling moves the chat fragment to
        // another session.
        val result = shadowOf(recents)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        shadowOf(host).receiveResult(open, result.resultCode, result.resultIntent)
        waitFor("the new session") { chat.currentConversationId() != channelId }
        assertNotEquals(channelId, chat.currentConversationId())
    }

    @Test
    fun recentsSearchFindsAPastChatAndOpensIt() {
        byEmail("chat-recents-search@example.com")
        val host = askInNewChat("When is the offsite?")
        val chat = host.supportFragmentManager.findFragmentByTag(ChatHostActivity.TAG_CHAT) as ChatFragment
        val channelId = chat.currentConversationId()!!
        // Here the recents result is read straight from its shadow and never fed back, so the
        // started intent is not kept.
        host.findViewById<View>(R.id.right_button).performClick()
        val recents = Robolectric.buildActivity(ChatRecentsActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        // The search button opens the field; text that no chat holds finds nothing, the chat's own words find it.
        recents.findViewById<View>(R.id.recentsSearchButton).performClick()
        val input = recents.findViewById<EditText>(R.id.recentsSearchInput)
        assertTrue(input.isShown)
        val results = recents.findViewById<RecyclerView>(R.id.recentsSearchResults)
        // setText fires the search as typed; no chat of this account holds zebra, so the empty
        // hint must show.
        input.setText("zebra")
        waitFor("nothing found", stepMs = 50) { recents.findViewById<View>(R.id.recentsEmptyHint).isShown }
        input.setText("offsite")
        // One hit is expected because this account holds only the chat asked just above.
        waitFor("the chat found", stepMs = 50) { results.isShown && results.childCount == 1 }
        assertTrue(!recents.findViewById<View>(R.id.recentsList).isShown)

        // Picking the hit opens that chat.
        results.getChildAt(0).performClick()
        // Picking the hit ends recents with RESULT_OK and the chat's id under result_channel_id.
        assertEquals(Activity.RESULT_OK, shadowOf(recents).resultCode)
        assertEquals(channelId, shadowOf(recents).resultIntent.getStringExtra("result_channel_id"))
    }

    @Test
    fun aNoteRequestShowsItsNoteCardAndTheNotesTabListsIt() {
        byEmail("chat-note@example.com")
        // The checks below expect this text to come back as a note card titled Offsite plan, with
        // Book the venue by Friday. as its content.
        val host = askInNewChat("Note: Offsite plan. Book the venue by Friday.")
        val list = host.findViewById<RecyclerView>(R.id.chat_recycler_view)
        waitFor("the note card") { TestSignIn.shows(list, "Offsite plan") }
        assertEquals("Book the venue by Friday.", list.findViewById<TextView>(R.id.note_content).text.toString())

        // The chat's history gives the card back.
        val chat = host.supportFragmentManager.findFragmentByTag(ChatHostActivity.TAG_CHAT) as ChatFragment
        // A second host opened with channel_id set to the current conversation rebuilds the chat
        // from its history. The card showing there means it comes back with the conversation and
        // does not only live in the first screen.
        val again = Robolectric.buildActivity(ChatHostActivity::class.java,
            Intent(host, ChatHostActivity::class.java).putExtra("channel_id", chat.currentConversationId())).setup().get()
        waitFor("the note card from the history") { TestSignIn.shows(again.findViewById(R.id.chat_recycler_view), "Offsite plan") }

        // The notes tab lists the note, and its row opens the note.
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.navIntent(host, HomeActivity.NAV_ID_NOTE)).setup().get()
        waitFor("the notes tab") { home.findViewById<View>(R.id.noteNoteTab)?.isShown == true }
        home.findViewById<View>(R.id.noteNoteTab).performClick()
        val notes = home.findViewById<ViewGroup>(R.id.noteConversationList)
        waitFor("the note listed") { TestSignIn.shows(notes, "Offsite plan") && TestSignIn.shows(notes, "Book the venue by Friday.") }
        (home.findViewById<View>(R.id.noteCardTitle).parent as View).performClick()
        assertEquals(NoteDetailActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    /** Voice input: a recording stopped with the mic is recognised from its audio into the input field. */
    @Test
    fun voiceInputIsRecognisedIntoTheInputField() {
        byEmail("chat-voice@example.com")
        // RECORD_AUDIO is granted and ToneMicrophone is switched on before the host is built,
        // since voice input records as it opens.
        shadowOf(HeraApp.getInstance()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        com.bravavio.aiows.android.trans.ToneMicrophone.on()
        val host = Robolectric.buildActivity(ChatHostActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.primary_button)?.performClick()
        waitFor("the chat") { host.findViewById<View>(R.id.input_text) != null }
        val chat = host.supportFragmentManager.findFragmentByTag(ChatHostActivity.TAG_CHAT) as ChatFragment
        val mic = host.findViewById<View>(R.id.rightAudioBtn)
        // Voice input records from the granted microphone as it opens; in keyboard input the mic switches to it.
        if (!chat.isCurrentInputModelVoice()) mic.performClick()
        val wave = host.findViewById<com.bravavio.aiows.android.common.animation.AudioWaveRecordingView>(R.id.audioAnimation)
        // The recording runs at least 1000 ms before it is stopped.
        waitFor("a second recorded", stepMs = 50) { wave.getRecordingDuration() >= 1_000 }
        // The second click on the mic stops the recording.
        mic.performClick()
        val input = host.findViewById<TextView>(R.id.input_text)
        // Recognised text lands in the input field and is not sent; only the prefix is checked.
        waitFor("the recognised text", stepMs = 50) { input.text.startsWith("Stand-in recognition of ") }
    }
}

