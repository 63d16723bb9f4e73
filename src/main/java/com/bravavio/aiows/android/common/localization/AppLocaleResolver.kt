package com.bravavio.aiows.android.common.localization

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.annotation.PluralsRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.LocaleManagerCompat
import androidx.core.os.LocaleListCompat
import java.util.Locale

/** Returns locale preferences accepted by Android before selecting our shipped languages. */
object AppLocaleResolver {

    fun effectiveLocale(): Locale {
        return resolve(
            appLocales = AppCompatDelegate.getApplicationLocales().localesOf(),
            systemLocales = LocaleListCompat.getDefault().localesOf(),
        )
    }

    /**
     * Maps the effective locale back to a registry entry; an unmatched tag falls back to English.
     */
    fun uiLanguage(): String = UiLanguages.orFallback(effectiveLocale().toLanguageTag()).code

    /** Resolves the UI language from the device's system locales, ignoring any in-app override. */
    fun systemUiLanguage(context: Context): String =
        UiLanguages.orFallback(resolve(appLocales = emptyList(), systemLocales = LocaleManagerCompat.getSystemLocales(context).localesOf()).toLanguageTag()).code

    fun systemLocales(): List<Locale> = LocaleListCompat.getDefault().localesOf()

    /** Returns a context whose resources use the app-resolved locale. */
    fun localized(context: Context): Context {
        // Copies the configuration so the source context's resources are left unchanged.
        val config = Configuration(context.resources.configuration).also {
            it.setLocale(effectiveLocale())
        }
        return context.createConfigurationContext(config)
    }

    /** Resolves plurals with the context as is when its first locale is shipped, otherwise in the app-resolved locale. */
    fun quantityString(context: Context, @PluralsRes id: Int, quantity: Int, vararg formatArgs: Any): String {
        val locales = context.resources.configuration.locales
        // An empty configuration list counts as unshipped, so the context is relocalized rather
        // than failing.
        val locale = if (locales.isEmpty()) null else locales.get(0)
        val resolved = if (locale != null && hasUiResources(locale)) {
            context
        } else {
            localized(context)
        }
        return resolved.resources.getQuantityString(id, quantity, *formatArgs)
    }

    /**
     * App locales come before system locales, so an in-app choice wins; the first locale with
     * shipped resources is used, and an empty or unmatched list yields Locale.US.
     */
    internal fun resolve(appLocales: List<Locale>, systemLocales: List<Locale>): Locale =
        (appLocales + systemLocales).firstOrNull(::hasUiResources) ?: Locale.US

    internal fun hasUiResources(locale: Locale): Boolean = UiLanguages.match(locale) != null

    /** Below API 33, pushes the effective locale into the application resources when it differs. */
    fun syncApplicationResources(application: Application) {
        // From API 33 the platform applies per-app locales itself, so this only runs on older
        // releases.
        if (Build.VERSION.SDK_INT >= 33) return
        val resources = application.resources
        val target = effectiveLocale()
        val locales = resources.configuration.locales
        // Returns early when the first configured locale already equals the target, avoiding a
        // redundant resource update.
        if ((if (locales.isEmpty()) null else locales.get(0)) == target) return
        val configuration = Configuration(resources.configuration).also {
            it.setLocales(LocaleList(target))
        }
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    private fun LocaleListCompat.localesOf(): List<Locale> = buildList(size()) {
        // Null entries are skipped, so the result may be shorter than size().
        for (index in 0 until size()) this@localesOf.get(index)?.let(::add)
    }
}
