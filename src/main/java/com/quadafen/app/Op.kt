/*
 * Lists the practice operations, each with a display symbol, a name and labels for its two limit
 * inputs.
 */
package com.quadafen.app

enum class Op(val symbol: String, val label: String, val xLabel: String, val yLabel: String) {
    ADD("+", "Sabiranje", "Max X", "Max Y"),
    SUB("−", "Oduzimanje", "Max X", "Max Y"),
    MUL("×", "", "Max X", "Max Y"),
    DIV("÷", "Deljenje", "Deljenik do", "Delilac do"),
    ROMAN("Ⅻ", "Rimski brojevi", "", "")
}
