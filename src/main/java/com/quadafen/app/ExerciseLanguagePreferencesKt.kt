@file:JvmName("ExerciseLanguagePreferencesKt")

package com.quadafen.app

/**
 * The UI locale is canonicalised. A null or unknown content locale becomes Serbian.
 */
internal fun modulePlayerLocales(uiLocale: String, contentLocale: String?): ModulePlayerLocales {
    return ModulePlayerLocales(
        uiLocale = AppLocale.canonicalLanguageTag(uiLocale),
        contentLocale = ExerciseLanguagePreferences.resolveStoredLocaleTag(contentLocale),
    )
}
