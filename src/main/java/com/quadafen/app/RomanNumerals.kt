package com.quadafen.app

/**
 * Conversion des nombres entiers de 1 à 3999 en chiffres romains.
 *
 * On utilise la représentation « canonique » (avec le principe de soustraction), donc 4
 * s'écrit `IV` et non `IIII`.
 */
object RomanNumerals {

    /** Symboles et leur valeur, du plus grand au plus petit. */
    private val values = listOf(
        1000 to "M", 900 to "CM", 500 to "D", 400 to "CD", 100 to "C",
        90 to "XC", 50 to "L", 40 to "XL", 10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I",
    )

    /** Écriture romaine de [number], avec l'intervalle 1..3999. */
    fun format(number: Int): String {
        // Values outside 1..3999 throw IllegalArgumentException.
        require(number in 1..3999) { "Rimski brojevi su podržani od 1 do 3999." }
        val sb = StringBuilder()
        var rest = number
        // Greedy from largest value: 1994 gives M, CM, XC, IV, so MCMXCIV.
        for ((value, symbol) in values) {
            while (rest >= value) {
                sb.append(symbol)
                rest -= value
            }
        }
        return sb.toString()
    }

    /**
     * Valeur arabe équivalant à [input] si elle est écrite en chiffres romains canoniques
     * (majuscules), sinon null : `XII` accepté, `xii`, `12`, `IIII` et `VX` refusés.
     */
    fun parseCanonical(input: String): Int? {
        // The longest canonical numeral, MMMDCCCLXXXVIII (3888), has 15 characters.
        if (input.isEmpty() || input.length > 15) return null
        if (input.any { it !in "IVXLCDM" }) return null
        var rest = input
        var result = 0
        for ((value, symbol) in values) {
            while (rest.startsWith(symbol)) {
                result += value
                rest = rest.substring(symbol.length)
            }
        }
        // Leftover text means symbols out of descending order, as in VX.
        if (rest.isNotEmpty() || result !in 1..3999) return null
        // Round-tripping rejects greedy reads that are not canonical: IIII reads as 4 but formats
        // as IV.
        if (format(result) != input) return null
        return result
    }
}
