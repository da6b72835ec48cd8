package com.quadafen.app

/** A game listed in the store. */
data class StoreGame(
    val id: String,
    val version: String,
    val title: String,
    val description: String,
    val icon: String,
    val downloadPath: String,
    val sha256: String,
    val size: Int,
    val genres: List<String>,
    val contents: List<String>,
    val changes: List<String>,
    val thumbnail: StoreImage?,
    val minAppVersion: Int,
    val displayLocale: String = "sr-Latn",
    val translationFallbacks: List<String> = emptyList()
)
