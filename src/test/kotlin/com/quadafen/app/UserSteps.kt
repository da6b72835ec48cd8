package com.quadafen.app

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
fun AndroidComposeTestRule<*, *>.pickDocument(vararg files: java.io.File) {
    val shadow = org.robolectric.Shadows.shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    val result = android.content.Intent()
    if (files.size == 1) result.data = android.net.Uri.fromFile(files[0])
    else result.clipData = android.content.ClipData.newRawUri(null, android.net.Uri.fromFile(files[0])).apply {
        files.drop(1).forEach { addItem(android.content.ClipData.Item(android.net.Uri.fromFile(it))) }
    }
    shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, result)
    waitForIdle()
}

/** Reports the test modules' certificate as the app's own signing certificate, as an APK signed with that key would. */
fun trustTestModuleKey(context: android.content.Context) {
    val info = org.robolectric.Shadows.shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
    val signing = org.robolectric.shadow.api.Shadow.newInstanceOf(android.content.pm.SigningInfo::class.java)
    org.robolectric.Shadows.shadowOf(signing).setSignatures(arrayOf(android.content.pm.Signature(com.quadafen.stubs.StoreStandIn.certificate())))
    info.signingInfo = signing
}

/** A shell module's folder with the given id, version and title. */
fun shellFolder(parent: java.io.File, id: String, version: String, title: String): java.nio.file.Path {
    val folder = java.io.File(parent, "$id-$version").apply { mkdirs() }
    java.io.File(folder, "manifest.json").writeText(
        """{"schema":1,"id":"$id","version":"$version","kind":"shell","runtime":"js-sandbox","entry":"game.js",""" +
            """"consumes":["pairs"],"title":{"sr":"$title"},"description":{"sr":"$title igra"},"store":{"genres":["race"]}}"""
    )
    java.io.File(folder, "game.js").writeText("window.quadafenShell = function (host) {};\n")
    return folder.toPath()
}
