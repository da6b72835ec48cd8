/*
 * Drives the whole app under Robolectric to test backup round trips through the UI, finding nodes
 * by their Serbian on-screen texts. One test builds two players with one played round each,
 * exports a backup, deletes both players and imports the backup again, then checks the stores
 * directly. The other test feeds in a backup with a changed version and expects it to be refused
 * before any confirm step. After the import, the restored data is read back through ProfileStore,
 * HistoryStore and SettingsStore instead of from the screen.
 */
package com.quadafen.app

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the rule on each access, so it follows the new activity after a recreate.
     */
    private val context: Context get() = compose.activity

    /**
     * Follows the user's path: the pencil found by its per-player description, the editor's delete
     * button, and then the confirm button.
     */
    private fun deletePlayer(name: String) {
        compose.onNodeWithContentDescription("Izmeni igrača $name").performClick()
        compose.onNodeWithText("Obriši igrača").performClick()
        // Limited to nodes inside a dialog, so the match is the dialog's confirm button.
        compose.onNode(hasText("Obriši") and hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun exportDeleteAndImportBringsThePlayersBack() {
        // Both players get the same setup, so each ends with one round in history, which the
        // checks at the end rely on.
        listOf("Ana", "Bora").forEach { name ->
            compose.createPlayer(name)
            compose.additionOnly(1)
            compose.onNodeWithText("Počni").performScrollTo().performClick()
            compose.playRound(1)
            compose.onNodeWithText("Podešavanja").performClick()
            compose.switchPlayer()
        }
        compose.onNodeWithText("Rezervna kopija").performScrollTo().performClick()
        // Kept in the activity's cache directory and used again as the import source after the
        // deletes.
        val file = File(context.cacheDir, "backup.json")
        compose.onNodeWithText("Izvezi rezervnu kopiju").performClick()
        compose.pickDocument(file)
        // Export finishes asynchronously; the wait ends when the success text appears and fails
        // after five seconds.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Rezervna kopija je sačuvana.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Nazad").performClick()

        deletePlayer("Ana")
        deletePlayer("Bora")
        // Checked in storage, not only on screen, so the import below really starts from no
        // players.
        assertTrue(ProfileStore(context).load().isEmpty())
        // With no player left the app opens on the profile list again.
        compose.activityRule.scenario.recreate()

        compose.onNodeWithText("Rezervna kopija").performScrollTo().performClick()
        compose.onNodeWithText("Uvezi rezervnu kopiju").performClick()
        compose.pickDocument(file)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Uvesti rezervnu kopiju?")).fetchSemanticsNodes().isNotEmpty() }
        // The confirm summary must carry the exported counts before anything is applied.
        compose.onNode(hasText("2 igrača, 2 rundi, 0 igara iz modula", substring = true)).assertExists()
        compose.onNodeWithText("Potvrdi").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ko vežba?")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Ana").assertExists()
        compose.onNodeWithText("Bora").assertExists()
        // Each restored player must own exactly one history entry holding one result, and must
        // keep its settings count.
        ProfileStore(context).load().forEach { profile ->
            assertEquals(1, HistoryStore(context, profile.id).load().single().results.size)
            assertEquals(1, SettingsStore(context, profile.id).load().count)
        }
    }

    @Test
    fun aBackupOfAnotherVersionOnlyShowsAMessage() {
        compose.createPlayer("Ana")
        compose.switchPlayer()
        val file = File(context.cacheDir, "backup.json")
        // Starts from a real export and changes only its version field, so the refusal can come
        // from the version alone.
        file.writeText(JSONObject(BackupStore(context).export()).put("version", 2).toString())
        compose.onNodeWithText("Rezervna kopija").performScrollTo().performClick()
        compose.onNodeWithText("Uvezi rezervnu kopiju").performClick()
        compose.pickDocument(file)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ova verzija rezervne kopije nije podržana.")).fetchSemanticsNodes().isNotEmpty() }
        // The import must stop before the confirm dialog and leave the single existing player in
        // place.
        compose.onNodeWithText("Uvesti rezervnu kopiju?").assertDoesNotExist()
        assertEquals(1, ProfileStore(context).load().size)
    }
}
