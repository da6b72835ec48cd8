package com.quadafen.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

/** Creates a player the way a user does, from the profile list; the app then shows its setup. */
fun AndroidComposeTestRule<*, *>.createPlayer(name: String) {
    onNodeWithText("Novi igrač").performClick()
    onNodeWithText("Ime").performTextInput(name)
    onNodeWithText("Sačuvaj").performClick()
}

/** Leaves a player's setup for the profile list. */
fun AndroidComposeTestRule<*, *>.switchPlayer() {
    onNodeWithText("👤 Palitan").performClick()
}
