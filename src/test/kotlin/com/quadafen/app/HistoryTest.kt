/*
 * Drives MainActivity through the compose rule to check the progress screen and the per-player
 * history file. The first test plays two addition rounds, with the first task of round one missed
 * once. It then reads the summary, the hardest tasks and the mistake list, clears the history
 * through a confirm dialog, and checks that the empty state is still shown after leaving and
 * reopening the screen. The second test cuts the saved history file short and checks that the next
 * round leaves the file unchanged.
 */
package com.quadafen.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsWhatWasPlayedAndClearsAfterConfirming() {
        compose.createPlayer("Ana")
        compose.additionOnly(2)
        compose.onNodeWithText("Počni").performScrollTo().performClick()
        // playRound returns each task's text in play order, so first[0] is the task that was
        // answered wrong once.
        val first = compose.playRound(2, missed = setOf(0))
        compose.onNodeWithText("Igraj ponovo").performClick()
        compose.playRound(2)
        compose.onNodeWithText("Moj napredak").performClick()

        // Two rounds of two additions; three of the four right on the first try.
        val summary = hasAnySibling(hasText("Runde"))
        // Values are matched only beside the "Runde" label: 2 rounds, 4 tasks, and 3 of 4 right on
        // the first try give 75 %.
        listOf("2", "4", "75 %").forEach { compose.onNode(hasText(it) and summary).assertExists() }
        compose.onNode(hasText("4 zadataka, 75 % iz prvog pokušaja", substring = true)).assertExists()
        compose.onNodeWithText("+ Sabiranje").assertExists()
        // The missed task leads the hardest tasks.
        val hardest = compose.onAllNodes(hasText(" = ", substring = true)).fetchSemanticsNodes()
        // The first node containing " = " is taken as the top hardest task; answerOf recomputes
        // the result from the task text, so "3 + 4" is expected as "3 + 4 = 7".
        assertEquals("${first[0]} = ${answerOf(taskPattern.find(first[0])!!)}", hardest.first().config[SemanticsProperties.Text].first().text)
        compose.onNodeWithText("1 greška").assertExists()
        // The missed entry may be off screen, so the scrollable container scrolls to it; this
        // fails if no such node exists.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Promašeno: ${first[0]}"))

        compose.onNodeWithText("Obriši").performClick()
        compose.onNodeWithText("Obrisati istoriju?").assertExists()
        // With the dialog open, two nodes read "Obriši"; requiring a dialog ancestor clicks the
        // confirm button.
        compose.onNode(hasText("Obriši") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Još nema odigranih rundi").assertExists()
        compose.onNodeWithText("Nazad").performClick()
        compose.onNodeWithText("Moj napredak").performScrollTo().performClick()
        compose.onNodeWithText("Još nema odigranih rundi").assertExists()
    }

    @Test
    fun aHistoryFileCutShortIsNotOverwrittenByTheNextRound() {
        compose.createPlayer("Ana")
        compose.additionOnly(1)
        compose.onNodeWithText("Počni").performScrollTo().performClick()
        compose.playRound(1)
        // As a partial write leaves it.
        val file = File(compose.activity.filesDir, "history_${ProfileStore(compose.activity).load().single().id}.json")
        val cut = file.readText().dropLast(3)
        file.writeText(cut)
        compose.onNodeWithText("Igraj ponovo").performClick()
        compose.playRound(1)
        // Equal text means the round neither rewrote nor appended to the damaged file.
        assertEquals(cut, file.readText())
    }
}
