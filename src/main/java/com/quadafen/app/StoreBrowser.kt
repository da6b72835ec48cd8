/*
 * Holds the store screen's refresh and install logic plus two small widgets. The refresh and
 * download functions share state with the screen through the MutableState holders passed in. Each
 * one checks the busy and loading flags before starting, then launches its work in the given
 * scope, running the repository call on Dispatchers.IO and writing state after it returns.
 * Download refuses to run without the snapshot and the online flag that refresh sets on success.
 * StoreChoice is a keyed drop-down, and GameplayThumbnail loads a picture and falls back to the
 * game's icon.
 */
package com.quadafen.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fetches the catalog off the main thread. On failure the cached catalog stays and the store
 * counts as offline.
 */
internal fun storeBrowserRefresh(
    busy: Boolean,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    problemState: MutableState<String?>,
    context: Context,
    repository: StoreRepository,
    connectionState: MutableState<StoreConnection>,
    snapshotState: MutableState<CatalogSnapshot?>,
    onlineState: MutableState<Boolean>,
    messageState: MutableState<String>,
) {
    // A tap while a download or refresh is running is ignored; loading is set before the launch,
    // so a second tap before the coroutine starts is ignored too.
    if (busy || loadingState.value) return
    loadingState.value = true
    // Old error and status texts are cleared, so only the outcome of this attempt is shown.
    problemState.value = null
    messageState.value = ""
    // Read before the launch, so the request uses the connection chosen at the tap even if the
    // choice changes while loading.
    val connection = connectionState.value
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { repository.refresh(connection) } }
            .onSuccess {
                snapshotState.value = it
                onlineState.value = true
                messageState.value = context.getString(R.string.store_catalog_current)
            }
            .onFailure {
                // The snapshot is left untouched, so a cached catalog stays browsable while the
                // store counts as offline and downloads are refused.
                onlineState.value = false
                problemState.value = serviceErrorMessage(context, it, ServiceErrorCode.STORE_UNAVAILABLE)
            }
        // Runs after either outcome, which releases the guard above for the next refresh.
        loadingState.value = false
    }
}

/**
 * Installs the games one after another. Once stopAfterCurrent is set, the game being installed is
 * finished and the rest are left; a failure stops the queue and keeps the installed version.
 */
internal fun storeBrowserDownload(
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    online: MutableState<Boolean>,
    snapshot: MutableState<CatalogSnapshot?>,
    confirm: MutableState<List<StoreGame>>,
    selected: MutableState<StoreGame?>,
    stopAfterCurrent: MutableState<Boolean>,
    problem: MutableState<String?>,
    context: Context,
    onInstalled: () -> Unit,
    message: MutableState<String>,
    downloadProgress: MutableState<Int>,
    repository: StoreRepository,
    games: List<StoreGame>,
) {
    // Read once, so every game in the batch installs against the same catalog.
    val current = snapshot.value
    // Needs an online store, a catalog and at least one game; otherwise the call does nothing.
    if (busy || loading.value || !online.value || current == null || games.isEmpty()) return
    // Closes the confirmation and selection, and clears any earlier stop request, so the new queue
    // starts clean.
    confirm.value = emptyList()
    selected.value = null
    stopAfterCurrent.value = false
    problem.value = null
    message.value = ""
    onBusy(true)
    scope.launch {
        val ready = mutableListOf<String>()
        try {
            for (game in games) {
                // Progress restarts at zero for each game, so it tracks the current game rather
                // than the whole batch.
                downloadProgress.value = 0
                withContext(Dispatchers.IO) { installStoreGame(repository, game, current, downloadProgress) }
                ready += game.title
                // A stop request breaks the loop only while games remain. With three games and a
                // stop during the second, two are ready and the third is skipped. A stop during
                // the last game lets it finish and counts as a full run.
                if (stopAfterCurrent.value && ready.size < games.size) break
            }
            // ready can be shorter than games here only after a stop, which gives the stopped
            // message with both counts; otherwise every title is listed, separated by commas.
            message.value = if (ready.size < games.size) {
                context.getString(R.string.store_download_stopped, ready.size, games.size)
            } else {
                context.getString(R.string.store_ready, ready.joinToString(", "))
            }
        } catch (exception: Exception) {
            // Games finished before the failure stay installed and are still reported through
            // onInstalled below; the message adds that the previous version is kept.
            problem.value = context.getString(
                R.string.store_download_failed,
                serviceErrorMessage(context, exception, ServiceErrorCode.STORE_DOWNLOAD)
            ) + " " + context.getString(R.string.store_previous_preserved)
        } finally {
            // Runs after success, stop or failure alike, so the stop flag, the progress and the
            // busy state never stay set.
            stopAfterCurrent.value = false
            downloadProgress.value = 0
            onBusy(false)
            // Called whenever at least one game finished, including when a later one failed.
            if (ready.isNotEmpty()) onInstalled()
        }
    }
}

/** A drop-down: the label above, the chosen option's text on the button. */
@Composable
internal fun StoreChoice(
    label: String,
    selected: String,
    options: Map<String, String>,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Not keyed, so the menu keeps its open state when the options or the selection change.
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall)
        Box {
            OutlinedButton(onClick = { expanded = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
                // Shows the text for the selected key, or the key itself when options has no entry
                // for it.
                Text(options[selected] ?: selected, maxLines = 1)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Items follow the map's iteration order; a pick closes the menu before it reports
                // the key.
                options.forEach { (key, text) ->
                    DropdownMenuItem(text = { Text(text) }, onClick = { expanded = false; onSelect(key) })
                }
            }
        }
    }
}

/** The game's thumbnail, loaded off the main thread; the game's icon on a plain tile until then. */
@Composable
internal fun GameplayThumbnail(
    repository: StoreRepository,
    game: StoreGame,
    origin: String,
    online: Boolean,
    modifier: Modifier,
) {
    // Reloads whenever the game id, its version, the origin or the online flag changes. The state
    // holder itself is not keyed, so the last picture stays on screen until the new one arrives.
    val image by produceState<Bitmap?>(null, game.id, game.version, origin, online) {
        value = withContext(Dispatchers.IO) { repository.thumbnail(game, origin, online) }
    }
    val description = stringResource(R.string.store_thumbnail_description, game.title)
    val bitmap = image
    // A null result keeps the icon tile in place.
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), description, modifier.clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Text(game.icon, fontSize = 24.sp)
        }
    }
}
