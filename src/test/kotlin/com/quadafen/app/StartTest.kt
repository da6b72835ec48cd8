/*
 * Checks that a fresh launch with no players opens on the profile list, showing its Serbian
 * heading and the new-player entry.
 */
package com.quadafen.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheProfileListInSerbian() {
        compose.onNodeWithText("Ko vežba?").assertExists()
        compose.onNodeWithText("Novi igrač").assertExists()
    }
}
