/*
 * Checks the games screen's module list and importing module packages through the document picker,
 * with the test certificate trusted before each test. The output of StoreStandIn.pack is imported
 * and shown with its version. A plain zip of the same folder, and a repacked module whose game.js
 * was changed, are both refused, and the modules folder still holds only the first import. Finally
 * the bundled shell is opened, and a second test without a player finds the shell's entry
 * disabled.
 */
package com.quadafen.app

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quadafen.stubs.StoreStandIn
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = compose.activity

    /**
     * Sets StoreStandIn's certificate as the app's signing certificate before each test, so
     * imports are checked against it.
     */
    @Before
    fun trustTheTestKey() = trustTestModuleKey(compose.activity)

    /**
     * Answers the import's document request with the file, then polls up to 10 seconds for a node
     * containing the expected text; the test fails on timeout.
     */
    private fun import(file: File, expected: String) {
        compose.onNodeWithText("Mag-import").performClick()
        compose.pickDocument(file)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(expected, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Lists entries in the modules folder, dropping dot-prefixed names; a missing folder yields an
     * empty list.
     */
    private fun installed() = File(context.filesDir, "modules").list().orEmpty().filter { !it.startsWith(".") }

    @Test
    fun bundledAndImportedShellsAndPlayingOne() {
        compose.createPlayer("Ana")
        compose.openGames()
        compose.onNodeWithText("Memorija").assertExists()
        compose.onNodeWithText("Ugrađena").assertExists()

        val folder = shellFolder(context.cacheDir, "shell.sprint", "2.0.0", "Sprint")
        val signed = File(context.cacheDir, "sprint.katimodule").apply { writeBytes(StoreStandIn.pack(folder)) }
        import(signed, "Igra Sprint je spremna.")
        compose.onNodeWithText("Sprint").assertExists()
        compose.onNodeWithText("Preuzeta").assertExists()
        compose.onNodeWithText("Verzija 2.0.0").assertExists()

        // Unsigned, and signed but changed afterwards: refused, nothing installed.
        val unsigned = File(context.cacheDir, "unsigned.katimodule")
        // Zips the same files directly, without going through StoreStandIn.pack.
        ZipOutputStream(unsigned.outputStream()).use { zip ->
            folder.toFile().listFiles()!!.forEach { zip.putNextEntry(ZipEntry(it.name)); zip.write(it.readBytes()) }
        }
        val tampered = File(context.cacheDir, "tampered.katimodule")
        // Copies every entry of a packed module byte for byte except game.js, whose bytes are
        // replaced, so only the content differs.
        ZipOutputStream(tampered.outputStream()).use { out ->
            ZipInputStream(StoreStandIn.pack(shellFolder(context.cacheDir, "shell.other", "1.0.0", "Other")).inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.forEach { entry ->
                    val bytes = zip.readBytes()
                    out.putNextEntry(ZipEntry(entry.name))
                    out.write(if (entry.name == "game.js") "window.stolen = 1;\n".toByteArray() else bytes)
                }
            }
        }
        // After each refusal the installed list must still be only the earlier import, so a
        // refused file leaves no folder behind.
        listOf(unsigned, tampered).forEach { file ->
            import(file, "Potpis igre nije ispravan.")
            assertEquals(listOf("shell.sprint"), installed())
        }

        // Reaching the screen with "Jezik vežbe" shows that the bundled shell opens for the
        // player.
        compose.onNodeWithText("Memorija").performClick()
        compose.onNodeWithText("Igraj").performClick()
        compose.onNodeWithText("Jezik vežbe").assertExists()
    }

    @Test
    fun aGuestSeesTheShellsButOpensNone() {
        // No player is created here; the shell is still listed, but its clickable entry is
        // disabled.
        compose.onNodeWithText("Igre i prodavnica").performScrollTo().performClick()
        compose.onNodeWithText("Izaberi igrača na početnom ekranu da bi pokrenuo igru.").assertExists()
        compose.onNode(hasText("Memorija") and hasClickAction()).assertIsNotEnabled()
    }
}
