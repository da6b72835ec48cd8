/*
 * AUTO maps to all store origins, and every other value maps to exactly one.
 */
package com.quadafen.app

enum class StoreConnection { AUTO, PUBLIC, LAN, TAILSCALE }
