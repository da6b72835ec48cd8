package com.quadafen.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quadafen.stubs.StoreStandIn
import java.io.File
import java.nio.file.Path
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** What a user does in the app, step by step, for the tests. */
val taskPattern = Regex("^(\\d+) ([+−×÷]) (\\d+)$")

/** Creates a player from the profile list; the app then shows its setup. */
fun AndroidComposeTestRule<*, *>.createPlayer(name: String) {
    onNodeWithText("Novi igrač").performScrollTo().performClick()
    onNodeWithText("Ime").performTextInput(name)
    onNodeWithText("Sačuvaj").performClick()
}

/** Leaves a player's setup for the profile list. */
fun AndroidComposeTestRule<*, *>.switchPlayer() {
    onNodeWithText("👤 Palitan").performClick()
}

/** Opens the games screen from a player's setup. */
fun AndroidComposeTestRule<*, *>.openGames() {
    onNodeWithText("Modules — ready to use", substring = true).performScrollTo().performClick()
}

/** The operation's own switch on the setup screen, the first in its card. */
fun AndroidComposeTestRule<*, *>.operationSwitch(label: String) =
    onAllNodes(isToggleable() and hasAnySibling(hasText(label)))[0]

/** Leaves addition alone switched on, with the given task count. */
fun AndroidComposeTestRule<*, *>.additionOnly(count: Int) {
    listOf("Oduzimanje", "Množenje", "Deljenje").forEach { operationSwitch(it).performScrollTo().performClick() }
    setTaskCount(count)
}

fun AndroidComposeTestRule<*, *>.setTaskCount(count: Int) {
    onNodeWithText("Ukupno zadataka").performScrollTo().performTextClearance()
    onNodeWithText("Ukupno zadataka").performTextInput(count.toString())
}

/** The task on the quiz screen. */
fun AndroidComposeTestRule<*, *>.shownTask(pattern: Regex = taskPattern): MatchResult {
    val node = onNode(SemanticsMatcher("a task") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { pattern.matches(it.text) }
    }).fetchSemanticsNode()
    return pattern.find(node.config[SemanticsProperties.Text].first().text)!!
}

/** Types the answer on the keypad and submits it. */
fun AndroidComposeTestRule<*, *>.type(answer: String) {
    answer.forEach { onNode(hasText(it.toString()) and hasClickAction()).performClick() }
    onNodeWithContentDescription("Potvrdi").performClick()
    waitForIdle()
}

fun answerOf(task: MatchResult): Int {
    val (a, op, b) = task.destructured
    return if (op == "+") a.toInt() + b.toInt() else a.toInt() - b.toInt()
}

/**
 * Plays the round on screen; the tasks listed in [missed] (by position) are answered wrong once
 * first. Ends on the result screen.
 */
fun AndroidComposeTestRule<*, *>.playRound(count: Int, missed: Set<Int> = emptySet()): List<String> {
    return (0 until count).map { index ->
        val task = shownTask()
        if (index in missed) {
            type((answerOf(task) + 1).toString())
            mainClock.advanceTimeBy(1_300)
        }
        type(answerOf(task).toString())
        mainClock.advanceTimeBy(1_600)
        task.value
    }
}

/** Answers the app's last document request (create, open) with a file that the user picked. */
fun AndroidComposeTestRule<*, *>.pickDocument(file: File) {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    waitForIdle()
}

/** Reports the test modules' certificate as the app's own signing certificate, as an APK signed with that key would. */
fun trustTestModuleKey(context: Context) {
    val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
    val signing = Shadow.newInstanceOf(SigningInfo::class.java)
    shadowOf(signing).setSignatures(arrayOf(Signature(StoreStandIn.certificate())))
    info.signingInfo = signing
}

/** A shell module's folder with the given id, version and title. */
fun shellFolder(parent: File, id: String, version: String, title: String): Path {
    val folder = File(parent, "$id-$version").apply { mkdirs() }
    File(folder, "manifest.json").writeText(
        """{"schema":1,"id":"$id","version":"$version","kind":"shell","runtime":"js-sandbox","entry":"game.js",""" +
            """"consumes":["pairs"],"title":{"sr":"$title"},"description":{"sr":"$title igra"},"store":{"genres":["race"]}}"""
    )
    File(folder, "game.js").writeText("window.quadafenShell = function (host) {};\n")
    return folder.toPath()
}
