/*
 * Draws the offline-module import row inside a lazy list item, with a label, an import button that
 * opens the caller's document picker and status lines under it. The caller owns the busy, notice
 * and problem states, and this item only reads them.
 */
package com.quadafen.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

@Composable
internal fun LazyItemScope.ModuleLibraryItem(
    profile: Profile?,
    launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    problem: MutableState<String?>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.modules_offline), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { launcher.launch(arrayOf("*/*")) }, enabled = !busy.value) { Text("Mag-import") }
    }
    // A null profile only adds a hint, and importing stays enabled.
    if (profile == null) Text(stringResource(R.string.modules_select_profile_start), style = MaterialTheme.typography.bodySmall)
    // Notice and problem are checked separately, so both show at once when both are set.
    notice.value?.let { Text(it, color = correctGreen, style = MaterialTheme.typography.bodySmall) }
    problem.value?.let { Text(it, color = wrongRed, style = MaterialTheme.typography.bodySmall) }
    // The indicator has no progress value, so it animates indefinitely until busy turns false.
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
}
