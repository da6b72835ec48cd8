package com.quadafen.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = compose.activity
    private val taskPattern = Regex("^(\\d+) ([+−×÷]) (\\d+)$")

    /** The operation's own switch, the first in its card. */
    private fun operationSwitch(label: String) =
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText(label)))[0]

    private fun setTaskCount(count: Int) {
        compose.onNodeWithText("Ukupno zadataka").performScrollTo().performTextClearance()
        compose.onNodeWithText("Ukupno zadataka").performTextInput(count.toString())
    }

    /** The text of the task on screen. */
    private fun shownTask(pattern: Regex): MatchResult {
        val node = compose.onNode(SemanticsMatcher("a task") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { pattern.matches(it.text) }
        }).fetchSemanticsNode()
        return pattern.find(node.config[SemanticsProperties.Text].first().text)!!
    }

    private fun type(answer: String) {
        answer.forEach { compose.onNode(hasText(it.toString()) and hasClickAction()).performClick() }
        compose.onNodeWithContentDescription("Potvrdi").performClick()
        compose.waitForIdle()
    }

    private fun answerOf(task: MatchResult): Int {
        val (a, op, b) = task.destructured
        return if (op == "+") a.toInt() + b.toInt() else a.toInt() - b.toInt()
    }

    @Test
    fun setupIsKeptAndARoundWithARetryIsScoredAndSaved() {
        compose.createPlayer("Ana")
        operationSwitch("Množenje").performScrollTo().performClick()
        operationSwitch("Deljenje").performScrollTo().performClick()
        setTaskCount(3)
        compose.switchPlayer()
        compose.onNodeWithText("Ana").performClick()
        operationSwitch("Množenje").assertIsOff()
        operationSwitch("Deljenje").assertIsOff()
        operationSwitch("Rimski brojevi").assertIsOff()
        compose.onNodeWithText("Ukupno zadataka").assertExists().assert(hasText("3"))

        compose.onNodeWithText("Počni").performScrollTo().performClick()
        val first = shownTask(taskPattern)
        type((answerOf(first) + 1).toString())
        compose.onNodeWithText("Pokušaj ponovo").assertExists()
        compose.mainClock.advanceTimeBy(1_300)
        type(answerOf(first).toString())
        repeat(2) {
            compose.mainClock.advanceTimeBy(1_600)
            type(answerOf(shownTask(taskPattern)).toString())
        }
        compose.mainClock.advanceTimeBy(1_600)

        compose.onNodeWithText("2 od 3 iz prvog pokušaja.").assertExists()
        compose.onNodeWithText("${first.value} = ${answerOf(first)}").assertExists()
        compose.onNodeWithText("2 pokušaja").assertExists()
        val profile = ProfileStore(context).load().single()
        val round = HistoryStore(context, profile.id).load().single()
        assertEquals(listOf(2, 1, 1), round.results.map { it.attempts })
        assertTrue(round.configLabel.startsWith("+20/20  −20/20"))
    }

    @Test
    fun romanWriteOnTheRomanKeypadAndATimedOutTask() {
        compose.createPlayer("Ana")
        listOf("Sabiranje", "Oduzimanje", "Množenje", "Deljenje", "Rimski brojevi")
            .forEach { operationSwitch(it).performScrollTo().performClick() }
        compose.onNodeWithText("Pisanje").performScrollTo().performClick()
        setTaskCount(1)
        compose.onNodeWithText("Počni").performScrollTo().performClick()
        compose.onNodeWithText("Napiši rimskim brojem").assertExists()
        val number = shownTask(Regex("^(\\d+)$")).groupValues[1].toInt()
        type(RomanNumerals.format(number))
        compose.mainClock.advanceTimeBy(1_600)
        compose.onNodeWithText("1 od 1 iz prvog pokušaja. Bravo!").assertExists()

        // Addition alone, racing the clock: the task runs out before it is answered.
        compose.onNodeWithText("Podešavanja").performClick()
        operationSwitch("Rimski brojevi").performScrollTo().performClick()
        operationSwitch("Sabiranje").performScrollTo().performClick()
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Sabiranje")))[2].performScrollTo().performClick()
        compose.onNodeWithText("Počni").performScrollTo().performClick()
        val task = shownTask(taskPattern)
        compose.mainClock.advanceTimeBy(21_000)
        compose.onNodeWithText("Vreme je isteklo!").assertExists()
        type(answerOf(task).toString())
        compose.mainClock.advanceTimeBy(1_600)
        compose.onNodeWithText("Vreme je isteklo").assertExists()
        val profile = ProfileStore(context).load().single()
        assertTrue(HistoryStore(context, profile.id).load().last().results.single().timedOut)
    }

    @Test
    fun startIsDisabledWithAHintWhenNothingIsOn() {
        compose.createPlayer("Ana")
        listOf("Sabiranje", "Oduzimanje", "Množenje", "Deljenje")
            .forEach { operationSwitch(it).performScrollTo().performClick() }
        compose.onNodeWithText("Počni").assertIsNotEnabled()
        compose.onNodeWithText("Uključi bar jednu računsku operaciju.").assertExists()
    }
}
