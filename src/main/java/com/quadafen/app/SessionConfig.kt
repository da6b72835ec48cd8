/*
 * Checks an optional session "config" object against fixed limits, throwing
 * IllegalArgumentException through require on any violation and returning normally otherwise.
 */
package com.quadafen.app

import kotlin.math.abs
import org.json.JSONObject

object SessionConfig {
    private val scopes = setOf("shell", "content")
    private val keyPattern = Regex("^[A-Za-z][A-Za-z0-9._-]{0,63}$")
    private val controls = Regex("[\\u0000-\\u001f\\u007f]")

    fun validate(session: JSONObject) {
        // A session without config passes unchecked.
        if (!session.has("config")) return

        val config = session.getJSONObject("config")
        // Both scopes must be present, and no other top-level key is allowed.
        require(config.keys().asSequence().toSet() == scopes)
        require(config.toString().toByteArray(Charsets.UTF_8).size <= 8192)
        scopes.forEach { scope ->
            val keys = config.getJSONObject(scope)
            require(keys.length() <= 32)
            keys.keys().forEach { key ->
                require(keyPattern.matches(key))
                // Only flat scalars pass, so nested objects, arrays and JSON null throw; for
                // example 2e9 fails the magnitude check and an empty string fails the length
                // check.
                when (val value = keys.get(key)) {
                    is Boolean -> Unit
                    is Number -> require(value.toDouble().isFinite() && abs(value.toDouble()) <= 1_000_000_000)
                    is String -> require(value.length in 1..120 && !controls.containsMatchIn(value))
                    else -> throw IllegalArgumentException("Failed requirement.")
                }
            }
        }
    }
}
