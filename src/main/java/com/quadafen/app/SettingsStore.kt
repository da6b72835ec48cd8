/*
 * Reads and writes quiz settings for each operation in one shared preferences file, prefixing
 * every key with the profile id so each profile keeps its own values. load builds an OpConfig for
 * every Op entry, falling back field by field to the built-in defaults. save writes the same keys
 * back in one batched edit. The Roman maxX is clamped to 1..3999 on both paths, so an out-of-range
 * stored value never reaches callers.
 */
package com.quadafen.app

import android.content.Context
import android.content.SharedPreferences

/** All persisted data is scoped to the given profile. */
class SettingsStore(context: Context, private val profileId: String) {

    private val prefs = context.getSharedPreferences("quadafen", Context.MODE_PRIVATE)
    /**
     * For profile "p1" and name "ADD_x" this gives the key "p1:ADD_x".
     */
    private fun key(name: String) = "$profileId:$name"

    private companion object {
        /**
         * These are the values used when a key was never saved; load calls getValue, so every Op
         * entry needs a mapping here or load throws.
         */
        val defaults = mapOf(
            Op.ADD to OpConfig(true, 20, 20),
            Op.SUB to OpConfig(true, 20, 20),
            Op.MUL to OpConfig(true, 10, 10),
            Op.DIV to OpConfig(true, 100, 10),
            Op.ROMAN to OpConfig(false, 20, 1),
        )
    }

    fun load(): Settings {
        val configs = Op.entries.associateWith { op ->
            val def = defaults.getValue(op)
            // If a stored mode name no longer matches a RomanMode constant, valueOf throws;
            // runCatching turns that into null, so the default mode is used instead.
            OpConfig(
                enabled = prefs.getBoolean(key("${op.name}_on"), def.enabled),
                maxX = prefs.getInt(key("${op.name}_x"), def.maxX)
                    .let { if (op == Op.ROMAN) it.coerceIn(1, 3999) else it },
                maxY = prefs.getInt(key("${op.name}_y"), def.maxY),
                maxSum = prefs.getInt(key("${op.name}_s"), def.maxSum),
                visualHelp = prefs.getBoolean(key("${op.name}_help"), def.visualHelp),
                timePressureSeconds = prefs.getInt(key("${op.name}_timer"), def.timePressureSeconds),
                romanMode = prefs.getString(key("${op.name}_mode"), def.romanMode.name)
                    ?.let { runCatching { RomanMode.valueOf(it) }.getOrNull() } ?: def.romanMode,
            )
        }
        // The question count is 20 until one has been saved.
        return Settings(configs, prefs.getInt(key("count"), 20))
    }

    fun save(settings: Settings) {
        val e = prefs.edit()
        for ((op, cfg) in settings.configs) {
            e.putBoolean(key("${op.name}_on"), cfg.enabled)
            e.putInt(key("${op.name}_x"), if (op == Op.ROMAN) cfg.maxX.coerceIn(1, 3999) else cfg.maxX)
            e.putInt(key("${op.name}_y"), cfg.maxY)
            e.putInt(key("${op.name}_s"), cfg.maxSum)
            e.putBoolean(key("${op.name}_help"), cfg.visualHelp)
            e.putInt(key("${op.name}_timer"), cfg.timePressureSeconds)
            // The mode key is written only for ROMAN, so for every other op load falls back to the
            // default romanMode.
            if (op == Op.ROMAN) e.putString(key("${op.name}_mode"), cfg.romanMode.name)
        }
        e.putInt(key("count"), settings.count)
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        e.apply()
    }
}
