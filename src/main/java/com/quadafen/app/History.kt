package com.quadafen.app

/**
 * Turns the saved round history into per-operation numbers.
 *
 * Operations that don't come up in the given rounds simply don't appear.
 */
fun opStats(rounds: List<RoundRecord>): List<OpStats> {
    val all = rounds.flatMap { it.results }
    return Op.entries.mapNotNull { op ->
        val r = all.filter { it.op == op }
        // Skipping empty ops keeps the averages below from dividing by zero.
        if (r.isEmpty()) {
            null
        } else {
            OpStats(
                op = op,
                count = r.size,
                firstTry = r.count { it.firstTry },
                avgTotalMs = r.sumOf { it.totalMs } / r.size,
                avgThinkMs = r.sumOf { it.thinkMs } / r.size,
            )
        }
    }
}

/**
 * The child's hardest tasks: missed ones ranked by how often (then by think
 * time), followed by never-missed tasks seen at least twice, slowest first.
 * Tasks never repeated aren't held against them.
 */
fun hardestTasks(rounds: List<RoundRecord>, limit: Int = 6): List<HardTask> {
    // Keyed on operand order, so a then b and b then a are separate tasks.
    val tasks = rounds.flatMap { it.results }
        .groupBy { Triple(it.op, it.a, it.b) }
        .map { (key, results) ->
            HardTask(
                op = key.first,
                a = key.second,
                b = key.third,
                seen = results.size,
                missed = results.count { !it.firstTry },
                avgThinkMs = results.sumOf { it.thinkMs } / results.size,
            )
        }
    val missed = tasks.filter { it.missed > 0 }
        .sortedWith(
            compareByDescending<HardTask> { it.missed }
                .thenByDescending { it.avgThinkMs },
        )
    // Needing two sightings keeps one slow answer from ranking a task as hard.
    val smooth = tasks.filter { it.missed == 0 && it.seen >= 2 }
        .sortedByDescending { it.avgThinkMs }
    // Missed tasks always come first; a shorter list is returned whole.
    return (missed + smooth).take(limit)
}
