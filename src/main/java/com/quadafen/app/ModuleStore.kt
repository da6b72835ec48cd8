/*
 * Installs signed module archives into app-private storage and lists the shell modules available
 * to the app. An install copies the stream to a size-capped temp file and opens it as a verifying
 * JarFile. Every non-META-INF entry must carry a certificate whose SHA-256 is in the trusted set,
 * and the extracted files must match what the manifest declares. They are then written to a
 * staging directory and renamed into root/<id>. Listing merges the bundled asset manifest with the
 * manifests of installed directories, keyed by id. Errors are reported through serviceFailure, and
 * unexpected exceptions are mapped to MODULE_INVALID or MODULE_SIGNATURE.
 */
package com.quadafen.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.jar.JarFile
import org.json.JSONObject

class ModuleStore(private val context: Context) {
    /**
     * Holds one directory per installed module id, plus transient .install- and .previous-
     * directories while an install runs.
     */
    private val root = File(context.filesDir, "modules")
    /**
     * Computed once at construction, so titles and descriptions stay in this locale even if the
     * app language changes later.
     */
    private val displayLocale = AppLocale.webViewLanguageTag(context)

    // Installed shells replace a bundled shell with the same id.
    fun shells(): List<ModuleInfo> = buildMap<String, ModuleInfo> {
        // The bundled manifest goes into the map first, so a later put with the same id overwrites
        // it. If the asset is missing or invalid, only installed shells are listed.
        readAssetManifest("modules/shell.memory/manifest.json")?.let { put(it.id, it) }
        // Directories with an unreadable or invalid manifest are dropped by mapNotNull. The final
        // list is ordered by lowercase title regardless of listFiles order.
        if (root.isDirectory) root.listFiles()
            .orEmpty()
            .filter { it.isDirectory }
            .mapNotNull { readInstalledManifest(it) }
            .filter { it.kind == "shell" }
            .forEach { put(it.id, it) }
    }.values.sortedBy { it.title.lowercase() }

    /**
     * Installs without an expectation, so no store package check is made against id, version or
     * kind.
     */
    fun install(input: InputStream): ModuleInfo = install(input, expected = null)

    /**
     * Serializes installs on this instance, so two calls never interleave the rename steps for the
     * same target.
     */
    @Synchronized
    internal fun install(input: InputStream, expected: ModuleExpectation?): ModuleInfo {
        root.mkdirs()
        val temp = File(context.cacheDir, "module-${UUID.randomUUID()}.katimodule")
        return try {
            // Fails with MODULE_TOO_LARGE as soon as more than MAX_ARCHIVE_BYTES have been read.
            copyBoundedTo(input, temp, MAX_ARCHIVE_BYTES)
            val files = verifyAndRead(temp)
            val manifestBytes = files["manifest.json"]
                ?: serviceFailure(ServiceErrorCode.MODULE_INVALID)
            val manifestJson = JSONObject(manifestBytes.toString(Charsets.UTF_8))
            val info = validateManifest(manifestJson, installed = true)
            // The currently shown version is looked up only among shells(), so an id not listed
            // there is passed as null.
            expected?.let {
                requireExpectedStorePackage(
                    info.id,
                    info.version,
                    info.kind,
                    it,
                    shells().firstOrNull { item ->
                        item.id == info.id
                    }?.version
                )
            }

            // optString returns an empty string for an absent key, so only entry or items names
            // that are actually declared join the allowed set.
            val allowed = linkedSetOf("manifest.json")
            manifestJson.optString("entry").takeIf(String::isNotBlank)?.let(allowed::add)
            manifestJson.optString("items").takeIf(String::isNotBlank)?.let(allowed::add)
            files.keys.forEach { name ->
                require(
                    name in allowed || name.startsWith("assets/") ||
                        name.startsWith("i18n/")
                ) {
                    "Modul sadrži nedozvoljen fajl: $name"
                }
            }
            // Every declared file must be present. For example, a manifest naming items.json fails
            // here if the archive has no such entry.
            allowed.forEach { require(it in files) { "Nedostaje $it." } }

            // Staging sits inside root, so the final renameTo moves a directory within the same
            // parent.
            val staging = File(root, ".install-${UUID.randomUUID()}")
            if (!staging.mkdirs()) {
                serviceFailure(ServiceErrorCode.MODULE_STORAGE)
            }
            try {
                files.forEach { (name, bytes) ->
                    val destination = File(staging, name)
                    // The trailing separator stops a sibling path that merely shares the staging
                    // prefix from passing the check.
                    require(
                        destination.canonicalPath.startsWith(
                            "${staging.canonicalPath}${File.separator}"
                        )
                    )
                    destination.parentFile?.mkdirs()
                    destination.writeBytes(bytes)
                }
                val target = File(root, info.id)
                val previous = File(root, ".previous-${UUID.randomUUID()}")
                // An existing install is moved aside first, so the staging directory can take the
                // target name.
                if (target.exists() && !target.renameTo(previous)) {
                    serviceFailure(ServiceErrorCode.MODULE_STORAGE)
                }
                try {
                    if (!staging.renameTo(target)) {
                        serviceFailure(ServiceErrorCode.MODULE_STORAGE)
                    }
                    previous.deleteRecursively()
                } catch (exception: Exception) {
                    // Restores the old install only when the new one never reached the target
                    // name.
                    if (!target.exists() && previous.exists()) previous.renameTo(target)
                    throw exception
                }
            } finally {
                // Staging still exists only when a step failed before the rename, and is removed
                // then.
                if (staging.exists()) staging.deleteRecursively()
            }
            info
        } catch (exception: ServiceException) {
            // Rethrown as is, so specific codes such as MODULE_TOO_LARGE or MODULE_STORAGE are not
            // collapsed into MODULE_INVALID.
            throw exception
        } catch (exception: SecurityException) {
            // JarFile throws this when a signed entry's bytes no longer match its signature.
            serviceFailure(ServiceErrorCode.MODULE_SIGNATURE, cause = exception)
        } catch (exception: Exception) {
            // Failed require checks and JSON parsing errors end up here.
            serviceFailure(ServiceErrorCode.MODULE_INVALID, cause = exception)
        } finally {
            // Runs on every path, success or failure.
            temp.delete()
        }
    }

    /**
     * Reads every entry fully into memory, keyed by name in archive order.
     */
    private fun verifyAndRead(archive: File): Map<String, ByteArray> {
        val trustedDigests = trustedModuleCertificateHashes()
        // With no trusted digests, every archive is rejected before it is opened.
        if (trustedDigests.isEmpty()) {
            serviceFailure(ServiceErrorCode.MODULE_SIGNATURE)
        }
        val result = linkedMapOf<String, ByteArray>()
        var entries = 0
        var uncompressed = 0
        JarFile(archive, true).use { jar ->
            jar.entries().asSequence().forEach { entry ->
                if (entry.isDirectory) return@forEach
                // The path rule applies to all entries, META-INF ones included, before any bytes
                // are read.
                requireSafeModulePath(entry.name)
                entries++
                if (entries > MAX_ENTRIES) serviceFailure(ServiceErrorCode.MODULE_TOO_LARGE)
                val bytes = jar.getInputStream(entry).use {
                    readBounded(it, MAX_ENTRY_BYTES)
                }
                // Sizes are summed across all files. Four entries of exactly 4 MiB total 16 MiB
                // and pass; a fifth pushes the sum over MAX_UNPACKED_BYTES.
                uncompressed += bytes.size
                if (uncompressed > MAX_UNPACKED_BYTES) {
                    serviceFailure(ServiceErrorCode.MODULE_TOO_LARGE)
                }
                // JarFile verification of v1 signatures reads this bounded
                // stream to the end; only signed payload files are content.
                if (!entry.name.startsWith("META-INF/", ignoreCase = true)) {
                    // An unsigned entry has null certificates, which become an empty list and fail
                    // the check. One trusted signer among several is enough.
                    val signers = entry.certificates.orEmpty()
                    val usesTrustedSigner = signers.any { certificate ->
                        sha256(certificate.encoded) in trustedDigests
                    }
                    if (!usesTrustedSigner) {
                        serviceFailure(ServiceErrorCode.MODULE_SIGNATURE)
                    }
                    require(result.put(entry.name, bytes) == null) {
                        "Modul ima dupli fajl: ${entry.name}"
                    }
                }
            }
        }
        // An archive holding only META-INF files yields an empty map and is rejected.
        require(result.isNotEmpty()) { "Paket je prazan." }
        return result
    }

    /**
     * Any failure, whether a missing asset, bad JSON or failed validation, becomes null.
     */
    private fun readAssetManifest(path: String): ModuleInfo? = runCatching {
        context.assets.open(path).use { validateManifest(JSONObject(it.reader().readText()), false) }
    }.getOrNull()

    private fun readInstalledManifest(directory: File): ModuleInfo? = runCatching {
        validateManifest(JSONObject(File(directory, "manifest.json").readText()), true)
    }.getOrNull()

    private fun validateManifest(json: JSONObject, installed: Boolean): ModuleInfo {
        require(json.getInt("schema") == 1) { "Nepodržana šema modula." }
        val id = json.getString("id")
        // The id needs at least one dot-separated segment after the first. "ab.cd-1" passes; "abc"
        // and uppercase ids fail.
        require(id.length <= 120 && ID.matches(id)) { "Neispravan ID modula." }
        val version = json.getString("version")
        // Only plain three-number versions are accepted: "1.2.3" passes, "1.2" and "1.2.3-beta"
        // fail.
        require(version.length <= 30 && SEMVER.matches(version)) { "Neispravna verzija modula." }
        val kind = json.getString("kind")
        require(kind == "shell" || kind == "content") { "Nepoznata vrsta modula." }
        val runtime = json.getString("runtime")
        require(runtime == "js-sandbox" || runtime == "declarative") { "Nepodržan runtime." }
        // The entry path is required only for js-sandbox and items only for declarative, matching
        // the files install() allows.
        if (runtime == "js-sandbox") {
            requireSafeModulePath(json.getString("entry"))
        }
        if (runtime == "declarative") {
            requireSafeModulePath(json.getString("items"))
        }
        if (kind == "shell") {
            // A shell must declare a non-empty consumes array.
            require((json.optJSONArray("consumes")?.length() ?: 0) > 0)
        }
        val sourceTitle = json.getJSONObject("title")
            .getString("sr")
            .trim()
        // The length limit is checked on the "sr" source title, while the displayed title comes
        // from the localized copy and is cut to 80 characters.
        require(sourceTitle.isNotBlank() && sourceTitle.length <= 80)
        val localized = ModuleLocalization.localizedCopy(json, displayLocale)
        val title = localized.getString("title").trim().take(80)
        val description = localized.optString("description").take(240)
        // take(8) counts UTF-16 units, not visible characters.
        val icon = json.optJSONObject("store")?.optString("icon", "🎮")?.take(8) ?: "🎮"
        val basePath = if (installed) "/installed-modules/" else "/modules/"
        return ModuleInfo(
            id = id,
            version = version,
            title = title,
            description = description,
            icon = icon,
            kind = kind,
            basePath = "$basePath$id",
            installed = installed
        )
    }

    private fun appCertificateHashes(): Set<String> {
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, flags)
        val certificates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.apkContentsSigners?.toList().orEmpty()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures?.toList().orEmpty()
        }
        // Hashes the raw certificate bytes the same way verifyAndRead hashes certificate.encoded,
        // so the two sets compare directly.
        return certificates.map { sha256(it.toByteArray()) }.toSet()
    }

    /**
     * The app's own signers are always trusted; the constant below is added only for debuggable
     * builds.
     */
    private fun trustedModuleCertificateHashes(): Set<String> = buildSet {
        addAll(appCertificateHashes())
        val debuggable = context.applicationInfo.flags and
            ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (debuggable) {
            // Debuggable builds also accept modules signed with this certificate.
            add(PRODUCTION_MODULE_SIGNER_SHA256)
        }
    }

    /**
     * Input of exactly limit bytes is accepted; the chunk that crosses the limit fails before it
     * is written.
     */
    private fun copyBoundedTo(input: InputStream, out: File, limit: Int) {
        var total = 0
        out.outputStream().use { output ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > limit) serviceFailure(ServiceErrorCode.MODULE_TOO_LARGE)
                output.write(buffer, 0, read)
            }
        }
    }

    private fun readBounded(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Checked before writing, so the buffer never grows past the limit.
            if (out.size() + read > limit) {
                serviceFailure(ServiceErrorCode.MODULE_TOO_LARGE)
            }
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    internal companion object {
        const val MAX_ARCHIVE_BYTES = 8 * 1024 * 1024
        const val MAX_UNPACKED_BYTES = 16 * 1024 * 1024
        const val MAX_ENTRIES = 128
        const val MAX_ENTRY_BYTES = 4 * 1024 * 1024

        /**
         * Lowercase hex, the same form that sha256 produces.
         */
        const val PRODUCTION_MODULE_SIGNER_SHA256 =
            "39a37ec8d3b9882542a353008f87a42e9a269a4f8d807c506a341736db0654bd"

        val ID = Regex("[a-z0-9]+(\\.[a-z0-9-]+)+")
        val SEMVER = Regex("\\d+\\.\\d+\\.\\d+")

        /**
         * Returns 64 lowercase hex characters, two per digest byte.
         */
        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }
}
