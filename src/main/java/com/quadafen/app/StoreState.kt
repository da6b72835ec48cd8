/*
 * Pairs each store entry state with its user-facing label text.
 */
package com.quadafen.app

enum class StoreState(val label: String) {
    NEW("Nije instalirano"),
    UPDATE("Dostupno ažuriranje"),
    CURRENT("Ažurno"),
    NEWER("Novija lokalna verzija"),
    INCOMPATIBLE("Potrebna novija aplikacija")
}
