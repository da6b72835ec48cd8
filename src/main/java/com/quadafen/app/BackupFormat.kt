/*
 * Reads a backup stream with a size cap, decodes it as UTF-8, then checks the JSON field by field
 * before returning the parsed root. validate lets ServiceException codes through as they are and
 * turns any other failure into BACKUP_INVALID. This covers JSON parse errors, failed require
 * checks, error calls and unknown Op names. summary counts profiles and sessions and expects a
 * root that has already passed validate, because it reads each "history" array without checking
 * for it.
 */
package com.quadafen.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

object BackupFormat {
    /**
     * 20,971,520 bytes; read and validate both enforce this limit.
     */
    const val MAX_BYTES = 20 * 1024 * 1024

    fun read(input: InputStream): String =
        String(readBytesBounded(input), Charsets.UTF_8)

    private fun readBytesBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            // The check runs before each chunk of up to 8 KiB is written, so the buffer never goes
            // over the limit. One extra byte after exactly 20 MiB is enough to trigger it.
            if (output.size() + n > MAX_BYTES) serviceFailure(ServiceErrorCode.BACKUP_TOO_LARGE)
            output.write(buffer, 0, n)
        }
        return output.toByteArray()
    }

    fun validate(raw: String): JSONObject {
        try {
            return validateUnchecked(raw)
        } catch (e: ServiceException) {
            // Rethrown as is, so specific codes such as BACKUP_TOO_LARGE and BACKUP_UNSUPPORTED
            // are not turned into BACKUP_INVALID.
            throw e
        } catch (e: Exception) {
            throw ServiceException(ServiceErrorCode.BACKUP_INVALID, cause = e)
        }
    }

    private fun validateUnchecked(raw: String): JSONObject {
        // Repeats the limit in UTF-8 bytes, not characters, for strings that reach validate
        // without going through read.
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            serviceFailure(ServiceErrorCode.BACKUP_TOO_LARGE)
        }
        val root = JSONObject(raw)
        require(root.getString("format") == "quadafen-backup")
        // A wrong version has its own error code, while a wrong format string fails require and
        // becomes BACKUP_INVALID.
        if (root.getInt("version") != 1) serviceFailure(ServiceErrorCode.BACKUP_UNSUPPORTED)
        val profiles = root.getJSONArray("profiles")
        require(profiles.length() in 1..100)
        for (i in 0 until profiles.length()) {
            val profile = profiles.getJSONObject(i)
            require(profile.getString("name").isNotBlank() && profile.getString("name").length <= 100)
            require(profile.getString("avatar").length in 1..32)
            val settings = profile.getJSONObject("settings")
            // Every settings key must match one branch, and unknown keys fail through error. The
            // branches are tried in order, so ROMAN_x is matched before the general x/y rule:
            // ROMAN_x = 1500 passes, while ADD_x = 1500 fails the 0..999 range.
            for (key in settings.keys()) {
                val value = settings.get(key)
                when {
                    // The is Int check rejects a number written with a fraction, such as 5.0,
                    // because org.json parses it as a Double.
                    key == "count" -> require(value is Int && value in 0 until 1000)
                    key.matches(Regex("(ADD|SUB|MUL|DIV|ROMAN)_(on|help)")) -> require(value is Boolean)
                    key == "ROMAN_x" -> require(value is Int && value in 1..3999)
                    key.matches(Regex("(ADD|SUB|MUL|DIV|ROMAN)_(x|y)")) -> require(value is Int && value in 0..999)
                    // The upper bound 1998 equals 999 + 999.
                    key.matches(Regex("(ADD|SUB|MUL|DIV|ROMAN)_s")) -> require(value is Int && value in 0..1998)
                    key.matches(Regex("(ADD|SUB|MUL|DIV|ROMAN)_timer")) -> require(value is Int && value in 0..999)
                    key == "ROMAN_mode" -> require(value is String && RomanMode.entries.any { it.name == value })
                    else -> error("Nepoznato podešavanje: $key")
                }
            }
            val history = profile.getJSONArray("history")
            require(history.length() <= 300)
            for (j in 0 until history.length()) {
                val session = history.getJSONObject(j)
                require(
                    session.getLong("at") >= 0 &&
                        session.getLong("dur") in 0L..31_536_000_000L &&
                        session.optString("cfg", "").length <= 4096,
                )
                val tasks = session.getJSONArray("tasks")
                require(tasks.length() in 1..999)
                for (k in 0 until tasks.length()) {
                    val task = tasks.getJSONObject(k)
                    // An op name not in Op makes valueOf throw, which validate reports as
                    // BACKUP_INVALID.
                    val op = Op.valueOf(task.getString("op"))
                    val a = task.getInt("a")
                    val b = task.getInt("b")
                    // Non-ROMAN tasks need b of at least 1, so the modulo below never divides by
                    // zero. SUB rejects a = 3, b = 5, and DIV rejects a = 7, b = 2.
                    if (op == Op.ROMAN) require(a in 1..3999 && b in 0..1)
                    else {
                        require(a in 0..999 && b in 1..999)
                        require(op != Op.SUB || a >= b)
                        require(op != Op.DIV || a % b == 0)
                    }
                    require(task.getInt("n") > 0)
                    require(task.getLong("think") in 0L..31_536_000_000L)
                    require(task.getLong("total") in 0L..31_536_000_000L)
                    // timeout is optional, but when it is present it must be a boolean.
                    if (task.has("timeout")) require(task.get("timeout") is Boolean)
                }
            }
            // A missing moduleHistory counts as empty here and in summary; each entry is checked
            // by ModuleHistoryStore.validateSession.
            val moduleHistory = profile.optJSONArray("moduleHistory") ?: JSONArray()
            require(moduleHistory.length() <= 300)
            for (j in 0 until moduleHistory.length()) {
                ModuleHistoryStore.validateSession(moduleHistory.getJSONObject(j))
            }
        }
        return root
    }

    fun summary(root: JSONObject): String {
        val profiles = root.getJSONArray("profiles")
        var rounds = 0
        // Uses getJSONArray, which throws when "history" is missing, so pass only a root that
        // validate has returned.
        for (i in 0 until profiles.length()) rounds += profiles.getJSONObject(i).getJSONArray("history").length()
        var moduleSessions = 0
        for (i in 0 until profiles.length()) moduleSessions += profiles.getJSONObject(i).optJSONArray("moduleHistory")?.length() ?: 0
        return "Igrača: ${profiles.length()} · Rundi: $rounds · Rundi igara: $moduleSessions"
    }
}
