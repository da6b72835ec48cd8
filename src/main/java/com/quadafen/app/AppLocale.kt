/*
 * Saves the chosen AppLanguage in a private preferences file and reads it back through
 * AppLanguage.fromStoredValue. Every path then goes through canonicalLanguageTag, so the UI and
 * WebView both get one of the supported tags. wrap applies that tag to a new Context and to the
 * process-wide default Locale, so it reads the preference each time it is called.
 */
package com.quadafen.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Serbian Latin is the fallback: unsupported device languages (including
 * Traditional Chinese) resolve to Serbian.
 */
object AppLocale {
    private const val PREFS_NAME = "quadafen_app_language"
    private const val PREF_LANGUAGE = "language"

    fun selected(context: Context): AppLanguage =
        AppLanguage.fromStoredValue(
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_LANGUAGE, null),
        )

    /**
     * apply() writes in the background. Contexts created by wrap before this call keep their old
     * configuration, and only later wrap calls see the new choice.
     */
    fun select(context: Context, language: AppLanguage) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_LANGUAGE, language.storedValue)
            .apply()
    }

    fun wrap(base: Context): Context {
        val pref = selected(base).storedValue
        // The device's first preferred locale is used only when the saved choice is
        // DEVICE_DEFAULT, whose localeTag is null.
        val deviceTag = base.resources.configuration.locales[0].toLanguageTag()
        val locale = Locale.forLanguageTag(resolveUiLanguageTag(pref, deviceTag))
        // Sets the JVM default so that locale-dependent formatting, such as
        // formatSecondsLocalized, matches the UI language.
        Locale.setDefault(locale)
        // Works on a copy, so the base context's configuration is not changed.
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return base.createConfigurationContext(configuration)
    }

    fun webViewLanguageTag(context: Context): String {
        val deviceTag = context.resources.configuration.locales[0].toLanguageTag()
        return resolveWebViewLanguageTag(selected(context).storedValue, deviceTag)
    }

    fun resolveWebViewLanguageTag(storedValue: String?, deviceLocaleTag: String): String {
        return resolveUiLanguageTag(storedValue, deviceLocaleTag)
    }

    /**
     * For example, "de" gives "de" no matter what the device uses, while "system" on a "zh-TW"
     * device falls through to the device tag and resolves to "sr-Latn".
     */
    fun resolveUiLanguageTag(storedValue: String?, deviceLocaleTag: String): String {
        val explicit = AppLanguage.fromStoredValue(storedValue).localeTag
        return canonicalLanguageTag(explicit ?: deviceLocaleTag)
    }

    fun canonicalLanguageTag(raw: String): String {
        // Underscores are replaced so that tags such as "en_US" parse. Otherwise the language
        // would come out empty and land in the Serbian branch.
        val locale = Locale.forLanguageTag(raw.trim().replace('_', '-'))
        return when (locale.language.lowercase(Locale.ROOT)) {
            "sr" -> "sr-Latn"
            "zh" -> {
                // A script of Hant, or the region TW, HK or MO, marks Traditional Chinese: "zh-HK"
                // and "zh-Hant-CN" go to Serbian, while "zh-CN" gives "zh-Hans".
                val traditional = locale.script.equals("Hant", ignoreCase = true) ||
                    locale.country.uppercase(Locale.ROOT) in setOf("TW", "HK", "MO")
                if (traditional) "sr-Latn" else "zh-Hans"
            }
            "en", "de", "es", "it", "fr", "ru", "pl" -> locale.language.lowercase(Locale.ROOT)
            else -> "sr-Latn"
        }
    }
}
