/*
 * Keeps a per-profile history of module sessions as one JSON array file in app storage. The add
 * method first checks the raw size, then validates the parsed session with validateSession. It
 * appends the session to a strict load of the existing history and rewrites the whole file. The
 * lenient load, used for reading, treats a missing or broken file as empty.
 */
package com.quadafen.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ModuleHistoryStore(context: Context, profileId: String) {
    /**
     * Each profile id gets its own file, so histories of different profiles never mix.
     */
    private val file = File(context.filesDir, "module_history_$profileId.json")
    /**
     * A missing, unreadable or malformed file gives an empty list, not an error; with [strict]
     * an unreadable or malformed file throws.
     */
    fun load(strict: Boolean = false): List<JSONObject> = runCatching {
        // This return leaves load itself, because runCatching is inline, so a missing file skips
        // parsing.
        if (!file.exists()) return emptyList()
        JSONArray(file.readText()).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    }.getOrElse { if (strict) throw it else emptyList() }
    fun add(raw: String) {
        // The limit is on UTF-8 bytes, not characters: 256 * 1024 = 262144 bytes.
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_SESSION_BYTES) { "Rezultat modula je prevelik." }
        val session = validateSession(JSONObject(raw))
        // Keep only the most recent 300 sessions.
        val values = (load(strict = true) + session).takeLast(300)
        // The whole file is rewritten. If the old file fails to parse, it is kept and this session
        // is not saved.
        file.writeText(JSONArray(values).toString())
    }
    companion object {
        private const val MAX_SESSION_BYTES = 256 * 1024
        fun validateSession(root: JSONObject): JSONObject {
            require(root.getInt("protocol") == 1)
            if (root.has("status")) require(root.get("status") in setOf("completed", "interrupted"))
            require(root.getLong("startedAt") >= 0)
            // 31_536_000_000 ms is 365 days, the same ceiling used for thinkMs and totalMs.
            require(root.getLong("durationMs") in 0L..31_536_000_000L)
            require(root.getJSONObject("shell").getString("id").length <= 120)
            require(root.getJSONObject("content").getString("id").length <= 120)
            val results = root.getJSONArray("results")
            require(results.length() in 1..999)
            for (index in 0 until results.length()) {
                val result = results.getJSONObject(index)
                require(result.getString("itemId").length <= 200)
                // A missing attempts reads as 0 and passes here, but a solved result with 0
                // attempts fails below.
                val attempts = result.optInt("attempts")
                require(attempts >= 0)
                require(result.optLong("thinkMs") in 0L..31_536_000_000L)
                require(result.optLong("totalMs") in 0L..31_536_000_000L)
                if (result.has("solved")) {
                    val solved = result.get("solved")
                    require(solved is Boolean)
                    require(!solved || attempts >= 1)
                    require(!solved || !result.optBoolean("timedOut"))
                    // A firstTry flag set to true is only accepted on a solved result.
                    require(!result.optBoolean("firstTry") || solved)
                }
            }
            GardenArcadeResult.validate(root)
            SessionConfig.validate(root)
            return root
        }
    }
}
