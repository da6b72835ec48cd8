package com.quadafen.app

/** Modes du jeu sur les chiffres romains. */
enum class RomanMode {
    READ,
    WRITE,
    MIXED,
}
