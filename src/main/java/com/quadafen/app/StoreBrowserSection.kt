/*
 * Lays out the scrolling detail body for one store game: its thumbnail, description, version and
 * size, list of changes, and covered subjects. When the game is installed locally, it also shows
 * either a content picker or a hint. Catalog snapshot and online flag come from shared state, and
 * the picker writes its choice back into content so the caller sees it.
 */
package com.quadafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class StoreBrowserSection(
    private val repository: StoreRepository,
    private val game: StoreGame,
    private val contentLabels: Map<String, String>,
    private val local: ModuleInfo?,
    private val onPlay: ((ModuleInfo, String) -> Unit)?,
    private val content: MutableState<String>,
    private val snapshot: MutableState<CatalogSnapshot?>,
    private val online: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The !! means composing this section while snapshot is null throws.
            val origin = snapshot.value!!.origin
            val isOnline = online.value
            // Thumbnail loading gets the online flag read here, so it follows the current
            // connection state.
            GameplayThumbnail(repository, game, origin, isOnline, Modifier.fillMaxWidth().height(175.dp))
            Text(game.description)
            // Size is shown in KiB, rounded up
            Text(stringResource(R.string.store_available_version, game.version, (game.size + 1023) / 1024), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.store_whats_new), fontWeight = FontWeight.Bold)
            game.changes.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
            // A content with no label still keeps its place in the joined list, as empty text
            // between separators.
            Text(stringResource(R.string.store_verified_subjects, game.contents.joinToString { contentLabels[it].orEmpty() }), style = MaterialTheme.typography.bodySmall)
            // The picker appears only for an installed game with a play action and more than one
            // content, so two contents show it and one shows nothing.
            if (local != null && onPlay != null && game.contents.size > 1) StoreChoice(stringResource(R.string.store_content_to_play), content.value, game.contents.associateWith { contentLabels[it].orEmpty() }, true) { content.value = it }
            // An installed game with no play action gets a hint about choosing a profile instead.
            if (local != null && onPlay == null) Text(stringResource(R.string.modules_select_profile_play))
        }
    }

}
