/*
 * Checks the optional arcade object of a session JSON and turns it into a GardenArcadeSummary.
 * validate returns at once when there is no arcade object, and otherwise throws
 * IllegalArgumentException once a key, the shell id, the schema or a counter bound fails. summary
 * calls validate first, so its getLong reads see only checked values, and it returns null without
 * an arcade object.
 */
package com.quadafen.app

import org.json.JSONObject
import kotlin.math.floor

/**
 * Checks a schema-v1 garden arcade record: the exact key set, the garden
 * shell id and bounded integer counters. Sessions without an arcade record
 * pass unchanged.
 */
object GardenArcadeResult {
    private val fields = setOf(
        "schema", "game", "score", "boardsCompleted", "claimedCells",
        "availableCells", "motorMisses", "cleanupMs",
    )

    /**
     * Accepts any JSON Number that is finite, whole and within 0..max, so 3.0 passes as 3 while
     * 3.5, -1 or NaN throw.
     */
    private fun integer(value: Any?, max: Long): Long {
        val number = value as? Number
            ?: throw IllegalArgumentException("Neispravni arkadni podaci runde.")
        val raw = number.toDouble()
        if (!raw.isFinite() || raw < 0.0 || raw > max.toDouble() || floor(raw) != raw) {
            throw IllegalArgumentException("Neispravni arkadni podaci runde.")
        }
        return raw.toLong()
    }

    fun validate(session: JSONObject) {
        if (!session.has("arcade")) return
        val arcade = session.getJSONObject("arcade")
        // A missing or extra key fails, since the set must match fields exactly.
        require(arcade.keys().asSequence().toSet() == fields)
        require(session.getJSONObject("shell").getString("id") == "shell.garden-borders")
        require(integer(arcade.get("schema"), 1) == 1L && arcade.get("game") == "garden-borders")
        val itemCount = session.getJSONArray("results").length()
        require(itemCount in 1..1_000)
        val duration = integer(session.get("durationMs"), 365L * 24L * 60L * 60L * 1000L)
        // Bounds chain: available is at most itemCount × 468, claimed at most available, and score
        // must equal claimed; with 2 results, availableCells is capped at 936.
        val availableMax = itemCount.toLong() * 468L
        val available = integer(arcade.get("availableCells"), availableMax)
        val claimed = integer(arcade.get("claimedCells"), available)
        require(integer(arcade.get("score"), available) == claimed)
        // Also needs 96 claimed cells per completed board: 3 boards need claimed ≥ 288.
        require(integer(arcade.get("boardsCompleted"), itemCount.toLong()) * 96L <= claimed)
        integer(arcade.get("motorMisses"), 10_000_000)
        // cleanupMs may not exceed the session's durationMs.
        integer(arcade.get("cleanupMs"), duration)
    }

    internal fun summary(session: JSONObject): GardenArcadeSummary? {
        validate(session)
        if (!session.has("arcade")) return null
        val a = session.getJSONObject("arcade")
        return GardenArcadeSummary(
            score = a.getLong("score"),
            boardsCompleted = a.getLong("boardsCompleted"),
            claimedCells = a.getLong("claimedCells"),
            availableCells = a.getLong("availableCells"),
            motorMisses = a.getLong("motorMisses"),
            cleanupMs = a.getLong("cleanupMs"),
        )
    }
}
