/*
 * Serializes each profile, its id-prefixed settings and its two history files into one versioned
 * JSON backup, and restores such a backup as new profiles. Export reads profiles through
 * ProfileStore and checks its output with BackupFormat.validate. Import validates first, writes
 * files and settings under fresh ids, then appends to the stored profile list, undoing written
 * files and keys on failure.
 */
package com.quadafen.app

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackupStore(private val context: Context) {
    private val settings = context.getSharedPreferences("quadafen", Context.MODE_PRIVATE)
    private val profiles = context.getSharedPreferences("quadafen_profiles", Context.MODE_PRIVATE)

    /**
     * ServiceException passes through unchanged; any other failure, such as unparsable history
     * JSON, becomes a BACKUP_EXPORT error carrying the original cause.
     */
    fun export(): String = try {
        exportUnchecked()
    } catch (exception: ServiceException) {
        throw exception
    } catch (exception: Exception) {
        throw ServiceException(ServiceErrorCode.BACKUP_EXPORT, cause = exception)
    }

    private fun exportUnchecked(): String {
        val array = JSONArray()
        ProfileStore(context).load().forEach { profile ->
            val profileSettings = JSONObject()
            // Settings are stored as "<id>:<name>", so "abc:theme" is exported as "theme" and can
            // be re-prefixed with a new id on import.
            settings.all.filterKeys { it.startsWith("${profile.id}:") }.forEach { (key, value) ->
                profileSettings.put(key.substringAfter(':'), value)
            }
            val history = File(context.filesDir, "history_${profile.id}.json")
            val moduleHistory = File(context.filesDir, "module_history_${profile.id}.json")
            array.put(JSONObject().put("name", profile.name).put("avatar", profile.avatar).put("settings", profileSettings).put("history", if (history.exists()) JSONArray(history.readText()) else JSONArray()).put("moduleHistory", if (moduleHistory.exists()) JSONArray(moduleHistory.readText()) else JSONArray()))
        }; return JSONObject().put("format", "quadafen-backup").put("version", 1).put("profiles", array).toString().also(BackupFormat::validate)
    }

    fun import(raw: String) {
        val array = BackupFormat.validate(raw).getJSONArray("profiles")
        val previous = profiles.getString("profiles", "[]")
        val nextProfiles = JSONArray(previous)
        // Rejects the import before anything is written when the combined count passes 100, e.g.
        // 95 existing plus 6 imported.
        if (nextProfiles.length() + array.length() > 100)
            serviceFailure(ServiceErrorCode.BACKUP_IMPORT)
        val written = mutableListOf<File>()
        val importedKeys = mutableListOf<String>()
        val editor = settings.edit()
        try {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // A new random id per item means importing the same backup twice adds duplicate
                // profiles instead of overwriting.
                val id = UUID.randomUUID().toString()
                val history = File(context.filesDir, "history_$id.json").also(written::add)
                history.writeText(item.getJSONArray("history").toString())
                val moduleHistory = File(context.filesDir, "module_history_$id.json").also(written::add)
                moduleHistory.writeText((item.optJSONArray("moduleHistory") ?: JSONArray()).toString())
                val itemSettings = item.getJSONObject("settings")
                for (key in itemSettings.keys()) {
                    val storageKey = "$id:$key"
                    importedKeys.add(storageKey)
                    // Only Boolean, Int and String values are stored; other JSON value types are
                    // skipped.
                    when (val value = itemSettings.get(key)) {
                        is Boolean -> editor.putBoolean(storageKey, value)
                        is Int -> editor.putInt(storageKey, value)
                        is String -> editor.putString(storageKey, value)
                    }
                }
                nextProfiles.put(JSONObject().put("id", id).put("name", item.getString("name")).put("avatar", item.getString("avatar")))
            }; if (!editor.commit()) error("Podešavanja nisu sačuvana."); val rollback = profiles.getString("profiles", "[]")
            if (!profiles.edit().putString("profiles", nextProfiles.toString()).commit()) {
                profiles.edit().putString("profiles", rollback).commit(); error("Profili nisu sačuvani.")
            }
        } catch (exception: Exception) {
            // Undo the partially written import before reporting the failure.
            written.forEach { it.delete() }
            // Only keys added by this import are removed, so existing profiles' settings stay
            // untouched.
            settings.edit().also { settingsEditor ->
                importedKeys.forEach(settingsEditor::remove)
            }.commit()
            if (exception is ServiceException) throw exception
            throw ServiceException(ServiceErrorCode.BACKUP_IMPORT, cause = exception)
        }
    }
}
