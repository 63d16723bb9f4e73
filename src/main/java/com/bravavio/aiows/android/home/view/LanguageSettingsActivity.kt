/*
 * Lets the user choose the app's UI language and the language for AI notes. Everything is tied to
 * an account epoch token that onCreate reads once; the activity finishes if there is none.
 * current() re-checks that token, plus the activity's liveness, before any result is applied. The
 * UI language is applied locally through AppCompatDelegate. The AI note language is a
 * server-backed preference: it starts from the repository cache and is refreshed on resume and on
 * configuration change. It is saved with the known revision, and each server call is bounded by
 * SERVER_DEADLINE_MS. The flags saving and readFailed and the open dialog coordinate pickers,
 * refreshes and saves so they do not overwrite each other.
 */
package com.bravavio.aiows.android.home.view

import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.AiNoteLanguage
import com.bravavio.aiows.android.ainote.AiNoteLanguageRepository
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.localization.LanguageDisplayNames
import com.bravavio.aiows.android.common.localization.UiLanguages
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityLanguageSettingsBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Fifteen seconds per server call made through withServerDeadline.
 */
private const val SERVER_DEADLINE_MS = 15000L


class LanguageSettingsActivity : BaseActivity() {

    private lateinit var binding: ActivityLanguageSettingsBinding
    /**
     * Captured once; every request uses it, and current() checks it is still valid before results
     * are applied.
     */
    private var token: AccountEpochToken? = null
    /**
     * Last known AI note preference, from the cache, a refresh or a save. While it is null the row
     * shows loading or unavailable text.
     */
    private var saved: AiNoteLanguage? = null
    // A null entry stands for "follow system".
    private val codes = listOf<String?>(null) + UiLanguages.all.map { it.appLocaleTag }
    /**
     * The open picker, if any; at most one is shown at a time, and its dismiss listener clears
     * this.
     */
    private var dialog: AlertDialog? = null
    /**
     * Kept so a newer refresh cancels the older one instead of both writing saved.
     */
    private var preferenceRefreshJob: Job? = null
    /**
     * While true, pickers and the back button do nothing and refresh results are not applied to
     * saved.
     */
    private var saving = false
    /**
     * Only chooses between the unavailable and loading labels when saved is null.
     */
    private var readFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindUi()
        token = AiNoteLanguageRepository.token(this)
        if (token == null) {
            finish()
            return
        }
        // Shows the cached value immediately; onResume follows with a refresh.
        saved = AiNoteLanguageRepository.cached(this, requireNotNull(token))
        render()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Skipped when called before onCreate has bound the layout or while the activity is going
        // away. Otherwise the layout is inflated again so it picks up the new configuration's
        // resources.
        if (!::binding.isInitialized || isFinishing || isDestroyed) return
        bindUi()
        render()
        if (current()) refreshPreference()
    }

    private fun bindUi() {
        binding = ActivityLanguageSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Base paddings are captured before any insets are applied, so repeated inset dispatches
        // add to the base instead of accumulating.
        val top = binding.toolbar.paddingTop
        val bottom = binding.settingsScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = top + insets.top)
            binding.settingsScroll.updatePadding(bottom = bottom + insets.bottom)
            windowInsets
        }
        ViewCompat.requestApplyInsets(binding.main)
        // Leaving is blocked while a save runs, so its result still reaches this screen.
        binding.backBtn.setOnClickListener { if (!saving) finish() }
        binding.appLanguageRow.setOnClickListener { showAppPicker() }
        binding.aiLanguageRow.setOnClickListener { showAiPicker() }
    }

    override fun onResume() {
        super.onResume()
        // Closes the screen once the token is no longer valid, for example after the account epoch
        // changed.
        if (!current()) {
            finish()
            return
        }
        refreshPreference()
    }

    private fun refreshPreference() {
        val requestToken = token ?: return
        preferenceRefreshJob?.cancel()
        preferenceRefreshJob = lifecycleScope.launch {
            try {
                val fresh = withServerDeadline {
                    AiNoteLanguageRepository.refresh(applicationContext, requestToken)
                }
                // The fresh value is applied only when no save is running and no picker is open,
                // so it cannot change the checked item under the user or race a save result.
                if (current() && !saving && dialog == null) {
                    saved = fresh
                    readFailed = false
                    render()
                }
                // When the server's app language differs from the client's current language tag,
                // syncApp is called. This happens even if the render above was skipped.
                if (!current() ||
                    fresh.appLanguage == ApiClient.currentLanguageTag()) return@launch
                AiNoteLanguageRepository.syncApp(applicationContext, requestToken)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // saved keeps its previous value, so "unavailable" appears only if nothing was
                // ever loaded.
                if (current()) {
                    readFailed = true
                    render()
                }
            }
        }
    }

    private fun render() {
        // An empty tag list means no app-specific locale is set, that is, follow system.
        val appTag = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        binding.appLanguageValue.text =
            if (appTag.isEmpty()) followSystemLabel() else uiName(appTag)
        binding.aiLanguageValue.text = saved?.let(::label) ?: getString(
            if (readFailed) R.string.ai_note_unavailable else R.string.ai_note_loading
        )
        // With mode "app", if the current UI language's code differs from its serverLanguage, the
        // help text names the server language actually used. That name is rendered in the
        // effective locale.
        val currentUi = UiLanguages.orFallback(AppLocaleResolver.uiLanguage())
        binding.aiNoteHelpFollowApp.text = if (saved?.mode == "app" &&
            currentUi.code != currentUi.serverLanguage
        ) {
            getString(
                R.string.ai_note_help_follow_app_fallback,
                Locale.forLanguageTag(
                    UiLanguages.orFallback(currentUi.serverLanguage).appLocaleTag
                ).getDisplayName(AppLocaleResolver.effectiveLocale())
            )
        } else {
            getString(R.string.ai_note_help_follow_app)
        }
    }

    private fun showAppPicker() {
        if (!current() || dialog != null || saving) return
        val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // Only the first tag of the list is matched. Follow system checks index 0, a known
        // language checks its index in codes, and an unknown tag gives -1 with nothing checked.
        val currentLanguage = UiLanguages.of(current.substringBefore(','))
        val checked = when {
            current.isEmpty() -> 0
            currentLanguage != null -> codes.indexOf(currentLanguage.appLocaleTag)
            else -> -1
        }
        // Built from codes, so option index which maps straight back to codes[which].
        val options = codes.map { it?.let(::uiName) ?: followSystemLabel() }
        val picker = AlertDialog.Builder(this)
            .setTitle(R.string.ai_note_app_language)
            .setSingleChoiceItems(options.toTypedArray(), checked) { pickerDialog, which ->
                pickerDialog.dismiss()
                // A null entry applies the empty locale list, which returns the app to the system
                // language.
                codes[which]?.let {
                    AppCompatDelegate.setApplicationLocales(
                        LocaleListCompat.forLanguageTags(it)
                    )
                } ?: AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.getEmptyLocaleList()
                )
                // Run after the locale change so the application resources reflect the new
                // language.
                AppLocaleResolver.syncApplicationResources(application)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        picker.setOnDismissListener { dialog = null }
        picker.show()
        // Assigned after show; the dismiss listener later resets it to null.
        dialog = picker
    }

    private fun showAiPicker() {
        if (!current() || dialog != null || saving) return
        // Without a loaded preference there is no revision to save against, so a failure toast is
        // shown and no picker opens.
        val current = saved ?: run {
            ToastHelper.showMessage(this, R.string.ai_note_save_failed)
            return
        }
        val choices = choices()
        // -1 when the stored choice is not in the list, so nothing is checked.
        val checked = choices.indexOfFirst {
            it.mode == current.mode && it.language == current.language
        }
        val picker = AlertDialog.Builder(this)
            .setTitle(R.string.ai_note_language)
            .setSingleChoiceItems(
                choices.map(::label).toTypedArray(),
                checked
            ) { _, which ->
                // Keep the stored choice checked until the save result is known.
                dialog?.listView?.setItemChecked(checked, true)
                // The dialog stays open during the save; save() locks it and dismisses it on
                // success.
                if (!saving) save(choices[which])
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        picker.setOnDismissListener { dialog = null }
        picker.show()
        dialog = picker
    }

    /**
     * The order is the default instance, then follow transcript, then one fixed entry per
     * language. The checked index and label() both rely on this list.
     */
    private fun choices() = listOf(
        AiNoteLanguage(),
        AiNoteLanguage(mode = "transcript")
    ) + AiNoteLanguage.languages.map {
        AiNoteLanguage(mode = "fixed", language = it)
    }

    /**
     * Any mode other than "fixed" or "transcript", including the default instance's, is labelled
     * as following the app.
     */
    private fun label(choice: AiNoteLanguage) = when (choice.mode) {
        "fixed" -> name(choice.language.orEmpty())
        "transcript" -> getString(R.string.ai_note_follow_transcript)
        else -> getString(R.string.ai_note_follow_app)
    }

    /**
     * Locks the list, the cancel button and cancel-by-back until the request ends. The revision of
     * the last known value is sent with the choice.
     */
    private fun save(choice: AiNoteLanguage) {
        val requestToken = token ?: return
        val current = saved ?: return
        saving = true
        dialog?.listView?.isEnabled = false
        dialog?.setCancelable(false)
        dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
        lifecycleScope.launch {
            try {
                val updated = withServerDeadline {
                    AiNoteLanguageRepository.save(
                        applicationContext,
                        requestToken,
                        choice,
                        current.revision
                    )
                }
                // The success toast is shown even when the screen is no longer current; only the
                // state update below is gated.
                ToastHelper.showMessage(
                    this@LanguageSettingsActivity,
                    R.string.policy_setting_saved
                )
                // Dismissing here clears dialog through its listener, so the finally block finds
                // no dialog to unlock.
                if (current()) {
                    saved = updated
                    readFailed = false
                    render()
                    dialog?.dismiss()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (current()) {
                    ToastHelper.showMessage(
                        this@LanguageSettingsActivity,
                        R.string.ai_note_save_failed
                    )
                    // A conflict means the stored revision is stale; reload it.
                    if (error is HttpException && error.code() == 409) {
                        // If reloading fails, the previous value is kept so the row still shows
                        // something.
                        saved = runCatching {
                            AiNoteLanguageRepository.refresh(
                                applicationContext,
                                requestToken
                            )
                        }.getOrNull() ?: current
                        dialog?.dismiss()
                        render()
                    }
                }
            } finally {
                // Runs on every outcome. It unlocks the dialog only if it is still open.
                saving = false
                dialog?.listView?.isEnabled = true
                dialog?.setCancelable(true)
                dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
            }
        }
    }

    /**
     * A timeout turns into an IOException, so callers treat it like a network error and not as
     * cancellation.
     */
    private suspend fun <T> withServerDeadline(block: suspend () -> T): T {
        return withTimeoutOrNull(SERVER_DEADLINE_MS) { block() }
            ?: throw IOException("AI note language request timed out")
    }

    /**
     * The open picker is dismissed before the window goes away.
     */
    override fun onDestroy() {
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }

    private fun name(code: String) = LanguageDisplayNames.name(code, AppLocaleResolver.uiLanguage())

    private fun uiName(code: String) = LanguageDisplayNames.uiLanguageName(code, AppLocaleResolver.uiLanguage())

    private fun followSystemLabel(): String {
        return getString(
            R.string.language_follow_system_with_value,
            uiName(AppLocaleResolver.systemUiLanguage(this))
        )
    }

    /**
     * True only when the captured token is still valid for the account epoch and the activity is
     * neither finishing nor destroyed.
     */
    private fun current() =
        token?.let(AccountEpochGates.get(this)::isTokenValid) == true &&
            !isFinishing && !isDestroyed

}
