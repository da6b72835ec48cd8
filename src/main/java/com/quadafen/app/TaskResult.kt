/*
 * Records one answered task. Task, text and answer are rebuilt from op, a and b on each access,
 * and firstTry needs exactly one attempt without a timeout.
 */
package com.quadafen.app

data class TaskResult(
    val op: Op,
    val a: Int,
    val b: Int,
    val attempts: Int,      // number of tries
    val thinkMs: Long,
    val totalMs: Long,      // time spent on this task
    val timedOut: Boolean = false,
) {
    val task get() = Task(a, b, op)
    val text get() = task.text
    val answer get() = task.answer
    val answerText get() = task.answerText
    val firstTry get() = attempts == 1 && !timedOut
}
