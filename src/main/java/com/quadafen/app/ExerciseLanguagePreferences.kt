/*
 * Stores and reads the language chosen for exercise content in private shared preferences, limited
 * to nine supported languages. Reads accept either a language's locale tag or its stored value and
 * return its locale tag, falling back to Serbian.
 */
package com.quadafen.app

import android.content.Context

object ExerciseLanguagePreferences {
    private const val PREFS_NAME = "quadafen_exercise_language"

    private const val PREF_LANGUAGE = "language"

    val supportedLanguages = listOf(
        AppLanguage.SERBIAN,
        AppLanguage.GERMAN,
        AppLanguage.ENGLISH,
        AppLanguage.SPANISH,
        AppLanguage.ITALIAN,
        AppLanguage.FRENCH,
        AppLanguage.SIMPLIFIED_CHINESE,
        AppLanguage.RUSSIAN,
        AppLanguage.POLISH,
    )

    /**
     * Null, empty or unknown values resolve to Serbian; checkNotNull throws IllegalStateException
     * if Serbian has no locale tag.
     */
    fun resolveStoredLocaleTag(value: String?): String =
        supportedLanguages.firstOrNull { value == it.localeTag || value == it.storedValue }
            ?.localeTag
            ?: checkNotNull(AppLanguage.SERBIAN.localeTag)

    fun selectedLocaleTag(context: Context): String = resolveStoredLocaleTag(
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_LANGUAGE, null),
    )

    fun select(context: Context, localeTag: String) {
        // Only exact locale tags pass, not stored values; anything else throws
        // IllegalArgumentException before any write. apply writes asynchronously.
        require(supportedLanguages.any { it.localeTag == localeTag }) { "Unsupported exercise locale" }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_LANGUAGE, localeTag)
            .apply()
    }
}

/**
 * The UI tag is canonicalized and the content tag resolved, so a null content locale becomes
 * Serbian.
 */
internal fun modulePlayerLocales(uiLocale: String, contentLocale: String?): ModulePlayerLocales {
    return ModulePlayerLocales(
        uiLocale = AppLocale.canonicalLanguageTag(uiLocale),
        contentLocale = ExerciseLanguagePreferences.resolveStoredLocaleTag(contentLocale),
    )
}
