/*
 * Runs the games screen against a local StoreStandIn serving two module folders: the bundled
 * memory shell raised to a newer version, and a new shell. The test refreshes the catalog and
 * checks the update and new labels, the details sheet, and the update and search filters. It then
 * downloads the new shell, updates the other shell with the update-all action, and finally stops
 * the server to check that the saved catalog is kept alongside an unavailable message. The server
 * starts before each test and stops after it.
 */
package com.quadafen.app

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.quadafen.stubs.StoreStandIn
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoreTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = compose.activity
    private lateinit var store: StoreStandIn

    /** The bundled memory shell in a newer version, and another shell. */
    @Before
    fun startTheStore() {
        // Trusts the test certificate before any download so that served modules can pass the
        // app's check.
        trustTestModuleKey(context)
        val memory = File(context.cacheDir, "store/shell.memory").apply { mkdirs() }
        File("src/main/assets/modules/shell.memory").listFiles()!!.forEach { it.copyTo(File(memory, it.name)) }
        // Rewriting the manifest's quoted version from 1.0.0 to 1.1.0 makes the store copy newer
        // than the installed bundled one.
        File(memory, "manifest.json").apply { writeText(readText().replace("\"1.0.0\"", "\"1.1.0\"")) }
        val sprint = shellFolder(File(context.cacheDir, "store"), "shell.sprint", "1.0.0", "Sprint")
        // The server is given a fixed port and both folders.
        store = StoreStandIn.start(48175, listOf(memory.toPath(), sprint))
    }

    @After
    fun stopTheStore() = store.stop()

    /**
     * Polls up to 10 seconds; the matcher defaults to a substring match on the text, and a
     * content-description matcher can be passed instead, leaving the text unused.
     */
    private fun waitFor(text: String, matcher: SemanticsMatcher = hasText(text, substring = true)) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens a dropdown by clicking its shown value, then picks the option.
     */
    private fun choose(current: String, option: String) {
        compose.onNodeWithText(current).performClick()
        compose.onNodeWithText(option).performClick()
    }

    @Test
    fun catalogFiltersDownloadUpdateAndOffline() {
        compose.createPlayer("Ana")
        compose.openGames()
        // Before the first refresh no catalog is loaded, so the unavailable message shows.
        compose.onNodeWithText("Katalog nije dostupan.").assertExists()
        compose.onNodeWithText("Osveži").performClick()
        waitFor("Katalog je ažuran.")
        // Installed 1.0.0 against the catalog's 1.1.0 shows as an update, while the other shell is
        // new at 1.0.0.
        compose.onNodeWithText("v1.0.0 → 1.1.0").assertExists()
        compose.onNodeWithText("v1.0.0 · Novo").assertExists()
        // The game image appears after the catalog, so the test waits for its description.
        waitFor("", hasContentDescription("Slika igre Sprint"))
        compose.onNodeWithText("Sprint").performClick()
        compose.onNodeWithText("Šta je novo").assertExists()
        compose.onNodeWithText("• Verzija 1.0.0").assertExists()
        compose.onNodeWithText("Zatvori").performClick()

        // The updates filter counts 1, because only the memory shell has a newer version.
        choose("Sve igre", "Ažuriranja (1)")
        compose.onNodeWithText("v1.0.0 → 1.1.0").assertExists()
        compose.onNodeWithText("v1.0.0 · Novo").assertDoesNotExist()
        choose("Ažuriranja (1)", "Sve igre")
        compose.onNodeWithText("Filteri i veza").performClick()
        compose.onNodeWithText("Pretraga").performTextInput("sprint")
        compose.onNodeWithText("v1.0.0 · Novo").assertExists()
        compose.onNodeWithText("v1.0.0 → 1.1.0").assertDoesNotExist()
        compose.onNodeWithText("Sakrij filtere").performClick()

        compose.onNodeWithText("Preuzmi").performClick()
        compose.onNodeWithText("Preuzeti Sprint?").assertExists()
        compose.onNodeWithText("Preuzmi i instaliraj").performClick()
        waitFor("Spremno: Sprint")
        compose.onNodeWithText("Preuzeta").assertExists()

        compose.onNodeWithText("Ažuriraj sve (1)").performClick()
        // Update-all opens a dialog whose button text matches the single-download button's text;
        // the dialog ancestor picks the right one.
        compose.onNode(hasText("Preuzmi i instaliraj") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Spremno: Memorija")
        compose.onNodeWithText("Verzija 1.1.0").assertExists()

        // Without the store the saved catalog stays, with the unavailable message.
        store.stop()
        compose.onNodeWithText("Osveži").performClick()
        waitFor("Prodavnica trenutno nije dostupna.")
        compose.onNodeWithText("Sačuvani katalog").assertExists()
        compose.onNodeWithContentDescription("Slika igre Sprint").assertExists()
    }
}
