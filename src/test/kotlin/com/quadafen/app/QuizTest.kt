/*
 * Plays arithmetic rounds through the setup and quiz screens, advancing the compose main clock by
 * hand so that feedback delays and the task timer pass on demand. One test checks that setup
 * choices survive switching players, then plays three tasks with one retry and checks both the
 * result screen and the round saved by HistoryStore. Another writes a number in Roman numerals,
 * then lets a timed addition task run out. The last checks that the start button is disabled, with
 * a hint, when every operation is off.
 */
package com.quadafen.app

import android.content.Context
import android.os.VibratorManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuizTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = compose.activity
    /**
     * Turning two operations off and setting 3 tasks, then leaving and choosing the player again,
     * checks that the setup is kept per player.
     */
    @Test
    fun setupIsKeptAndARoundWithARetryIsScoredAndSaved() {
        compose.createPlayer("Ana")
        compose.operationSwitch("Množenje").performScrollTo().performClick()
        compose.operationSwitch("Deljenje").performScrollTo().performClick()
        compose.setTaskCount(3)
        compose.switchPlayer()
        compose.onNodeWithText("Ana").performClick()
        compose.operationSwitch("Množenje").assertIsOff()
        compose.operationSwitch("Deljenje").assertIsOff()
        // This switch is never clicked, so it is off by default.
        compose.operationSwitch("Rimski brojevi").assertIsOff()
        compose.onNodeWithText("Ukupno zadataka").assertExists().assert(hasText("3"))

        compose.onNodeWithText("Počni").performScrollTo().performClick()
        val first = compose.shownTask()
        // One more than the correct result makes the first attempt wrong.
        compose.type((answerOf(first) + 1).toString())
        compose.onNodeWithText("Pokušaj ponovo").assertExists()
        // A wrong answer buzzes the phone.
        val vibrator = (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // Robolectric's vibrator shadow records the last vibration's length; the test expects 160
        // ms for a wrong answer.
        assertEquals(160L, shadowOf(vibrator).milliseconds)
        // 1,300 ms lets the retry feedback pass before the second attempt; the 1,600 ms steps
        // below move from a right answer to the next task.
        compose.mainClock.advanceTimeBy(1_300)
        compose.type(answerOf(first).toString())
        repeat(2) {
            compose.mainClock.advanceTimeBy(1_600)
            compose.type(answerOf(compose.shownTask()).toString())
        }
        compose.mainClock.advanceTimeBy(1_600)

        compose.onNodeWithText("2 od 3 iz prvog pokušaja.").assertExists()
        compose.onNodeWithText("${first.value} = ${answerOf(first)}").assertExists()
        compose.onNodeWithText("2 pokušaja").assertExists()
        val profile = ProfileStore(context).load().single()
        val round = HistoryStore(context, profile.id).load().single()
        // Attempts per task in order: the first task took two, the others one each, matching "2 od
        // 3" on screen.
        assertEquals(listOf(2, 1, 1), round.results.map { it.attempts })
        assertTrue(round.configLabel.startsWith("+20/20  −20/20"))
    }

    @Test
    fun romanWriteOnTheRomanKeypadAndATimedOutTask() {
        compose.createPlayer("Ana")
        // Clicking every switch turns the four default-on operations off and Roman numerals on,
        // leaving only Roman numerals.
        listOf("Sabiranje", "Oduzimanje", "Množenje", "Deljenje", "Rimski brojevi")
            .forEach { compose.operationSwitch(it).performScrollTo().performClick() }
        compose.onNodeWithText("Pisanje").performScrollTo().performClick()
        compose.setTaskCount(1)
        compose.onNodeWithText("Počni").performScrollTo().performClick()
        compose.onNodeWithText("Napiši rimskim brojem").assertExists()
        // A Roman writing task shows a bare decimal number, so the pattern captures the digits and
        // RomanNumerals.format gives the keys to press.
        val number = compose.shownTask(Regex("^(\\d+)$")).groupValues[1].toInt()
        compose.type(RomanNumerals.format(number))
        compose.mainClock.advanceTimeBy(1_600)
        compose.onNodeWithText("1 od 1 iz prvog pokušaja. Bravo!").assertExists()

        // Addition alone, racing the clock: the task runs out before it is answered.
        compose.onNodeWithText("Podešavanja").performClick()
        compose.operationSwitch("Rimski brojevi").performScrollTo().performClick()
        compose.operationSwitch("Sabiranje").performScrollTo().performClick()
        // The third toggle beside the addition label is the one clicked to race the clock; index 0
        // is the operation's own switch.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Sabiranje")))[2].performScrollTo().performClick()
        compose.onNodeWithText("Počni").performScrollTo().performClick()
        val task = compose.shownTask()
        // 21 seconds is past the task's limit, so the timeout notice shows before any answer is
        // given.
        compose.mainClock.advanceTimeBy(21_000)
        compose.onNodeWithText("Vreme je isteklo!").assertExists()
        // This correct answer comes after the timeout, and the history check below expects the
        // result still marked as timed out.
        compose.type(answerOf(task).toString())
        compose.mainClock.advanceTimeBy(1_600)
        compose.onNodeWithText("Vreme je isteklo").assertExists()
        val profile = ProfileStore(context).load().single()
        assertTrue(HistoryStore(context, profile.id).load().last().results.single().timedOut)
    }

    @Test
    fun startIsDisabledWithAHintWhenNothingIsOn() {
        compose.createPlayer("Ana")
        listOf("Sabiranje", "Oduzimanje", "Množenje", "Deljenje")
            .forEach { compose.operationSwitch(it).performScrollTo().performClick() }
        // With these four off and Roman numerals off by default, no operation is on.
        compose.onNodeWithText("Počni").assertIsNotEnabled()
        compose.onNodeWithText("Uključi bar jednu računsku operaciju.").assertExists()
    }
}
