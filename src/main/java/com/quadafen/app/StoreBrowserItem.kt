/*
 * Builds the header entry of the store list: title and refresh, privacy note, connection status,
 * last-check time, view picker, collapsible filters, an update-all button, progress, messages and
 * the count of shown games. The caller owns every MutableState passed in. This item reads most of
 * them and writes back the view, filter, search, genre, subject and stop-after-current values, the
 * chosen connection through connectionChosen, and the confirm list through updatesConfirmed.
 * Refresh hands the same state holders to storeBrowserRefresh. Controls that start catalog or
 * download work are disabled while loading or busy.
 */
package com.quadafen.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import java.text.DateFormat
import java.util.Date

/**
 * Emits a single lazy-list item, so the whole header scrolls with the games below it.
 */
internal fun LazyListScope.storeBrowserItem(
    connectionLabels: Map<String, String>, busy: Boolean,
    repository: StoreRepository, updates: List<StoreGame>,
    filtered: List<StoreGame>, scope: CoroutineScope, context: Context,
    loadingState: MutableState<Boolean>, problemState: MutableState<String?>,
    connectionState: MutableState<StoreConnection>, snapshotState: MutableState<CatalogSnapshot?>,
    onlineState: MutableState<Boolean>, messageState: MutableState<String>,
    statusState: MutableState<String>, filtersOpenState: MutableState<Boolean>,
    searchState: MutableState<String>, genreLabels: Map<String, String>,
    genreState: MutableState<String>, contentLabels: Map<String, String>,
    subjectState: MutableState<String>, confirmState: MutableState<List<StoreGame>>,
    downloadProgressState: MutableState<Int>, stopAfterCurrentState: MutableState<Boolean>,
) = item {
    // The val delegates are only read here. The var delegates write through their holder, so the
    // caller's state changes directly.
    val loading by loadingState
    val problem by problemState
    val connection by connectionState
    val snapshot by snapshotState
    val online by onlineState
    val message by messageState
    var status by statusState
    var filtersOpen by filtersOpenState
    var search by searchState
    var genre by genreState
    var subject by subjectState
    val downloadProgress by downloadProgressState
    var stopAfterCurrent by stopAfterCurrentState

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.store_title),
            modifier = Modifier.weight(1f),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        // Refresh is disabled while a catalog load or a download batch is running, so this button
        // cannot start a second fetch on top of either.
        TextButton(
            onClick = {
                storeBrowserRefresh(
                    busy,
                    scope,
                    loadingState,
                    problemState,
                    context,
                    repository,
                    connectionState,
                    snapshotState,
                    onlineState,
                    messageState
                )
            },
            enabled = !(loading || busy)
        ) { Text(stringResource(R.string.store_refresh)) }
    }
    Text(
        stringResource(R.string.store_privacy),
        style = MaterialTheme.typography.bodySmall
    )
    // When online, the answering origin is named inside the connected text. A null snapshot or an
    // origin other than the three listed shows the cached label, for example "connected" wrapped
    // around "cached".
    Text(
        if (online) {
            // Names the catalog origin that answered; unknown origins count as cached
            val label = when (snapshot?.origin) {
                StoreEndpoints.PUBLIC -> R.string.store_public
                StoreEndpoints.TAILSCALE -> R.string.store_tailscale
                StoreEndpoints.LAN -> R.string.store_home_network
                else -> R.string.store_cached
            }
            stringResource(R.string.store_connected, stringResource(label))
        } else {
            stringResource(R.string.store_cached)
        },
        style = MaterialTheme.typography.labelSmall
    )
    // A fetchedAt of zero or below counts as never checked and hides the line. A positive value is
    // epoch milliseconds, formatted in the short date-time style of the device locale.
    snapshot?.fetchedAt?.takeIf { it > 0 }?.let {
        Text(
            stringResource(
                R.string.store_last_check,
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(Date(it))
            ),
            style = MaterialTheme.typography.labelSmall
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.weight(1f)) {
            // The map keys are the status values the caller filters on, and linkedMapOf keeps the
            // options in this order. The updates label carries the count, so three pending updates
            // show 3 in it.
            StoreChoice(
                stringResource(R.string.store_view),
                status,
                linkedMapOf(
                    "all" to stringResource(R.string.store_all_games),
                    "installed" to stringResource(R.string.store_installed),
                    "updates" to stringResource(R.string.store_updates, updates.size),
                    "new" to stringResource(R.string.store_new_games)
                ),
                true
            ) { status = it }
        }
        OutlinedButton(onClick = { filtersOpen = !filtersOpen }) {
            Text(stringResource(if (filtersOpen) R.string.store_hide_filters else R.string.store_filters_connection))
        }
    }
    if (filtersOpen) {
        OutlinedTextField(
            search,
            { search = it },
            Modifier.fillMaxWidth().padding(top = 6.dp),
            label = { Text(stringResource(R.string.store_search)) },
            singleLine = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) {
                StoreChoice(
                    stringResource(R.string.store_game_type),
                    genre,
                    linkedMapOf("" to stringResource(R.string.store_all_types)) + genreLabels,
                    true
                ) { genre = it }
            }
            Box(Modifier.weight(1f)) {
                StoreChoice(
                    stringResource(R.string.store_subject),
                    subject,
                    linkedMapOf("" to stringResource(R.string.store_all_subjects)) + contentLabels,
                    true
                ) { subject = it }
            }
        }
        // Keys are StoreConnection names, because connectionChosen turns them back into enum
        // values with valueOf. Switching is blocked while busy or loading.
        StoreChoice(
            stringResource(R.string.store_connection),
            connection.name,
            connectionLabels,
            !busy && !loading
        ) { connectionChosen(repository, connectionState, onlineState, it) }
    }
    // Only shown when at least one update exists. Clicking it does not download anything; it only
    // hands the list to confirmState.
    if (updates.isNotEmpty()) {
        OutlinedButton(
            onClick = { updatesConfirmed(updates, confirmState) },
            modifier = Modifier.fillMaxWidth(),
            enabled = online && !busy && !loading
        ) { Text(stringResource(R.string.store_update_all, updates.size)) }
    }
    // This indeterminate bar tracks catalog loading. The separate bar below shows download
    // progress while busy.
    if (loading) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    if (message.isNotBlank()) {
        Text(
            message,
            Modifier.padding(vertical = 6.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
    problem?.let {
        Text(it, color = wrongRed, style = MaterialTheme.typography.bodySmall)
    }
    if (busy) {
        // downloadProgress is a percentage, so 50 becomes 0.5 of the bar.
        LinearProgressIndicator(
            progress = { downloadProgress / 100f },
            modifier = Modifier.fillMaxWidth()
        )
        // Stopping is one-way from this item: once set, the button disables itself and shows the
        // finishing label. Nothing here sets the flag back to false.
        TextButton(
            onClick = { stopAfterCurrent = true },
            enabled = !stopAfterCurrent
        ) {
            Text(
                stringResource(
                    if (stopAfterCurrent) R.string.store_finishing_current else R.string.store_stop_after_current
                )
            )
        }
    }
    // Counts the games after the view, search, genre and subject filters, not the full catalog.
    Text(
        stringResource(R.string.store_shown, filtered.size),
        Modifier.padding(top = 10.dp),
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * StoreConnection.valueOf throws IllegalArgumentException for a key that is not an enum name. The
 * new choice is stored in state, passed to the repository, and then marks the store offline, so
 * the status line reads cached until a refresh succeeds.
 */
private fun connectionChosen(
    repository: StoreRepository,
    connectionState: MutableState<StoreConnection>,
    onlineState: MutableState<Boolean>,
    value: String
) {
    connectionState.value = StoreConnection.valueOf(value)
    repository.setConnection(connectionState.value)
    onlineState.value = false
}

private fun updatesConfirmed(
    updates: List<StoreGame>,
    confirmState: MutableState<List<StoreGame>>
) {
    // Stores the same list reference the caller passed in; it is not copied.
    confirmState.value = updates
}
