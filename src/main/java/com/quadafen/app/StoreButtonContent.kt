/*
 * Renders the action button for one store entry as a callable composable. Entries in the NEW or
 * UPDATE state get a download or update button that queues the entry for confirmation. Otherwise,
 * if both a local module and a play callback exist, a play button launches it. If either is
 * missing, nothing is drawn.
 */
package com.quadafen.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class StoreButtonContent(
    private val state: StoreState,
    private val game: StoreGame,
    private val busy: Boolean,
    private val local: ModuleInfo?,
    private val onPlay: ((ModuleInfo, String) -> Unit)?,
    private val contentState: MutableState<String>,
    /** Selected store card, cleared before either action runs. */
    private val selectedState: MutableState<StoreGame?>,
    private val confirmState: MutableState<List<StoreGame>>,
    private val onlineState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        if (state == StoreState.NEW || state == StoreState.UPDATE) {
            // Enabled only when online, not busy and not loading; remember(game) keeps the same
            // click lambda until the game changes.
            TextButton(
                onClick = remember(game) {
                    {
                        selectedState.value = null
                        // Replaces any pending confirmation list with this single entry rather
                        // than appending to it.
                        confirmState.value = listOf(game)
                    }
                },
                enabled = onlineState.value && !busy && !loadingState.value,
                content = { StoreTextButtonLabel(state)(this) }
            )
        } else if (local != null && onPlay != null) {
            TextButton(
                onClick = remember(onPlay, local, contentState) {
                    {
                        selectedState.value = null
                        // contentState is read at click time, so onPlay gets its latest value
                        // rather than the one captured at composition.
                        onPlay(local, contentState.value)
                    }
                },
                enabled = !busy,
                content = { Text(text = stringResource(R.string.action_play_setup)) }
            )
        }
    }
}
