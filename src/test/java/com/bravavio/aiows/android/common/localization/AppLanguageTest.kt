package com.bravavio.aiows.android.common.localization

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.utils.PrivacyPolicy
import com.bravavio.aiows.android.home.view.AppSettingsActivity
import com.bravavio.aiows.android.home.view.LanguageSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The app language picked in the language settings becomes the app's locale and the language it tells the server. */
@RunWith(RobolectricTestRunner::class)
class AppLanguageTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun pickingGermanSetsTheAppLocaleForScreensAndServerCalls() {
        TestSignIn.onboarded("sprache@example.com")
        val screen = Robolectric.buildActivity(LanguageSettingsActivity::class.java).setup().get()
        val value = screen.findViewById<TextView>(R.id.app_language_value)
        assertTrue(value.text.toString(), value.text.startsWith(app.getString(R.string.language_follow_system_with_value, "").trim()))
        screen.findViewById<View>(R.id.app_language_row).performClick()
        // The choices: follow the system, then the app's languages in their registry order (German is the fifth).
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 5, 5L)

        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals("de", AppLocaleResolver.uiLanguage())
        assertEquals("de", ApiClient.currentLanguageTag())
        assertTrue(PrivacyPolicy.url().endsWith("/legal/privacy-de"))
        // Back on the settings screen, the language row names the choice in its own language.
        val settings = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        assertEquals("Deutsch", settings.findViewById<TextView>(R.id.tv_language_value).text.toString())
    }
}
