/*
 * Exercises player profiles through the UI and checks what ProfileStore, SettingsStore and the
 * per-player history file hold afterwards. One test creates two players, changes one player's name
 * and avatar, shows that a blank name cannot be saved, deletes the other player and checks that
 * its files go too, then chooses the remaining player. The other test switches the language to
 * English and back, checking the screen text and the choice stored by AppLocale.
 */
package com.quadafen.app

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = compose.activity

    @Test
    fun createEditRefuseBlankDeleteAndChoose() {
        compose.createPlayer("Ana")
        compose.onNodeWithText("Počni").assertExists()
        compose.switchPlayer()
        compose.createPlayer("Bora")
        compose.switchPlayer()

        // Rename Ana and give her another avatar.
        compose.onNodeWithContentDescription("Izmeni igrača Ana").performClick()
        // The name field is found by its current text; once cleared, it is found again by its
        // label.
        compose.onNodeWithText("Ana").performTextClearance()
        compose.onNodeWithText("Ime").performTextInput("Ana Marija")
        compose.onNodeWithText("🐼").performClick()
        compose.onNodeWithText("Sačuvaj").performClick()
        // single with a predicate throws unless exactly one profile has the new name.
        val ana = ProfileStore(context).load().single { it.name == "Ana Marija" }
        assertEquals("🐼", ana.avatar)

        // A blank name can't be saved.
        compose.onNodeWithContentDescription("Izmeni igrača Ana Marija").performClick()
        compose.onNodeWithText("Ana Marija").performTextClearance()
        compose.onNodeWithText("Sačuvaj").assertIsNotEnabled()
        compose.onNodeWithText("Nazad").performClick()

        // Deleting Bora, once confirmed, takes her history and settings too.
        val bora = ProfileStore(context).load().single { it.name == "Bora" }
        // History and a non-default count are written first so that the deletion has something to
        // remove.
        val history = File(context.filesDir, "history_${bora.id}.json").apply { writeText("[]") }
        SettingsStore(context, bora.id).save(SettingsStore(context, bora.id).load().copy(count = 7))
        compose.onNodeWithContentDescription("Izmeni igrača Bora").performClick()
        compose.onNodeWithText("Obriši igrača").performClick()
        compose.onNodeWithText("Obrisati igrača?").assertExists()
        compose.onNodeWithText("Obriši").performClick()
        assertEquals(listOf("Ana Marija"), ProfileStore(context).load().map { it.name })
        assertFalse(history.exists())
        // Settings for the deleted id load with the default count of 20 rather than 7, so the
        // saved settings are gone.
        assertEquals(20, SettingsStore(context, bora.id).load().count)

        compose.onNodeWithText("Ana Marija").performClick()
        compose.onNodeWithText("Počni").assertExists()
    }

    @Test
    fun languageIsStoredAndShownAfterRecreate() {
        compose.onNodeWithText("English").performClick()
        // waitForIdle lets the language change recompose the screen before its text is checked.
        compose.waitForIdle()
        compose.onNodeWithText("Who is practising?").assertExists()
        assertEquals(AppLanguage.ENGLISH, AppLocale.selected(context))

        compose.onNodeWithText("Srpski (latinica)").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Ko vežba?").assertExists()
    }
}
