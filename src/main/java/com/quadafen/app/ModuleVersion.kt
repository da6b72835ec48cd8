/*
 * Turns a three-part dotted version string into numbers, and orders versions by major, then minor,
 * then patch.
 */
package com.quadafen.app

internal data class ModuleVersion(
    val major: Long,
    val minor: Long,
    val patch: Long
) : Comparable<ModuleVersion> {
    /**
     * Compares numerically, so 1.10.0 sorts above 1.9.0.
     */
    override fun compareTo(other: ModuleVersion): Int =
        compareValuesBy(this, other, ModuleVersion::major, ModuleVersion::minor, ModuleVersion::patch)

    companion object {
        fun parse(raw: String): ModuleVersion {
            // Only digit runs joined by two dots pass, so "1.2" or "v1.2.3" throws.
            require(Regex("\\d+\\.\\d+\\.\\d+").matches(raw)) { "Neispravna verzija modula." }
            val parts = raw.split('.').map(String::toLong)
            return ModuleVersion(parts[0], parts[1], parts[2])
        }
    }
}
