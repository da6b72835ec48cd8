/*
 * Turns a store catalog JSON text into StoreGame entries and checks downloaded packages against
 * those entries. parse reads each module that has a downloadUrl. A failed require on any field
 * rejects the whole catalog. Title, description and changes are resolved through one shared locale
 * order, and each field served in another locale is recorded in that game's fallbacks list.
 * Package and thumbnail paths must equal names built from the id and version and must pass
 * resourceUrl. After a download, verifyBytes compares the bytes with the catalog size and hash,
 * and requireExpectedStorePackage and storeState compare versions through ModuleVersion.
 */
package com.quadafen.app

import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

object StoreCatalog {
    val origins = StoreEndpoints.all
    /**
     * Catalog text is limited to 524288 UTF-8 bytes in parse, and a package size field may be at
     * most 8388608.
     */
    const val MAX_CATALOG_BYTES = 512 * 1024
    const val MAX_PACKAGE_BYTES = 8 * 1024 * 1024

    /**
     * Only these keys are accepted as genre ids, and linkedMapOf keeps them in the listed order.
     */
    val genreLabels = linkedMapOf(
        "action" to "Akcija", "platform" to "Platforme", "aim" to "Nišanjenje",
        "maze" to "Lavirinti", "puzzle" to "Slagalice", "delivery" to "Dostavljanje",
        "memory" to "Memorija", "race" to "Vožnja",
    )
    val contentLabels = linkedMapOf(
        "content.math.arithmetic" to "Matematika", "content.geo.capitals.eu" to "Geografija",
    )

    /**
     * An id needs a lowercase alphanumeric head and at least one dotted segment, so "shell.memory"
     * passes and "shell" fails.
     */
    private val idPattern = Regex("[a-z0-9]+(\\.[a-z0-9-]+)+")
    /**
     * A hash must be 64 lowercase hex characters, the same form that digest produces.
     */
    private val hashPattern = Regex("[a-f0-9]{64}")
    /**
     * These are the only keys allowed in a *Translations object, which must hold between 1 and 11
     * entries.
     */
    private val translationLocales = setOf("sr-Latn", "sr", "de", "en", "es", "it", "fr", "zh-Hans", "zh-CN", "ru", "pl")
    /**
     * Only listed origins and three exact path shapes are accepted, such as
     * "/downloads/shell.memory-1.0.0.katimodule". The ".." check rejects names like "a..b" that
     * the regex would allow. The path begins with "/", so plain concatenation gives a well-formed
     * URI.
     */
    fun resourceUrl(origin: String, path: String): URI {
        require(origin in origins) { "Store adresa nije dozvoljena." }
        require(path.matches(Regex("/(catalog\\.json|downloads/[a-z0-9.-]+\\.katimodule|thumbnails/[a-z0-9.-]+\\.png)")) && !path.contains("..")) { "Neispravna putanja iz kataloga." }
        return URI("$origin$path")
    }

    /**
     * Any failing require throws IllegalArgumentException, so a single bad item rejects every
     * game. Items without downloadUrl are dropped, but at least one game must remain.
     */
    fun parse(raw: String, localeTag: String = "sr-Latn"): List<StoreGame> {
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_CATALOG_BYTES) { "Katalog je prevelik." }
        val catalog = JSONObject(raw)
        require(catalog.integer("storeSchema", 1, 1) == 1) { "Ova verzija kataloga nije podržana." }
        val modules = catalog.getJSONArray("modules")
        require(modules.length() in 1..150) { "Katalog ima previše stavki." }
        // HashSet.add returns false for an id already seen, so a duplicate fails the id check.
        val ids = HashSet<String>()
        val requestedLocale = AppLocale.canonicalLanguageTag(localeTag)
        return (0 until modules.length()).mapNotNull { index ->
            val item = modules.getJSONObject(index)
            if (!item.has("downloadUrl")) null else {
                require(item.getString("kind") == "shell")
                val id = item.getString("id")
                require(id.length <= 120 && id.matches(idPattern) && id.startsWith("shell.") && ids.add(id)) { "Neispravan ili dupliran ID igre." }
                // ModuleVersion.parse only validates the version here, and the original string is
                // what gets stored.
                val version = item.getString("version").also { ModuleVersion.parse(it) }
                // Title, description and changes all share this list, which collects the keys that
                // were not served in the requested locale.
                val fallbacks = mutableListOf<String>()
                val title = item.localizedText("title", 80, requestedLocale, fallbacks)
                val description = item.localizedText("description", 600, requestedLocale, fallbacks)
                val path = item.getString("downloadUrl")
                require(path == "/downloads/$id-$version.katimodule") { "Paket ne odgovara igri iz kataloga." }
                // The URI is built only for its validation, and the result is thrown away.
                resourceUrl(origins.first(), path)
                val sha = item.getString("sha256").also { require(it.matches(hashPattern)) }
                // integer rejects strings and fractional numbers such as 1.5.
                val size = item.integer("size", 1, MAX_PACKAGE_BYTES)
                val metadata = item.getJSONObject("catalogInfo")
                val genres = metadata.strings("genres", 1..4, 1..30).onEach { require(it in genreLabels) }
                val contents = metadata.strings("contents", 1..8, 1..120).onEach { require(it in contentLabels) }
                // Only vetted game/content pairs are accepted.
                require(contents.all { it == "content.math.arithmetic" || (id == "shell.memory" && it == "content.geo.capitals.eu") }) { "Ova kombinacija igre i oblasti nije proverena." }
                val changes = metadata.localizedChanges(requestedLocale, fallbacks)
                val minApp = metadata.integer("minAppVersion", 1, 100_000)
                val thumbnail = metadata.optJSONObject("thumbnail")?.let {
                    val thumbPath = it.getString("path").also { value ->
                        resourceUrl(origins.first(), value)
                        require(value == "/thumbnails/$id-$version.png")
                    }
                    val thumbSha = it.getString("sha256").also { value -> require(value.matches(hashPattern)) }
                    val thumbBytes = it.integer("size", 1, 512 * 1024)
                    StoreImage(thumbPath, thumbSha, thumbBytes)
                }
                // The default icon applies only when the store object is missing, and take(8)
                // keeps at most 8 UTF-16 chars.
                val icon = item.optJSONObject("store")?.optString("icon")?.take(8) ?: "🎮"
                StoreGame(id, version, title, description, icon, path, sha, size, genres, contents, changes, thumbnail, minApp, requestedLocale, fallbacks.toList())
            }
        }.also { require(it.isNotEmpty()) { "Katalog ne sadrži igre." } }
    }

    /**
     * Each byte becomes two lowercase hex characters, giving 64 characters for SHA-256.
     */
    fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Both a size mismatch and a hash mismatch throw the same message.
     */
    fun verifyBytes(bytes: ByteArray, expectedSize: Int, expectedHash: String) {
        if (bytes.size != expectedSize || digest(bytes) != expectedHash) throw IllegalArgumentException("Preuzeti fajl nije ispravan. Ranija igra je sačuvana.")
    }

    /**
     * The value is trimmed, then must have 1 to max characters and no control character below 32
     * other than newline, so a tab fails.
     */
    private fun JSONObject.text(key: String, max: Int) = getString(key).trim().also { require(it.isNotEmpty() && it.length <= max && it.none { c -> c.code < 32 && c != '\n' }) }
    /**
     * For example, "de" gives [de, sr-Latn, sr, en], "zh-Hans" gives [zh-Hans, zh-CN, sr-Latn, sr,
     * en], and distinct reduces "sr-Latn" to [sr-Latn, sr, en].
     */
    private fun localeOrder(locale: String) = buildList { add(locale); if (locale == "sr-Latn") add("sr"); if (locale == "zh-Hans") add("zh-CN"); add("sr-Latn"); add("sr"); add("en") }.distinct()
    private fun JSONObject.translations(key: String): JSONObject? {
        if (!has(key)) return null
        val result = getJSONObject(key)
        require(result.length() in 1..translationLocales.size && result.keys().asSequence().all { it in translationLocales })
        return result
    }
    /**
     * The base text and every translation are validated even when unused. The key is added to
     * fallbacks when a non-sr-Latn request gets the base text, or when the chosen translation's
     * canonical tag differs from the request, such as "de" being served by "en".
     */
    private fun JSONObject.localizedText(key: String, max: Int, locale: String, fallbacks: MutableList<String>): String {
        val fallback = text(key, max)
        val translations = translations("${key}Translations")
        translations?.keys()?.forEach { require(translations.text(it, max).isNotEmpty()) }
        // With no translations, selected stays null, so the !! below is reached only with a
        // non-null object.
        val selected = localeOrder(locale).firstOrNull { translations != null && translations.has(it) }
        if (selected == null) {
            if (locale != "sr-Latn") fallbacks += key
            return fallback
        }
        if (AppLocale.canonicalLanguageTag(selected) != locale) fallbacks += key
        return translations!!.text(selected, max)
    }
    /**
     * This works the same way as localizedText but for lists of change lines, validating every
     * translated list before choosing one.
     */
    private fun JSONObject.localizedChanges(locale: String, fallbacks: MutableList<String>): List<String> {
        val fallback = strings("changes", 1..8, 1..240)
        val translations = translations("changesTranslations")
        translations?.keys()?.forEach { translations.strings(it, 1..8, 1..240) }
        val selected = localeOrder(locale).firstOrNull { translations != null && translations.has(it) }
        if (selected == null) {
            if (locale != "sr-Latn") fallbacks += "changes"
            return fallback
        }
        if (AppLocale.canonicalLanguageTag(selected) != locale) fallbacks += "changes"
        return translations!!.strings(selected, 1..8, 1..240)
    }
    /**
     * org.json holds integral numbers as Int or Long, and since both bounds are Ints, toInt cannot
     * overflow.
     */
    private fun JSONObject.integer(key: String, min: Int, max: Int): Int {
        val value = get(key)
        require(value is Int || value is Long)
        val number = (value as Number).toLong()
        require(number in min.toLong()..max.toLong())
        return number.toInt()
    }
    /**
     * The count is checked before distinct, so duplicates count toward the limit and the result
     * may be shorter. Only the upper length bound is applied, and non-blank sets the minimum.
     */
    private fun JSONObject.strings(key: String, count: IntRange, length: IntRange): List<String> = getJSONArray(key).let { array ->
        require(array.length() in count)
        (0 until array.length()).map { array.getString(it).also { value -> require(value.isNotBlank() && value.length <= length.last && value.none { c -> c.code < 32 && c != '\n' }) } }.distinct()
    }
}

/**
 * An equal version is accepted, so reinstalling works, but a version below the installed one is
 * rejected.
 */
fun requireExpectedStorePackage(id: String, version: String, kind: String, expected: ModuleExpectation, installedVersion: String?) {
    require(kind == "shell" && id == expected.id && version == expected.version) { "Potpisani paket ne odgovara izabranoj igri/verziji. Ranija igra je sačuvana." }
    if (installedVersion != null) require(ModuleVersion.parse(version) >= ModuleVersion.parse(installedVersion)) { "Store ne može da vrati stariju verziju igre." }
}

/**
 * Incompatibility is checked first, even for an installed game. For example, catalog 1.2.0 with
 * 1.3.0 installed gives NEWER, and equal versions give CURRENT.
 */
fun storeState(game: StoreGame, installed: String?, appVersion: Int) = when {
    game.minAppVersion > appVersion -> StoreState.INCOMPATIBLE
    installed == null -> StoreState.NEW
    ModuleVersion.parse(game.version) > ModuleVersion.parse(installed) -> StoreState.UPDATE
    ModuleVersion.parse(game.version) < ModuleVersion.parse(installed) -> StoreState.NEWER
    else -> StoreState.CURRENT
}
