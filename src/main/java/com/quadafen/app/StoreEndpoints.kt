/*
 * Store origins are read from system properties once, when the object initializes. A
 * StoreConnection choice maps to the origins to use, and all doubles as the allow-list that
 * StoreCatalog.resourceUrl checks.
 */
package com.quadafen.app

object StoreEndpoints {
    // A system property points an origin elsewhere, such as at the local store stand-in (stubs/).
    val PUBLIC: String = System.getProperty("quadafen.store.public", "https://games.example")
    val LAN: String = System.getProperty("quadafen.store.lan", "http://192.168.0.9:4175")
    val TAILSCALE: String = System.getProperty("quadafen.store.tailscale", "http://100.78.162.77:4175")
    val all = listOf(PUBLIC, LAN, TAILSCALE)

    fun forConnection(connection: StoreConnection) = when (connection) {
        StoreConnection.AUTO -> all
        StoreConnection.PUBLIC -> listOf(PUBLIC)
        StoreConnection.LAN -> listOf(LAN)
        StoreConnection.TAILSCALE -> listOf(TAILSCALE)
    }

    /**
     * A null or unmatched name falls back to AUTO, and matching is by exact enum name.
     */
    fun restoredConnection(saved: String?) = StoreConnection.entries
        .firstOrNull { it.name == saved }
        ?: StoreConnection.AUTO
}
