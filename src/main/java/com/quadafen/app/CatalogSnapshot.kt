/*
 * Holds one fetched list of store games with its origin and fetch time.
 */
package com.quadafen.app

data class CatalogSnapshot(val games: List<StoreGame>, val origin: String, val fetchedAt: Long)
