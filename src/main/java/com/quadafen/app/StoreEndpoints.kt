package com.quadafen.app

object StoreEndpoints {
    const val PUBLIC = "https://games.example"
    const val LAN = "http://192.168.0.9:4175"
    const val TAILSCALE = "http://100.78.162.77:4175"
    /**
     * PUBLIC must stay first, because StoreCatalog validates paths against origins.first().
     */
    val all = listOf(PUBLIC, LAN, TAILSCALE)

    fun forConnection(connection: StoreConnection) = when (connection) {
        StoreConnection.AUTO -> all
        StoreConnection.PUBLIC -> listOf(PUBLIC)
        StoreConnection.LAN -> listOf(LAN)
        StoreConnection.TAILSCALE -> listOf(TAILSCALE)
    }

    /**
     * A null or unknown saved name falls back to AUTO.
     */
    fun restoredConnection(saved: String?) = StoreConnection.entries
        .firstOrNull { it.name == saved }
        ?: StoreConnection.AUTO
}
