/*
 * Robolectric tests that drive MainActivity through Compose clicks into a memory game round hosted
 * in a WebView, then check what the WebView is given. Each test starts from the same setup, which
 * makes player "Ana" and opens the memory game's play screen; startRound then starts the round and
 * finds the WebView. The first test checks the player URL's query, the files the WebViewClient
 * serves or refuses, and a recorded session posted through the AndroidBridge interface being shown
 * and saved. The second checks that a malformed session or an unreadable history file is reported
 * without writing history, and that leaving a round asks first.
 */
package com.quadafen.app

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quadafen.stubs.StoreStandIn
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class WebModuleTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = compose.activity

    /**
     * Runs before each test, so every test begins on the memory game's play screen with exactly
     * one profile, which the tests read back with single().
     */
    @Before
    fun openTheMemoryShell() {
        compose.createPlayer("Ana")
        compose.openGames()
        compose.onNodeWithText("Memorija").performClick()
        compose.onNodeWithText("Igraj").performClick()
    }

    /**
     * Waiting for idle lets the round's WebView reach the hierarchy; the !! fails the test when no
     * WebView is found under the window's decor view.
     */
    private fun startRound(): WebView {
        compose.onNodeWithText("Počni").performClick()
        compose.waitForIdle()
        return webView(compose.activity.window.decorView)!!
    }

    /**
     * Depth-first search over the children in index order, giving the first WebView found, or null
     * when the tree holds none.
     */
    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Calls the String overload of shouldInterceptRequest, which Android marks deprecated; the !!
     * fails the test when the client returns null, as it does for a URL it leaves to the WebView.
     */
    @Suppress("DEPRECATION")
    private fun request(view: WebView, url: String) =
        shadowOf(view).webViewClient.shouldInterceptRequest(view, url)!!

    @Test
    fun aRoundLoadsThePlayerServesItsFilesAndSavesTheSession() {
        // The English choice leaves uiLocale at sr-Latn in the asserts below and sets only
        // contentLocale to en.
        compose.onNodeWithText("Srpski (latinica)").performClick()
        compose.onNodeWithText("English").performClick()
        val view = startRound()
        // lastLoadedUrl is the last URL the shadowed WebView was asked to load.
        val url = Uri.parse(shadowOf(view).lastLoadedUrl)
        val profile = ProfileStore(context).load().single()
        assertEquals("/player/embed.html", url.path)
        assertEquals("shell.memory", url.getQueryParameter("shell"))
        assertEquals("/modules/shell.memory", url.getQueryParameter("shellBase"))
        assertEquals("content.math.arithmetic", url.getQueryParameter("content"))
        assertEquals(profile.id, url.getQueryParameter("profile"))
        assertEquals("sr-Latn", url.getQueryParameter("uiLocale"))
        assertEquals("en", url.getQueryParameter("contentLocale"))

        trustTestModuleKey(context)
        val sprint = shellFolder(context.cacheDir, "shell.sprint", "1.0.0", "Sprint")
        // The installed module is served under installed-modules/<id>/, and its game.js is
        // compared below with the source folder's file.
        ModuleStore(context).install(StoreStandIn.pack(sprint).inputStream())
        // A response without a status is a 200 to the WebView.
        val page = request(view, "https://modules.example/player/embed.html")
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().startsWith("<!DOCTYPE html>"))
        val script = request(view, "https://modules.example/installed-modules/shell.sprint/game.js")
        assertEquals("text/javascript", script.mimeType)
        assertEquals(sprint.resolve("game.js").toFile().readText(), script.data.reader().readText())
        assertEquals("application/json", request(view, "https://modules.example/modules/shell.memory/manifest.json").mimeType)
        // The geography content that the play dialog offers is bundled too.
        val geography = "https://modules.example/modules/content.geo.capitals.eu/"
        // The manifest's items field names a file relative to the module folder; that file's items
        // array has 6 entries here.
        val items = JSONObject(request(view, geography + "manifest.json").data.reader().readText()).getString("items")
        assertEquals(6, JSONObject(request(view, geography + items).data.reader().readText()).getJSONArray("items").length())
        // A path that climbs out of installed-modules with .. gets a 404 instead of reaching the
        // app's shared_prefs.
        assertEquals(404, request(view, "https://modules.example/installed-modules/shell.sprint/../../shared_prefs/quadafen.xml").statusCode)
        // A host other than modules.example is refused with 403.
        assertEquals(403, request(view, "https://games.example/catalog.json").statusCode)

        // The session, as the player posts it (recorded from a round played in Chromium).
        val session = File("src/test/resources/session.json").readText()
        (shadowOf(view).getJavascriptInterface("AndroidBridge") as ModuleBridge).onSession(session)
        compose.waitForIdle()
        compose.onNodeWithText("Runda je završena!").assertExists()
        compose.onNodeWithText("3 / 4").assertExists()
        compose.onNodeWithText("Igra: shell.memory").assertExists()
        compose.onNodeWithText("Sadržaj: content.math.arithmetic").assertExists()
        // History is kept per profile in module_history_<profile id>.json under filesDir; one
        // posted session gives one entry.
        val saved = JSONArray(File(context.filesDir, "module_history_${profile.id}.json").readText())
        assertEquals(1, saved.length())
    }

    @Test
    fun aMalformedSessionAndLeavingTheRound() {
        val view = startRound()
        val bridge = shadowOf(view).getJavascriptInterface("AndroidBridge") as ModuleBridge
        // A session with only protocol and shell is rejected: the error text shows and no history
        // file is created.
        bridge.onSession("""{"protocol":1,"shell":{"id":"shell.memory"}}""")
        compose.waitForIdle()
        compose.onNodeWithText("Igra je poslala neispravan rezultat.").assertExists()
        val saved = File(context.filesDir, "module_history_${ProfileStore(context).load().single().id}.json")
        assertTrue(!saved.exists())
        // A history file cut short by a partial write is kept, and the session is reported unsaved.
        saved.writeText("[{\"protocol\":1")
        bridge.onSession(File("src/test/resources/session.json").readText())
        compose.waitForIdle()
        compose.onNodeWithText("Rezultat nije sačuvan:", substring = true).assertExists()
        // The unreadable history is left byte for byte as it was, not overwritten by the new
        // session.
        assertEquals("[{\"protocol\":1", saved.readText())

        // Goes back and starts a fresh round, so the back press below lands on a live round.
        compose.onNodeWithText("Nazad").performClick()
        compose.onNodeWithText("Memorija").performClick()
        compose.onNodeWithText("Igraj").performClick()
        startRound()
        // A back press during a round asks for confirmation; choosing Izađi leaves the round for
        // the screen showing "Ugrađena".
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Napustiti rundu?").assertExists()
        compose.onNodeWithText("Izađi").performClick()
        compose.onNodeWithText("Ugrađena").assertExists()
    }
}
