@file:JvmName("StoreCatalogKt")

package com.quadafen.app

/**
 * Reinstalling the same version is allowed, but installing an older version is refused.
 */
fun requireExpectedStorePackage(id: String, version: String, kind: String, expected: ModuleExpectation, installedVersion: String?) {
    require(kind == "shell" && id == expected.id && version == expected.version) { "Potpisani paket ne odgovara izabranoj igri/verziji. Ranija igra je sačuvana." }
    if (installedVersion != null) require(ModuleVersion.parse(version) >= ModuleVersion.parse(installedVersion)) { "Store ne može da vrati stariju verziju igre." }
}

/**
 * The order matters: INCOMPATIBLE wins even when the game is already installed.
 */
fun storeState(game: StoreGame, installed: String?, appVersion: Int) = when {
    game.minAppVersion > appVersion -> StoreState.INCOMPATIBLE
    installed == null -> StoreState.NEW
    ModuleVersion.parse(game.version) > ModuleVersion.parse(installed) -> StoreState.UPDATE
    ModuleVersion.parse(game.version) < ModuleVersion.parse(installed) -> StoreState.NEWER
    else -> StoreState.CURRENT
}
