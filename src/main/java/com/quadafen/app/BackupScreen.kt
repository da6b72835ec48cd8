/*
 * A Compose screen that exports the app's stored data to a JSON document the user picks, and
 * imports such a document back after the user confirms. On export, the result of
 * `BackupStore.export()` is written to the chosen URI. On import, the file is read and validated
 * off the main thread, and counts taken from it fill a confirmation dialog. Only after the user
 * confirms is the raw text passed to `BackupStore.import()`. A shared `busy` flag, set around each
 * background step, disables the buttons, back navigation and dialog dismissal until that step
 * finishes.
 */
package com.quadafen.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BackupScreen(onBack: () -> Unit, onImported: () -> Unit) {
    val context = LocalContext.current
    val store = remember { BackupStore(context) }
    val scope = rememberCoroutineScope()
    // Set to true for the whole of each export, read-and-validate, or import. Any button enabled
    // by `!busy` stays disabled meanwhile.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Holds the validated raw text waiting for confirmation. While it is non-null the dialog is
    // shown, and the raw string, not the parsed object, is what gets imported.
    var pending by remember { mutableStateOf<String?>(null) }
    var summary by remember { mutableStateOf("") }
    // Back navigation is ignored while an export or import is running.
    BackHandler { if (!busy) onBack() }

    // A null URI means the user closed the picker, so nothing runs and `busy` is never set.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            try {
                withContext(Dispatchers.IO) {
                    val document = store.export()
                    // Mode "wt" truncates the target, so overwriting a longer existing file leaves
                    // none of its old tail. If the provider returns a null stream, `checkNotNull`
                    // throws, and the catch below turns that into the error message.
                    checkNotNull(context.contentResolver.openOutputStream(uri, "wt")).writer(Charsets.UTF_8).buffered().use { it.write(document) }
                }
                message = context.getString(R.string.backup_export_success)
            } catch (error: Exception) {
                message = serviceErrorMessage(context, error, ServiceErrorCode.BACKUP_EXPORT)
            }
            busy = false
        }
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            try {
                // `use` on the nullable stream still closes it, and the null check inside makes a
                // missing stream fail as an invalid backup.
                val raw = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri).use { stream -> checkNotNull(stream); BackupFormat.read(stream) } }
                val parsed = withContext(Dispatchers.IO) { BackupFormat.validate(raw) }
                val profiles = parsed.getJSONArray("profiles")
                // Counts the entries of every profile's required "history" array. For example, two
                // profiles with 3 and 5 entries give 8. A profile missing "history" throws and
                // ends up as the invalid-backup message.
                val attempts = (0 until profiles.length()).sumOf { profiles.getJSONObject(it).getJSONArray("history").length() }
                // "moduleHistory" is optional, so a profile without it adds 0.
                val moduleAttempts = (0 until profiles.length()).sumOf { profiles.getJSONObject(it).optJSONArray("moduleHistory")?.length() ?: 0 }
                summary = context.getString(R.string.backup_summary, profiles.length(), attempts, moduleAttempts)
                // Assigned last, so the dialog opens only after every check and count has
                // succeeded.
                pending = raw
            } catch (error: Exception) {
                message = serviceErrorMessage(context, error, ServiceErrorCode.BACKUP_INVALID)
            }
            busy = false
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), Arrangement.spacedBy(16.dp), Alignment.Start) {
        Text(stringResource(R.string.backup_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.backup_contents))
        Text(stringResource(R.string.backup_privacy))
        // The file name carries the current epoch milliseconds. Export is enabled only when
        // `ProfileStore(context).load()` returns a non-empty result, and that load runs again on
        // each recomposition.
        Button(onClick = { exporter.launch("Quadafen-${System.currentTimeMillis()}.json") }, Modifier.fillMaxWidth(), enabled = !busy && ProfileStore(context).load().isNotEmpty()) { Text(stringResource(R.string.backup_export)) }
        // Several MIME types are offered so that JSON files which providers label differently can
        // still be picked.
        OutlinedButton(onClick = { importer.launch(arrayOf("application/json", "application/octet-stream", "text/plain")) }, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(R.string.backup_import)) }
        Text(stringResource(R.string.backup_import_behavior))
        if (busy) CircularProgressIndicator()
        if (message.isNotEmpty()) Text(message)
        TextButton(onClick = onBack, enabled = !busy) { Text(stringResource(R.string.action_back)) }
    }
    if (pending != null) AlertDialog(
        onDismissRequest = { if (!busy) pending = null },
        title = { Text(stringResource(R.string.backup_confirm_title)) },
        text = { Text(stringResource(R.string.backup_confirm_body, summary)) },
        confirmButton = {
            TextButton(onClick = {
                val document = pending ?: return@TextButton
                busy = true
                scope.launch {
                    // `busy` was already set synchronously in the click handler, so the confirm
                    // button is disabled before a second tap could start another import.
                    try {
                        withContext(Dispatchers.IO) { store.import(document) }
                        pending = null
                        onImported()
                    } catch (error: Exception) {
                        // The dialog is closed on failure too, so the error text below the buttons
                        // becomes visible.
                        pending = null
                        message = serviceErrorMessage(context, error, ServiceErrorCode.BACKUP_IMPORT)
                    }
                    busy = false
                }
            }, enabled = !busy) { Text(stringResource(R.string.action_confirm)) }
        },
        dismissButton = { TextButton(onClick = { pending = null }, enabled = !busy) { Text(stringResource(R.string.action_cancel)) } },
    )
}
