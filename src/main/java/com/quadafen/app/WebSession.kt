/*
 * Holds one session's text fields, score, total, duration in milliseconds, tags and an optional
 * arcade summary.
 */
package com.quadafen.app

data class WebSession(
    val shell: String,
    val content: String,
    val score: Int,
    val total: Int,
    val durationMs: Long,
    val tags: List<String>,
    val arcade: GardenArcadeSummary? = null
)
