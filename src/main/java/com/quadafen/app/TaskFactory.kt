/*
 * Builds a session's task list from the settings. Enabled operations are dealt out round-robin up
 * to the requested count and then shuffled. Mixed-mode Roman slots draw from a balanced pool of
 * read/write directions, and makeTask draws the operands for each slot. One Random is passed
 * through every step, so a seeded instance reproduces the same list.
 */
package com.quadafen.app

import kotlin.random.Random

object TaskFactory {
    fun generate(settings: Settings, rnd: Random = Random.Default): List<Task> {
        val active = Op.values().filter { settings.configs[it]?.enabled == true }
        val n = settings.count
        // With no enabled operation, or a count of zero or less, the result is an empty list.
        if (active.isEmpty() || n <= 0) return emptyList()

        // Round-robin operations, then shuffle: even coverage, random order.
        val opsList = ArrayList<Op>(n)
        // Example: 3 active ops and n = 7 give the ops 3, 2 and 2 slots before the shuffle.
        for (i in 0 until n) opsList.add(active[i % active.size])
        opsList.shuffle(rnd)

        // Round-robin the read/write split for mixed-form Roman tasks.
        val romanMixedCount = opsList.count {
            it == Op.ROMAN && settings.configs.getValue(it).romanMode == RomanMode.MIXED
        }
        val directions = ArrayList<Int>(romanMixedCount)
        for (i in 0 until romanMixedCount) {
            // With two or more mixed Roman slots, directions alternate 0, 1, 0, … so reads and
            // writes differ by at most one. A single slot picks at random instead of always
            // getting 0.
            directions.add(if (romanMixedCount == 1) rnd.nextInt(0, 2) else i % 2)
        }
        directions.shuffle(rnd)

        val tasks = ArrayList<Task>(n)
        var rIdx = 0
        for (op in opsList) {
            val cfg = settings.configs.getValue(op)
            val fixedDir: Int? = if (op != Op.ROMAN) null
            else when (cfg.romanMode) {
                RomanMode.READ -> 0
                RomanMode.WRITE -> 1
                // rIdx advances once per mixed Roman slot, which matches the number of directions
                // prepared above.
                RomanMode.MIXED -> directions[rIdx++]
            }
            var t = makeTask(op, cfg, rnd, fixedDir)
            var guard = 0
            // Redraws while the new task equals the previous one, capped at 12 tries so the loop
            // still ends when the range allows only one task (e.g. maxX = maxY = 1). After the cap
            // a repeat can remain.
            while (guard < 12 && tasks.isNotEmpty() && tasks.last() == t) {
                t = makeTask(op, cfg, rnd, fixedDir)
                guard++
            }
            tasks.add(t)
        }
        return tasks
    }

    private fun makeTask(op: Op, cfg: OpConfig, rnd: Random, romanDirection: Int?): Task {
        // Clamping the limits to 1..999 keeps every nextInt range below non-empty.
        val mx = cfg.maxX.coerceIn(1, 999)
        val my = cfg.maxY.coerceIn(1, 999)
        return when (op) {
            Op.ADD -> if (cfg.visualHelp) {
                // small-number addition, sum capped at 20
                val cap = if (cfg.maxSum > 0) cfg.maxSum else 20
                // Visual-help totals stay within 2..20. Example: maxSum 50 gives total 20, x in
                // 1..min(mx, 19) and y in 1..min(my, 20 − x).
                val total = cap.coerceAtMost(20).coerceAtLeast(2)
                val x = rnd.nextInt(1, minOf(mx, total - 1) + 1)
                val y = rnd.nextInt(1, minOf(my, (total - x)).coerceAtLeast(1) + 1)
                Task(x, y, op)
            } else if (cfg.maxSum > 0) {
                val s = cfg.maxSum.coerceIn(2, 999 + 999)
                // x stops at s − 1 so that y can still be at least 1.
                val x = rnd.nextInt(1, minOf(mx, s - 1).coerceAtLeast(1) + 1)
                val y = rnd.nextInt(1, minOf(my, s - x).coerceAtLeast(1) + 1)
                Task(x, y, op)
            } else {
                Task(rnd.nextInt(1, mx + 1), rnd.nextInt(1, my + 1), op)
            }
            Op.SUB -> {
                val cap = if (cfg.visualHelp) 20 else mx
                val x = rnd.nextInt(1, minOf(mx, cap) + 1)        // the larger number
                // y never exceeds x, so the difference is never negative.
                val y = rnd.nextInt(1, minOf(my, x) + 1)          // subtract but not more
                Task(x, y, op)
            }
            Op.DIV -> {
                // answer × divisor = product  →  x = product, y = divisor
                val divisor = rnd.nextInt(1, minOf(my, mx) + 1)
                // The quotient is bounded by mx / divisor, so the product stays within mx.
                // Example: mx 20 and divisor 6 give a quotient of 1..3 and a product of at most
                // 18.
                val r = rnd.nextInt(1, (mx / divisor).coerceAtLeast(1) + 1)
                Task(r * divisor, divisor, op)
            }
            Op.ROMAN -> {
                // Roman numbers use their own 1..3999 clamp instead of the 999 cap.
                val rMax = cfg.maxX.coerceIn(1, 3999)
                val n = rnd.nextInt(1, rMax + 1)
                // 0 means read and 1 means write. A null direction falls back to the configured
                // mode.
                val dir = romanDirection ?: when (cfg.romanMode) {
                    RomanMode.READ -> 0
                    RomanMode.WRITE -> 1
                    RomanMode.MIXED -> rnd.nextInt(0, 2)
                }
                Task(n, dir, op)
            }
            else -> Task(rnd.nextInt(1, mx + 1), rnd.nextInt(1, my + 1), op)
        }
    }
}
