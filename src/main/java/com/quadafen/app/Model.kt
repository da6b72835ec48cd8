package com.quadafen.app

/** Format a millisecond duration as seconds with one decimal, e.g. 5,2 s. */
fun formatSeconds(ms: Long): String {
    // Rounds to the nearest tenth: 5250 ms gives 53, shown as 5,3 s.
    val tenths = (ms + 50) / 100
    return "${tenths / 10},${tenths % 10} s"
}

/** Ang oras ng tagal, e.g. "2 min 35 s" o "5 s" pang-maiikli na round. */
fun formatDuration(ms: Long): String {
    // Rounds half up to whole seconds: 154500 ms shows as 2 min 35 s.
    val totalSec = (ms + 500) / 1000
    val min = totalSec / 60
    val sec = totalSec % 60
    return if (min > 0) "$min min $sec s" else "$sec s"
}
