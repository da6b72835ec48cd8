/*
 * Installs a game from the current snapshot's origin and copies each progress report into
 * downloadProgress.
 */
package com.quadafen.app

import androidx.compose.runtime.MutableState

internal suspend fun installStoreGame(
    repository: StoreRepository,
    game: StoreGame,
    current: CatalogSnapshot,
    downloadProgress: MutableState<Int>,
): ModuleInfo = repository.install(game, current.origin) { downloadProgress.value = it }
