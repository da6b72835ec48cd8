/*
 * Renders the store's download-and-install button as a callable composable object that carries all
 * the state it needs. A click passes every captured value and state holder to
 * storeBrowserDownload. The button is enabled only while online is true, busy is false and loading
 * is false, so it cannot start another download while either flag is set.
 */
package com.quadafen.app

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

internal class StoreBrowserActionButton(
    private val busy: Boolean,
    private val onBusy: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val repository: StoreRepository,
    private val context: Context,
    private val onInstalled: () -> Unit,
    private val games: List<StoreGame>,
    private val loading: MutableState<Boolean>,
    private val online: MutableState<Boolean>,
    private val snapshot: MutableState<CatalogSnapshot?>,
    private val confirm: MutableState<List<StoreGame>>,
    private val selected: MutableState<StoreGame?>,
    private val stopAfterCurrent: MutableState<Boolean>,
    private val problem: MutableState<String?>,
    private val message: MutableState<String>,
    private val downloadProgress: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // busy is a plain value fixed when this object is built, while online and loading are read
        // from their states each time the button recomposes.
        TextButton(onClick = {
            storeBrowserDownload(busy, onBusy, scope, loading, online, snapshot, confirm, selected, stopAfterCurrent, problem, context, onInstalled, message, downloadProgress, repository, games)
        }, enabled = online.value && !busy && !loading.value) { Text(stringResource(R.string.store_download_install)) }
    }

}
