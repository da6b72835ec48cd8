/*
 * Holds per-op configuration plus a count, and derives a compact label that summarizes every
 * enabled op.
 */
package com.quadafen.app

data class Settings(val configs: Map<Op, OpConfig>, val count: Int) {
    val anyEnabled get() = configs.values.any { it.enabled }
    /**
     * Enabled entries are joined with two spaces; for example, ADD with maxX 10, maxY 5, maxSum 15
     * and no help or timer gives its symbol followed by 10/5≤15.
     */
    val label: String get() = configs.entries.filter { it.value.enabled }.joinToString("  ") { (op, c) ->
        val base = if (op == Op.ROMAN) {
            val mode = when (c.romanMode) { RomanMode.READ -> "čitaj"; RomanMode.WRITE -> "piši"; RomanMode.MIXED -> "mešano" }
            "${op.symbol}≤${c.maxX.coerceIn(1, 3999)}·$mode"
        } else "${op.symbol}${c.maxX}/${c.maxY}"
        val sum = if (op == Op.ADD && c.maxSum > 0) "≤${c.maxSum}" else ""
        val helper = if (c.visualHelp) "🧮" else ""
        val timer = if (c.timePressureSeconds > 0) "⏱${c.timePressureSeconds}s" else ""
        "$base$sum$helper$timer"
    }
}
