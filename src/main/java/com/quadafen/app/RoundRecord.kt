/*
 * Summarises one finished round; every statistic below is recomputed from results on each access,
 * and an empty list yields 0.
 */
package com.quadafen.app

/**
 * Un round terminé.
 */
data class RoundRecord(
    val startedAt: Long,
    val durationMs: Long,
    val configLabel: String,
    val results: List<TaskResult>,
) {
    val total get() = results.size
    /** Tâches réussies du premier coup. */
    val score get() = results.count { it.firstTry }
    /**
     * Integer division truncates, so 2 first-try successes out of 3 give 66.
     */
    val percent get() = if (total > 0) score * 100 / total else 0
    val missed get() = results.filter { !it.firstTry }
    val avgTaskMs: Long get() = if (total > 0) results.sumOf { it.totalMs } / total else 0L
}
