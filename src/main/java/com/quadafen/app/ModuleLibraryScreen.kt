/*
 * Builds the games screen as one lazy list. It holds the shells from ModuleStore, an import item
 * whose launcher installs picked files, and a store section fed by a catalog snapshot that is read
 * once on the IO dispatcher. Screen state lives in remembered MutableState holders that are passed
 * by reference to the store helpers, which read and write them, so a change made in one helper
 * shows in this list and its dialogs. After the list come three dialogs: content choice for a
 * selected shell, a store game's details, and confirmation of a download queue. Each dialog closes
 * by resetting its own state to null or to empty.
 */
package com.quadafen.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The games screen: the bundled and installed shells, the import of signed module files, and the
 * store. Without a profile (onOpenModule == null) the shells show but nothing opens.
 */
@Composable
fun ModuleLibraryScreen(
    profile: Profile?,
    onBack: () -> Unit,
    onOpenModule: ((ModuleInfo, String) -> Unit)?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // shells is a copy of the store's list taken at first composition, so it must be reloaded
    // after any install; the import and reloadShells both do this.
    val modules = remember { ModuleStore(context) }
    var shells by remember { mutableStateOf(modules.shells()) }
    // busy, notice and problem go to the import item. Each import replaces notice and problem
    // rather than adding to them.
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<ModuleInfo?>(null) }
    // Holds the last content picked for a shell. It persists across dialogs and seeds a store
    // game's details when that game lists no content.
    val chosenContent = remember { mutableStateOf("content.math.arithmetic") }
    BackHandler { onBack() }

    // Each picked file is installed off the main thread; the list reloads after all of them.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // These values are set before the coroutine starts, so the checking message and the
        // cleared problem show at once.
        busy.value = true
        notice.value = context.getString(R.string.modules_checking_signatures)
        problem.value = null
        scope.launch {
            val installed = mutableListOf<String>()
            val failures = mutableListOf<String>()
            for (uri in uris) {
                // Each file is tried on its own: an exception becomes a failure line and the loop
                // carries on, so one bad file does not stop the others.
                runCatching {
                    withContext(Dispatchers.IO) {
                        // When the provider returns no stream, the result is null, and it is
                        // counted as a file-open failure rather than an invalid module.
                        val input = context.contentResolver.openInputStream(uri)
                            ?: return@withContext null
                        // use closes the stream after install, even when install throws.
                        input.use { modules.install(it) }
                    }
                }.onSuccess { info ->
                    if (info == null) failures += context.getString(R.string.modules_file_open_failure)
                    else installed += info.title
                }.onFailure {
                    // Errors from opening or installing are turned into text by
                    // serviceErrorMessage, with MODULE_INVALID passed as the code.
                    failures += serviceErrorMessage(context, it, ServiceErrorCode.MODULE_INVALID)
                }
            }
            // The list is reloaded once, after all files. notice becomes the titles that were
            // installed, or null if none; problem becomes one line per failure, or null if none.
            shells = modules.shells()
            notice.value = installed.takeIf { it.isNotEmpty() }
                ?.let { context.getString(R.string.modules_ready, it.joinToString(", ")) }
            problem.value = failures.takeIf { it.isNotEmpty() }
                ?.joinToString("\n") { context.getString(R.string.modules_import_failure, it) }
            busy.value = false
        }
    }

    // The store's state is shared with its header, cards and dialogs.
    val repository = remember { StoreRepository(context) }
    // Stays null until the catalog is loaded, and the store area below reads null as loading or
    // unavailable.
    val snapshot = remember { mutableStateOf<CatalogSnapshot?>(null) }
    val connection = remember { mutableStateOf(repository.connection()) }
    val online = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val storeProblem = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("all") }
    val filtersOpen = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val genre = remember { mutableStateOf("") }
    val subject = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf<List<StoreGame>>(emptyList()) }
    val downloadProgress = remember { mutableStateOf(0) }
    val stopAfterCurrent = remember { mutableStateOf(false) }
    val details = remember { mutableStateOf<StoreGame?>(null) }
    var storeBusy by remember { mutableStateOf(false) }
    // With Unit as its key, this effect reads the catalog once, off the main thread, when the
    // screen enters composition.
    LaunchedEffect(Unit) { snapshot.value = withContext(Dispatchers.IO) { loadCatalogSnapshot(repository) } }

    // The deprecated versionCode is read once and passed to storeState for every game.
    @Suppress("DEPRECATION")
    val appVersion = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionCode }
    // linkedMapOf keeps the order written here. Connection keys are enum names; genre and content
    // keys are plain ids.
    val connectionLabels = linkedMapOf(
        StoreConnection.AUTO.name to stringResource(R.string.store_connection_auto),
        StoreConnection.PUBLIC.name to stringResource(R.string.store_public),
        StoreConnection.LAN.name to stringResource(R.string.store_connection_lan),
        StoreConnection.TAILSCALE.name to stringResource(R.string.store_connection_tailscale),
    )
    val genreLabels = linkedMapOf(
        "action" to stringResource(R.string.store_genre_action), "platform" to stringResource(R.string.store_genre_platform),
        "aim" to stringResource(R.string.store_genre_aim), "maze" to stringResource(R.string.store_genre_maze),
        "puzzle" to stringResource(R.string.store_genre_puzzle), "delivery" to stringResource(R.string.store_genre_delivery),
        "memory" to stringResource(R.string.store_genre_memory), "race" to stringResource(R.string.store_genre_race),
    )
    val contentLabels = linkedMapOf(
        "content.math.arithmetic" to stringResource(R.string.store_content_math),
        "content.geo.capitals.eu" to stringResource(R.string.store_content_geography),
    )
    val stateLabels = mapOf(
        StoreState.NEW to stringResource(R.string.store_state_new),
        StoreState.UPDATE to stringResource(R.string.store_state_update),
        StoreState.CURRENT to stringResource(R.string.store_state_current),
        StoreState.NEWER to stringResource(R.string.store_state_newer),
        StoreState.INCOMPATIBLE to stringResource(R.string.store_state_incompatible),
    )
    val local = shells.associateBy { it.id }
    val games = snapshot.value?.games.orEmpty()
    // A game's state is judged from the installed shell with the same id (null when there is none)
    // and from the app version.
    fun stateOf(game: StoreGame) = storeState(game, local[game.id]?.version, appVersion)
    val updates = games.filter { stateOf(it) == StoreState.UPDATE }
    // All conditions must hold. The statuses installed, updates and new narrow the list; any other
    // status, such as the initial all, lets every game through. The search is trimmed and matched
    // case-insensitively against title or description, and an empty genre or subject does not
    // filter, so a search of " maze " keeps a game titled Maze Run in any genre.
    val filtered = games.filter { game ->
        val state = stateOf(game)
        val byStatus = when (status.value) {
            "installed" -> local.containsKey(game.id)
            "updates" -> state == StoreState.UPDATE
            "new" -> state == StoreState.NEW
            else -> true
        }
        val query = search.value.trim()
        byStatus &&
            (query.isEmpty() || game.title.contains(query, ignoreCase = true) || game.description.contains(query, ignoreCase = true)) &&
            (genre.value.isEmpty() || genre.value in game.genres) &&
            (subject.value.isEmpty() || subject.value in game.contents)
    }
    // Passed to the download action so that newly installed games appear in the shell list once it
    // finishes.
    val reloadShells = { shells = modules.shells() }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
                Text(stringResource(R.string.modules_title), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Text(pluralStringResource(R.plurals.modules_my_games, shells.size, shells.size), fontWeight = FontWeight.SemiBold)
        }
        item { ModuleLibraryItem(profile, launcher, busy, notice, problem) }
        // Shells are keyed by id and store rows by store- plus id, so a game that is both
        // installed and listed gets two distinct keys. Cards are disabled when there is no
        // onOpenModule, and the disabled colour is also white, so disabled cards look the same.
        items(shells, key = { it.id }) { shell ->
            Card(
                onClick = ModuleSelectAction(shell, selected),
                enabled = onOpenModule != null,
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White, disabledContainerColor = Color.White),
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(shell.icon, fontSize = 30.sp)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(shell.title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.modules_installed_version, shell.version), style = MaterialTheme.typography.labelSmall)
                    }
                    Text(
                        stringResource(if (shell.installed) R.string.modules_downloaded else R.string.modules_built_in),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // The store header and filters receive the state holders themselves, so their edits reach
        // the filtering above on the next recomposition.
        storeBrowserItem(
            connectionLabels, storeBusy, repository, updates, filtered, scope, context,
            loading, storeProblem, connection, snapshot, online, message, status, filtersOpen,
            search, genreLabels, genre, contentLabels, subject, confirm, downloadProgress, stopAfterCurrent,
        )
        // Store rows show only once a snapshot exists; until then, loading decides between the
        // loading text and the unavailable text.
        if (snapshot.value != null) {
            items(filtered, key = { "store-" + it.id }) { game ->
                Card(onClick = { details.value = game }, modifier = Modifier.fillMaxWidth()) {
                    StoreCardContent(
                        repository, game, stateOf(game), storeBusy, snapshot, online, local[game.id],
                        stateLabels, genreLabels, confirm, loading,
                    )(this)
                }
            }
            // Shown when the filters leave no games, or when the catalog is empty.
            if (filtered.isEmpty()) item { Text(stringResource(R.string.store_empty)) }
        } else {
            item { Text(stringResource(if (loading.value) R.string.store_loading else R.string.store_catalog_unavailable)) }
        }
    }

    // This dialog needs onOpenModule, so without a profile a selection opens nothing. Play clears
    // the selection first and then passes on the shell and the chosen content.
    selected.value?.let { shell ->
        if (onOpenModule != null) {
            AlertDialog(
                onDismissRequest = { selected.value = null },
                title = { Text("${shell.icon} ${shell.title}") },
                text = {
                    StoreChoice(stringResource(R.string.store_content_to_play), chosenContent.value, contentLabels, true) { chosenContent.value = it }
                },
                confirmButton = {
                    TextButton(onClick = { selected.value = null; onOpenModule(shell, chosenContent.value) }) {
                        Text(stringResource(R.string.action_play_setup))
                    }
                },
                dismissButton = { TextButton(onClick = { selected.value = null }) { Text(stringResource(R.string.action_cancel)) } },
            )
        }
    }
    // contentForGame is remembered per game. It starts at the game's first listed content or, when
    // the game lists none, at the last content chosen for a shell.
    details.value?.let { game ->
        val contentForGame = remember(game) { mutableStateOf(game.contents.firstOrNull() ?: chosenContent.value) }
        AlertDialog(
            onDismissRequest = { details.value = null },
            title = { Text(game.title) },
            text = { StoreBrowserSection(repository, game, contentLabels, local[game.id], onOpenModule, contentForGame, snapshot, online)() },
            confirmButton = {
                StoreButtonContent(stateOf(game), game, storeBusy, local[game.id], onOpenModule, contentForGame, details, confirm, online, loading)()
            },
            dismissButton = { TextButton(onClick = { details.value = null }) { Text(stringResource(R.string.action_close)) } },
        )
    }
    // The dialog stays open while the queue is not empty.
    if (confirm.value.isNotEmpty()) {
        val queued = confirm.value
        // Tapping outside does nothing while a download is running, but Cancel always empties the
        // queue. The title names the game when there is one, and uses the update-selected title
        // for several.
        AlertDialog(
            onDismissRequest = { if (!storeBusy) confirm.value = emptyList() },
            title = {
                Text(
                    if (queued.size == 1) stringResource(R.string.store_download_confirm, queued.first().title)
                    else stringResource(R.string.store_update_selected_title)
                )
            },
            text = { Text(queued.joinToString("\n") { "${it.title} ${it.version}" }) },
            confirmButton = {
                StoreBrowserActionButton(
                    storeBusy, { storeBusy = it }, scope, repository, context, reloadShells, queued,
                    loading, online, snapshot, confirm, details, stopAfterCurrent, storeProblem, message, downloadProgress,
                )()
            },
            dismissButton = { TextButton(onClick = { confirm.value = emptyList() }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}
