/*
 * Plays recordings in AudioPlayV3Activity under Robolectric, with a shadowed media player that
 * records every data source the activity sets. The cloud test expects the activity to stream from
 * the object's storage URL. After the save action it expects playback from a local file whose
 * bytes match the upload. The second test expects an unknown card to show the not-found hint with
 * no save action. It also expects a card whose file is in the app's transcription folder to play
 * that file with the play button enabled. The assertions read the hint text and the last recorded
 * source.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.auth.TestSignIn
import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.auth.TestSignIn.await
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.bravavio.aiows.android.trans.ShadowOsRename
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowOsRename::class])
class AudioPlayV3ActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /** Every source the app handed to a media player, in order. */
    private val played = ArrayList<String>()

    /**
     * Runs before each test: the provider is installed before sign-in and before any activity is
     * built, so every source an activity sets is recorded.
     */
    @Before
    fun player() {
        // The media player's decoder: any source plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider { source: DataSource ->
            // The path or URL the app set, which DataSource keeps in a private field.
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source)
            // Sources are appended in call order, so played.last() is always the most recent one.
            synchronized(played) { played += path.toString() }
            // MediaInfo takes a duration of 3000 ms and a preparation delay of 0 ms, so preparing
            // completes without a wait.
            ShadowMediaPlayer.MediaInfo(3_000, 0)
        }
        TransFixture.signIn()
    }

    /**
     * Reads the source hint label, which the tests compare with string resources.
     */
    private fun hint(activity: AudioPlayV3Activity) = activity.findViewById<TextView>(R.id.audioSourceHint).text.toString()

    /** A cloud recording streams from its URL, and once saved plays from the phone's copy of the same bytes. */
    @Test
    fun cloudRecordingStreamsThenPlaysItsSavedCopy() {
        // The bytes vary, each being i*7 mod 256 (for example byte 37 is 259 mod 256 = 3), so a
        // truncated or shifted saved copy fails the byte comparison.
        val audio = ByteArray(40_000) { (it * 7 % 256).toByte() }
        val cardId = TransFixture.recording("cloud-call.m4a", audio)
        val objectKey = TransFixture.objectKeyOf(cardId)
        // This is the URL the activity is expected to stream: the storage origin, then the bucket,
        // then the card's object key.
        val url = "${BackendStandIn.ossOrigin}/${BackendStandIn.BUCKET}/$objectKey"

        val owner = RecordingAudioSource.captureAccount(app)!!
        val activity = Robolectric.buildActivity(
            AudioPlayV3Activity::class.java,
            AudioPlayV3Activity.newInstanceForCloudRecording(app, cardId, owner),
        ).setup().get()
        val save = activity.findViewById<View>(R.id.cloudDownloadAction)
        // The save action appears once the cloud source is ready, so waiting for it to show gates
        // the hint and source checks.
        await("the cloud source") { save.takeIf { it.isShown } }
        assertEquals(app.getString(R.string.playback_cloud_available), hint(activity))
        assertEquals(url, played.last())

        // Saving switches playback to a local copy; the wait ends when the hint reads the cached
        // text.
        save.performClick()
        await("the saved copy") { hint(activity).takeIf { it == app.getString(R.string.playback_cloud_cached) } }
        // The newest source is now expected to be a file path whose contents equal the uploaded
        // bytes.
        val local = File(played.last())
        assertTrue(local.isFile)
        assertArrayEquals(audio, local.readBytes())
    }

    /** A card the account does not have says so and offers no retry; a phone recording plays from its file. */
    @Test
    fun unknownCloudCardIsNotFoundWhileAPhoneRecordingPlaysItsFile() {
        val owner = RecordingAudioSource.captureAccount(app)!!
        val missing = Robolectric.buildActivity(
            AudioPlayV3Activity::class.java,
            AudioPlayV3Activity.newInstanceForCloudRecording(app, "no-such-card", owner),
        ).setup().get()
        // The hint is polled until it shows not found; after that, the save action is expected to
        // be hidden.
        await("the failure") { hint(missing).takeIf { it == app.getString(R.string.playback_cloud_not_found) } }
        assertTrue(!missing.findViewById<View>(R.id.cloudDownloadAction).isShown)

        // The file goes where a phone recording is expected to be found: the audioFile external
        // directory, then transcription, then "standup.mp3", which matches the "standup" name
        // passed to newInstanceForCard.
        val dir = File(app.getExternalFilesDir("audioFile"), "transcription").apply { mkdirs() }
        val file = File(dir, "standup.mp3").apply { writeBytes(ByteArray(2_000) { 1 }) }
        val local = Robolectric.buildActivity(
            AudioPlayV3Activity::class.java,
            AudioPlayV3Activity.newInstanceForCard(app, "phone-card", "standup", "Standup"),
        ).setup().get()
        // The recorded source is compared with the absolute path, so the activity has to hand the
        // player exactly that path.
        await("the phone file") { played.lastOrNull()?.takeIf { it == file.absolutePath } }
        assertTrue(local.findViewById<View>(R.id.audioPlayBtn).isEnabled)
    }
}
