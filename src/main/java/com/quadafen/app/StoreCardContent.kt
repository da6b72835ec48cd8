/*
 * Lays out one store card as a row with three parts: a 62dp thumbnail, a text column given the
 * remaining width, and a trailing action. The version line and the trailing action both depend on
 * the entry's StoreState and on whether a local module is installed. The download or update button
 * only writes this game into confirmState and starts no download itself. A catalog snapshot must
 * already be present in snapshotState when this composes, because its origin is read with a
 * non-null assertion.
 */
package com.quadafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Card body for one store entry: thumbnail, title, version/state line, genres and an action. */
internal class StoreCardContent(
    private val repository: StoreRepository,
    private val game: StoreGame,
    private val state: StoreState,
    private val busy: Boolean,
    private val snapshotState: MutableState<CatalogSnapshot?>,
    private val onlineState: MutableState<Boolean>,
    private val local: ModuleInfo?,
    private val stateLabels: Map<StoreState, String>,
    private val genreLabels: Map<String, String>,
    private val confirmState: MutableState<List<StoreGame>>,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Modifier.weight on the inner Column comes from this Row's scope, so the text column
        // takes whatever width the thumbnail and trailing action leave. The genre line maps each
        // genre through genreLabels and falls back to the raw key when no label exists. For
        // example, genres ["rpg", "x"] with only rpg mapped to "Role-playing" give "Role-playing ·
        // x".
        Row(
            modifier = Modifier.padding(PaddingValues(10.dp)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(space = 10.dp),
            content = {
                GameplayThumbnail(
                    repository,
                    game,
                    snapshotState.value!!.origin,
                    onlineState.value,
                    Modifier.size(62.dp)
                )
                Column(
                    modifier = Modifier.weight(weight = 1.0f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = {
                        Text(
                            text = game.title,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        val versionText = if (local == null) {
                            "v${game.version} \u00B7 ${stateLabels.getValue(state)}"
                        } else {
                            // Worked cases for the version line. No local module, game 2.0, state
                            // NEW gives "v2.0 · <NEW label>". Local 1.0 with state UPDATE gives
                            // "v1.0 → 2.0". Local 1.0 with any other state gives "v1.0 · <label>".
                            // stateLabels.getValue throws if the map has no entry for the state.
                            val arrow = if (state == StoreState.UPDATE) " \u2192 ${game.version}" else " \u00B7 ${stateLabels.getValue(state)}"
                            "v${local.version}$arrow"
                        }
                        Text(
                            text = versionText,
                            style = MaterialTheme.typography.labelSmall
                        )
                        val genreText = game.genres.joinToString(
                            separator = " \u00B7 ",
                            transform = remember(genreLabels) { { genre: String -> genreLabels[genre] ?: genre } }
                        )
                        Text(
                            text = genreText,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                )
                if (state == StoreState.NEW || state == StoreState.UPDATE) {
                    // Unlike StoreButtonContent, this button leaves selectedState alone and only
                    // replaces confirmState with this game. It uses the same online, not-busy and
                    // not-loading rule for enabling. It shows the download text for NEW and the
                    // update text for UPDATE.
                    TextButton(
                        onClick = remember(game) { { confirmState.value = listOf(game) } },
                        enabled = onlineState.value && !busy && !loadingState.value,
                        contentPadding = PaddingValues(
                            horizontal = 8.dp,
                            vertical = 0.dp
                        ),
                        content = {
                            Text(
                                text = stringResource(
                                    if (state == StoreState.NEW) R.string.store_download else R.string.store_update
                                )
                            )
                        }
                    )
                } else {
                    // Any state other than NEW or UPDATE shows a chevron glyph in place of a
                    // button, so the row still ends with a trailing element.
                    Text(
                        text = "\u203A",
                        modifier = Modifier.padding(8.dp),
                        fontSize = 24.sp
                    )
                }
            }
        )
    }
}
