package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.auth.TestSignIn
import android.content.Intent
import android.net.Uri
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.trans.TransFixture.dialog
import com.bravavio.aiows.android.trans.TransFixture.withText
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.bravavio.aiows.android.trans.ShadowOsRename
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowOsRename::class])
class DetailExportControllerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The file behind a FileProvider [uri], by the roots res/xml/file_paths.xml names (reading it
     * through the content resolver needs java.io opened to Robolectric's file descriptors).
     */
    private fun shared(uri: Uri): java.io.File {
        val roots = mapOf("files" to app.filesDir, "cache" to app.cacheDir,
            "external_files" to app.getExternalFilesDir(null)!!, "external_cache" to app.externalCacheDir!!)
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        return java.io.File(roots.getValue(uri.pathSegments.first()), uri.pathSegments.drop(1).joinToString("/"))
    }

    /** [view] or the nearest parent that takes clicks. */
    private fun clickable(view: android.view.View): android.view.View =
        if (view.hasOnClickListeners()) view else clickable(view.parent as android.view.View)

    /** Exports the transcript in [format] from the page's menu and returns the shared file's bytes and type. */
    private fun export(activity: RecordingDetailV3Activity, format: String): Pair<ByteArray, String> {
        activity.findViewById<android.view.View>(R.id.recordingMenuBtn).performClick()
        dialog().findViewById<android.view.View>(R.id.recordingMoreExport).performClick()
        clickable(withText(dialog(), app.getString(R.string.recording_more_transcript_title))!!).performClick()
        withText(dialog(), format)!!.performClick()
        dialog().findViewById<android.view.View>(R.id.primary_button).performClick()
        val chooser = await("the share sheet") {
            shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }
        }
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        return shared(uri).readBytes() to send.type!!
    }

    /** The transcript exports as a text file and as a Word file, each opening with the speakers' lines. */
    @Test
    fun transcriptExportsAsTextAndDocxThatOpenWithTheirLines() {
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording("board-review.m4a"))

        val (text, textType) = export(activity, "TXT")
        assertEquals("text/plain", textType)
        val lines = String(text, Charsets.UTF_8)
        assertTrue(lines.contains("This is the stand-in transcript of board-review.m4a."))

        val (docx, docxType) = export(activity, "DOCX")
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", docxType)
        val document = ZipInputStream(docx.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.first { it.name == "word/document.xml" }
            zip.readBytes().toString(Charsets.UTF_8)
        }
        assertTrue(document.contains("This is the stand-in transcript of board-review.m4a."))

        // With no analysis on the page, its export is refused with a notice and no file.
        activity.findViewById<android.view.View>(R.id.recordingMenuBtn).performClick()
        dialog().findViewById<android.view.View>(R.id.recordingMoreExport).performClick()
        clickable(withText(dialog(), app.getString(R.string.export_analysis_title))!!).performClick()
        assertEquals(app.getString(R.string.export_analysis_unavailable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    /** With an analysis on the page, its export is offered: the export dialog opens, with no "unavailable" notice. */
    @Test
    fun analysisOnThePageCanBeExported() {
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording("retro.m4a"))
        activity.findViewById<android.view.View>(R.id.recordingAnalysisTab).performClick()
        activity.findViewById<android.view.View>(R.id.recordingAnalysisAdd).performClick()
        val options = await("the sheet") { dialog().findViewById<android.view.ViewGroup>(R.id.newAnalysisList2)?.takeIf { it.childCount > 0 } }
        options.getChildAt(0).findViewById<android.view.View>(R.id.newAnalysisRoot).performClick()
        dialog().findViewById<android.view.View>(R.id.newAnalysisAddBtn).performClick()
        val body = activity.findViewById<android.view.View>(R.id.recordingCustomTabView)
        await("the analysis") { TransFixture.texts(body).takeIf { t -> t.any { it.contains("stand-in transcript of retro.m4a") } } }
        // The page's list of analyses for this transcript has loaded, as it has by the time a user opens the menu.
        await("the analysis loaded for export") { activity.selectedAnalysisExport() }

        activity.findViewById<android.view.View>(R.id.recordingMenuBtn).performClick()
        dialog().findViewById<android.view.View>(R.id.recordingMoreExport).performClick()
        clickable(withText(dialog(), app.getString(R.string.export_analysis_title))!!).performClick()
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(withText(dialog(), "TXT") != null && dialog().findViewById<android.view.View>(R.id.primary_button).isEnabled)
    }
}
