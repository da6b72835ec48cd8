/*
 * Pairs the locale string for the UI with the one for content.
 */
package com.quadafen.app

internal data class ModulePlayerLocales(
    val uiLocale: String,
    val contentLocale: String
)
