/*
 * Plain JUnit tests, without the Android host, of pure rules: module version parsing and ordering,
 * module path checks, the store state chosen from catalog and installed versions, and session
 * parsing from JSON.
 */
package com.quadafen.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the module and store jobs that were mended. */
class RulesTest {
    @Test
    fun moduleVersionsArePlainXyzComparedByNumber() {
        // Parts compare as numbers, so 10 beats 9 where text order would not.
        assertTrue(ModuleVersion.parse("1.10.0") > ModuleVersion.parse("1.9.2"))
        listOf("1.2", "1.2.3-beta", "").forEach { version ->
            assertThrows(IllegalArgumentException::class.java) { ModuleVersion.parse(version) }
        }
    }

    @Test
    fun modulePathsStayInsideTheModule() {
        requireSafeModulePath("assets/images/card.png")
        // A parent step, a leading dot segment, an empty segment and an absolute path are each
        // refused.
        listOf("assets/../../shared_prefs/x.xml", "./manifest.json", "assets//x", "/etc/passwd").forEach { path ->
            assertThrows(IllegalArgumentException::class.java) { requireSafeModulePath(path) }
        }
    }

    @Test
    fun storeStateOrder() {
        val game = StoreGame("shell.memory", "1.1.0", "Memorija", "", "", "/downloads/shell.memory-1.1.0.katimodule",
            "0".repeat(64), 1, listOf("memory"), listOf("content.math.arithmetic"), listOf("x"), null, 1)
        // No installed version gives NEW, an older one UPDATE, the same CURRENT, a newer NEWER;
        // minAppVersion 2 with the same third argument gives INCOMPATIBLE.
        assertEquals(StoreState.NEW, storeState(game, null, 1))
        assertEquals(StoreState.UPDATE, storeState(game, "1.0.0", 1))
        assertEquals(StoreState.CURRENT, storeState(game, "1.1.0", 1))
        assertEquals(StoreState.NEWER, storeState(game, "1.2.0", 1))
        assertEquals(StoreState.INCOMPATIBLE, storeState(game.copy(minAppVersion = 2), "1.0.0", 1))
    }

    @Test
    fun sessionsAreReadByTheirIds() {
        val session = parseSession(File("src/test/resources/session.json").readText())!!
        assertEquals("shell.memory" to "content.math.arithmetic", session.shell to session.content)
        assertEquals(3 to 4, session.score to session.total)
        // With shell and content as objects rather than ids, parsing returns null.
        assertNull(parseSession("""{"results":[],"shell":{},"content":{}}"""))
    }
}
