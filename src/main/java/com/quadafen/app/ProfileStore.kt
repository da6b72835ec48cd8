/*
 * Keeps the list of child profiles as one JSON array string in a private shared-preferences file.
 * Each change reloads the whole list, transforms it and writes all of it back. Deleting a profile
 * also removes its history file and its per-id keys in a second preferences file.
 */
package com.quadafen.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Profils des enfants. Liste de profils en JSON.
 */
class ProfileStore(private val context: Context) {

    private val prefs = context.getSharedPreferences("quadafen_profiles", Context.MODE_PRIVATE)

    fun load(): List<Profile> {
        // If nothing is stored, the result is an empty list. A malformed array also falls back to
        // empty, while the inner runCatching drops only the single entry that is bad.
        val raw = prefs.getString(KEY_LIST, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                runCatching {
                    val o = arr.getJSONObject(i)
                    Profile(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        avatar = o.getString("avatar"),
                    )
                }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }

    fun create(name: String, avatar: String): Profile {
        // The name is trimmed and the id is a fresh random UUID, so two profiles may share a name.
        val p = Profile(UUID.randomUUID().toString(), name.trim(), avatar)
        save(load() + p)
        return p
    }

    fun update(profile: Profile) {
        // An unknown id leaves the list unchanged, but it is still rewritten.
        save(load().map { if (it.id == profile.id) profile else it })
    }

    /** Supprime le profil, son historique et ses préférences. */
    fun delete(profile: Profile) {
        save(load().filterNot { it.id == profile.id })
        // A failure to delete the history file is ignored.
        runCatching { File(context.filesDir, "history_${profile.id}.json").delete() }
        val p = context.getSharedPreferences("quadafen", Context.MODE_PRIVATE).edit()
        keys(profile.id).forEach { p.remove(it) }
        p.apply()
    }

    /**
     * Builds the key names as "<id>:count" plus seven suffixed keys per Op entry, so with N
     * entries there are 1 + 7N keys.
     */
    private fun keys(id: String): List<String> = buildList {
        add("$id:count")
        for (op in Op.entries) {
            val n = op.name
            add("$id:${n}_on"); add("$id:${n}_x"); add("$id:${n}_y"); add("$id:${n}_s")
            add("$id:${n}_help"); add("$id:${n}_timer"); add("$id:${n}_mode")
        }
    }

    private fun save(list: List<Profile>) {
        val arr = JSONArray()
        list.forEach { p ->
            arr.put(JSONObject().apply {
                put("id", p.id); put("name", p.name); put("avatar", p.avatar)
            })
        }
        prefs.edit().putString(KEY_LIST, arr.toString()).apply()
    }

    private companion object {
        const val KEY_LIST = "profiles"
    }
}
