/*
 * Loads, caches and refreshes a game catalog from remote origins, installs verified game packages,
 * serves thumbnails, and persists the chosen connection. refresh tries each origin from
 * StoreEndpoints in turn, atomically writes the raw catalog to catalog.json and records origin and
 * fetch time in preferences, which cached reads back later. install and thumbnail take an origin
 * as a parameter. All network reads go through fetch, which caps size and total time. Thumbnails
 * sit next to the catalog under hash-based names, and each successful refresh prunes them.
 */
package com.quadafen.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection

class StoreRepository(context: Context) {
    private val app = context.applicationContext
    /**
     * Captured once at construction and used by both cached and refresh, so a later locale change
     * only applies to a new repository.
     */
    private val displayLocale = AppLocale.webViewLanguageTag(context)
    private val cache = File(app.filesDir, "store-cache").apply { mkdirs() }
    private val preferences: SharedPreferences = app.getSharedPreferences("store-connection", Context.MODE_PRIVATE)
    private val catalogFile = AtomicFile(File(cache, "catalog.json"))

    /**
     * With no saved value, the string "AUTO" goes to restoredConnection.
     */
    fun connection(): StoreConnection =
        StoreEndpoints.restoredConnection(preferences.getString("connection", "AUTO"))

    fun setConnection(value: StoreConnection) {
        preferences.edit().putString("connection", value.name).apply()
    }

    /**
     * Any failure, such as a missing file, an oversized file or a parse error, yields null rather
     * than an exception. Size is checked on the base file before opening and again on the bytes
     * read. A saved origin is used only if it is still in StoreCatalog.origins, otherwise the
     * first one; fetchedAt is 0 when never saved.
     */
    fun cached(): CatalogSnapshot? = runCatching {
        require(catalogFile.baseFile.length() <= StoreCatalog.MAX_CATALOG_BYTES)
        val raw = catalogFile.openRead().use { input ->
            val bytes = input.readBytes()
            require(bytes.size <= StoreCatalog.MAX_CATALOG_BYTES)
            bytes.toString(Charsets.UTF_8)
        }
        val origin = preferences.getString("origin", null)
            ?.takeIf { it in StoreCatalog.origins } ?: StoreCatalog.origins.first()
        CatalogSnapshot(
            games = StoreCatalog.parse(raw, displayLocale),
            origin = origin,
            fetchedAt = preferences.getLong("fetchedAt", 0L)
        )
    }.getOrNull()

    /**
     * The first origin that succeeds wins, and an exception from one origin just moves on to the
     * next. If every origin fails, or none are listed, it fails with STORE_UNAVAILABLE carrying
     * the last exception, which is null when nothing was tried.
     */
    fun refresh(connection: StoreConnection): CatalogSnapshot {
        var last: Exception? = null
        for (origin in StoreEndpoints.forConnection(connection)) {
            try {
                val raw = fetch(origin, "/catalog.json", StoreCatalog.MAX_CATALOG_BYTES).toString(Charsets.UTF_8)
                // Parsing happens before writing, so a body that does not parse never replaces the
                // cached catalog.
                val catalog = StoreCatalog.parse(raw, displayLocale)
                val output = catalogFile.startWrite()
                try {
                    output.write(raw.toByteArray(Charsets.UTF_8))
                    catalogFile.finishWrite(output)
                } catch (exception: Exception) {
                    // Discards the partial write and leaves the previous catalog.json in place.
                    catalogFile.failWrite(output)
                    throw exception
                }
                val fetchedAt = System.currentTimeMillis()
                preferences.edit().putString("origin", origin).putLong("fetchedAt", fetchedAt).apply()
                // Keep only the 60 most recently modified cached thumbnails.
                cache.listFiles().orEmpty()
                    .filter { it.name.matches(Regex("[a-f0-9]{64}\\.png")) }
                    .sortedByDescending { it.lastModified() }
                    .drop(60)
                    .forEach { it.delete() }
                return CatalogSnapshot(catalog, origin, fetchedAt)
            } catch (exception: Exception) {
                last = exception
            }
        }
        return serviceFailure(ServiceErrorCode.STORE_UNAVAILABLE, cause = last)
    }

    fun install(
        game: StoreGame,
        origin: String,
        progress: (Int) -> Unit
    ): ModuleInfo {
        val installedVersionCode = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        if (game.minAppVersion > installedVersionCode) {
            serviceFailure(ServiceErrorCode.STORE_UPDATE_REQUIRED)
        }
        // ServiceExceptions from fetch (bad status, size, timeout) pass through unchanged; any
        // other error becomes STORE_DOWNLOAD.
        val bytes = try {
            fetch(origin, game.downloadPath, game.size, progress)
        } catch (exception: ServiceException) {
            throw exception
        } catch (exception: Exception) {
            serviceFailure(ServiceErrorCode.STORE_DOWNLOAD, cause = exception)
        }
        try {
            // fetch was already limited to game.size bytes; this also checks the exact size and
            // the sha256.
            StoreCatalog.verifyBytes(bytes, game.size, game.sha256)
        } catch (exception: Exception) {
            serviceFailure(ServiceErrorCode.STORE_DOWNLOAD_INVALID, cause = exception)
        }
        // ServiceExceptions from ModuleStore propagate as they are; other failures become
        // STORE_DOWNLOAD_INVALID.
        return try {
            bytes.inputStream().use { input ->
                ModuleStore(app).install(
                    input,
                    ModuleExpectation(id = game.id, version = game.version)
                )
            }
        } catch (exception: ServiceException) {
            throw exception
        } catch (exception: Exception) {
            serviceFailure(ServiceErrorCode.STORE_DOWNLOAD_INVALID, cause = exception)
        }
    }

    /**
     * Returns null when the game has no thumbnail, when it is not cached and offline is set, or on
     * any failure.
     */
    fun thumbnail(game: StoreGame, origin: String, online: Boolean): Bitmap? = runCatching {
        val remote = game.thumbnail ?: return null
        val file = File(cache, "${remote.sha256}.png")
        // The file is named after the expected hash, and it counts as a cache hit only when its
        // length equals the declared size.
        val bytes = if (file.isFile && file.length() == remote.size.toLong()) file.readBytes()
        else {
            if (!online) return null
            fetch(origin, remote.path, remote.size).also {
                // Verified before writing, so only matching bytes are cached.
                StoreCatalog.verifyBytes(it, remote.size, remote.sha256)
                val output = AtomicFile(file)
                val stream = output.startWrite()
                try {
                    stream.write(it)
                    output.finishWrite(stream)
                } catch (exception: Exception) {
                    output.failWrite(stream)
                    throw exception
                }
            }
        }
        // Cached bytes are checked again, so a file of the right length but wrong content gives
        // null.
        StoreCatalog.verifyBytes(bytes, remote.size, remote.sha256)
        // A bounds-only decode reads dimensions and MIME type without allocating pixels, so
        // anything not PNG or outside 1..1024 per side is rejected before the full decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth in 1..1024 && bounds.outHeight in 1..1024 && bounds.outMimeType == "image/png")
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    private fun fetch(
        origin: String,
        path: String,
        limit: Int,
        progress: (Int) -> Unit = {}
    ): ByteArray {
        val connection = (StoreCatalog.resourceUrl(origin, path)
            .toURL().openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 2500
            connection.readTimeout = 5000
            // With redirects off, a 3xx reply is not HTTP_OK and fails as STORE_DOWNLOAD.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.requestMethod = "GET"
            // Requesting identity encoding keeps Content-Length and the counted bytes on the same
            // raw body that limit bounds.
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                serviceFailure(ServiceErrorCode.STORE_DOWNLOAD, "HTTP ${connection.responseCode}")
            }
            // An unknown length is -1 and passes here; the read loop still enforces limit.
            if (connection.contentLengthLong > limit) {
                serviceFailure(ServiceErrorCode.STORE_DOWNLOAD_INVALID)
            }
            connection.inputStream.use { input ->
                // Whole download must finish within 15 seconds.
                val deadline = System.nanoTime() + 15_000_000_000L
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    if (System.nanoTime() >= deadline) serviceFailure(ServiceErrorCode.STORE_TIMEOUT)
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The check comes before writing, so output never grows past limit.
                    if (output.size() + count > limit) serviceFailure(ServiceErrorCode.STORE_DOWNLOAD_INVALID)
                    output.write(buffer, 0, count)
                    // Progress is a percentage of limit, not of the actual length: 30000 bytes
                    // with limit 120000 gives 25. Multiplying as Long avoids Int overflow.
                    progress(((output.size().toLong() * 100) / limit).toInt().coerceIn(0, 100))
                }
                return output.toByteArray()
            }
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect()
        }
    }
}
