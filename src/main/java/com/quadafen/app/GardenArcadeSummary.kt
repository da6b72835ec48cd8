/*
 * Coverage is an integer percentage: 7 of 9 cells gives 77, and no available cells gives 0.
 */
package com.quadafen.app

data class GardenArcadeSummary(
    val score: Long,
    val boardsCompleted: Long,
    val claimedCells: Long,
    val availableCells: Long,
    val motorMisses: Long,
    val cleanupMs: Long,
) {
    val coveragePercent: Long
        get() = if (availableCells > 0L) claimedCells * 100L / availableCells else 0L
}
