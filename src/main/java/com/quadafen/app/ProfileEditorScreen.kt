/*
 * Shows one form for creating or editing a player: a name field, an avatar grid, a save button
 * and, for an existing player only, a delete button guarded by a confirm dialog. Name and avatar
 * live in local state seeded from existing, and they reach the caller only through onSave, so
 * nothing leaves this screen until the player saves. Deleting takes two steps: the delete button
 * only raises confirmDelete, and onDelete runs only from the dialog's confirm button.
 * hasAnyProfile decides whether the back button and the system back handler exist at all.
 */
package com.quadafen.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Creates a player (existing == null) or edits one. With no player at all the editor is the way
 * in, so it offers no way back then.
 */
@Composable
fun ProfileEditorScreen(
    existing: Profile?,
    hasAnyProfile: Boolean,
    onSave: (name: String, avatar: String) -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on existing, so opening another player, or switching from editing to creating, reseeds
    // the field; a new player starts with an empty name.
    var name by remember(existing) { mutableStateOf(existing?.name.orEmpty()) }
    // A new player starts on the first entry of AvatarChoices, so one avatar is always marked as
    // chosen.
    var avatar by remember(existing) { mutableStateOf(existing?.avatar ?: AvatarChoices.first()) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Registered only while some player exists; with none, this screen does not intercept system
    // back, which matches the missing back button below.
    if (hasAnyProfile) BackHandler { onBack() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (hasAnyProfile) TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
            Text(
                stringResource(if (existing == null) R.string.profiles_new_player else R.string.profiles_edit_player),
                fontSize = 24.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text(stringResource(R.string.profiles_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.profiles_choose_avatar), fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Lays the avatars out in rows of at most five; twelve choices, for example, give rows
            // of 5, 5 and 2.
            AvatarChoices.chunked(5).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { choice ->
                        // The chosen avatar sits on the primary container colour.
                        Box(
                            Modifier.size(52.dp)
                                .background(
                                    if (choice == avatar) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                    CircleShape,
                                )
                                .clickable { avatar = choice },
                            contentAlignment = Alignment.Center,
                        ) { Text(choice, fontSize = 30.sp) }
                    }
                }
            }
        }
        // The save button below passes the name trimmed, so "  Ana " is saved as "Ana", while a
        // name of only spaces keeps the button disabled.
        Spacer(Modifier.height(24.dp))
        // A blank name can't be saved.
        Button(
            onClick = { onSave(name.trim(), avatar) },
            enabled = name.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text(stringResource(R.string.profiles_save), fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        // The delete button exists only when editing; a new player has nothing to delete.
        if (existing != null) {
            Spacer(Modifier.height(12.dp))
            // Only raises the dialog; nothing is deleted by this tap.
            OutlinedButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.profiles_delete_player), color = wrongRed)
            }
        }
    }
    // The existing check lets existing.name be used in the dialog body, and it hides the dialog if
    // existing turns null while the flag is still set.
    if (confirmDelete && existing != null) {
        // Confirm clears the flag before it calls onDelete, so the dialog closes even if this
        // screen stays composed; dismissing and cancelling only clear the flag.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.profiles_delete_title)) },
            text = { Text(stringResource(R.string.profiles_delete_body, existing.name)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) {
                    Text(stringResource(R.string.action_delete), color = wrongRed)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}
