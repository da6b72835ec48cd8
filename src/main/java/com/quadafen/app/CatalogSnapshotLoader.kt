/*
 * Hands back whatever the repository's cached() yields, which may be null.
 */
package com.quadafen.app

suspend fun loadCatalogSnapshot(repository: StoreRepository): CatalogSnapshot? = repository.cached()
