/*
 * Describes each language the user can pick, with the value saved in preferences, the locale tag
 * to apply (null means follow the device) and the string resource for its name; two helpers format
 * millisecond durations for display.
 */
package com.quadafen.app

import androidx.annotation.StringRes
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

enum class AppLanguage(
    val storedValue: String,
    val localeTag: String?,
    @StringRes val displayNameRes: Int,
) {
    DEVICE_DEFAULT("system", null, R.string.language_device_default),
    SERBIAN("sr", "sr-Latn", R.string.language_name_sr),
    ENGLISH("en", "en", R.string.language_name_en),
    GERMAN("de", "de", R.string.language_name_de),
    SPANISH("es", "es", R.string.language_name_es),
    ITALIAN("it", "it", R.string.language_name_it),
    FRENCH("fr", "fr", R.string.language_name_fr),
    SIMPLIFIED_CHINESE("zh-Hans", "zh-Hans", R.string.language_name_zh_hans),
    RUSSIAN("ru", "ru", R.string.language_name_ru),
    POLISH("pl", "pl", R.string.language_name_pl);

    companion object {
        /**
         * No stored value is null, so a null input matches nothing; null or any unknown value
         * falls back to SERBIAN, not DEVICE_DEFAULT, while "system" gives DEVICE_DEFAULT.
         */
        fun fromStoredValue(value: String?): AppLanguage =
            entries.firstOrNull { it.storedValue == value } ?: SERBIAN
    }
}

fun formatSecondsLocalized(ms: Long): String {
    // Adding 50 rounds to the nearest tenth: 1249 ms gives 12, shown as "1.2 s", while 1250 ms
    // gives 13, shown as "1.3 s". The decimal separator follows Locale.getDefault(), which
    // AppLocale.wrap sets.
    val tenths = (ms + 50) / 100
    val symbols = DecimalFormatSymbols.getInstance(Locale.getDefault())
    val formatted = DecimalFormat("0.0", symbols).format(tenths / 10.0)
    return "$formatted s"
}

fun formatDurationLocalized(ms: Long): String {
    // Rounds to the nearest whole second before splitting: 89,600 ms becomes 90 s, so m = 1 and r
    // = 30, giving "1 min 30 s".
    val s = (ms + 500) / 1000
    val m = s / 60
    val r = s % 60
    return if (m > 0) "$m min $r s" else "$r s"
}
