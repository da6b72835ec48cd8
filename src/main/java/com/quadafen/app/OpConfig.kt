/*
 * Holds one operation's settings: an on/off switch, operand limits, and extras that default to
 * zero, off or MIXED.
 */
package com.quadafen.app

data class OpConfig(
    val enabled: Boolean,
    val maxX: Int,
    val maxY: Int,
    val maxSum: Int = 0,
    val visualHelp: Boolean = false,
    val timePressureSeconds: Int = 0,
    val romanMode: RomanMode = RomanMode.MIXED
)
