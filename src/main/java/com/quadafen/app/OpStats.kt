/*
 * Summarizes answers for one operation: count, first-try successes and average times.
 */
package com.quadafen.app

data class OpStats(
    val op: Op,
    val count: Int,
    val firstTry: Int,
    val avgTotalMs: Long,
    val avgThinkMs: Long
) {
    /**
     * Integer percent, so 7 first tries out of 9 gives 77, and zero count gives 0.
     */
    val accuracy: Int get() = if (count > 0) firstTry * 100 / count else 0
}
