/*
 * Represents one arithmetic or Roman-numeral exercise and derives its prompt, hint, expected
 * answer and input check from op. For ROMAN, b equal to 1 means writing a in Roman numerals; any
 * other b means reading one.
 */
package com.quadafen.app

data class Task(val a: Int, val b: Int, val op: Op) {
    val answer: Int get() = when (op) {
        Op.ADD -> a + b
        Op.SUB -> a - b
        Op.MUL -> a * b
        // Integer division truncates, so 7 / 2 gives 3; b of 0 throws ArithmeticException.
        Op.DIV -> a / b
        Op.ROMAN -> a
    }

    val isRomanWrite: Boolean get() = op == Op.ROMAN && b == 1

    val prompt: String get() = when {
        op != Op.ROMAN -> "$a ${op.symbol} $b"
        isRomanWrite -> a.toString()
        else -> RomanNumerals.format(a)
    }

    val hint: String? get() = when {
        op != Op.ROMAN -> null
        isRomanWrite -> "Napiši broj rimskim ciframa"
        else -> "Pretvori rimski broj u obični broj"
    }

    val answerText: String get() = if (isRomanWrite) RomanNumerals.format(a) else answer.toString()

    val text: String get() = prompt

    fun acceptsInput(input: String): Boolean =
        if (isRomanWrite) RomanNumerals.parseCanonical(input) == a
        else input.toIntOrNull() == answer
}
