package com.quadafen.app

data class HardTask(
    val op: Op,
    val a: Int,
    val b: Int,
    /** Times this task appeared in history. */
    val seen: Int,
    /** Of those, times needing more than one tap for the right answer. */
    val missed: Int,
    val avgThinkMs: Long,
) {
    /**
     * Each getter builds a fresh Task from op, a and b on every access.
     */
    val text: String get() = Task(a, b, op).text
    val answer: Int get() = Task(a, b, op).answer
    val answerText: String get() = Task(a, b, op).answerText
}
