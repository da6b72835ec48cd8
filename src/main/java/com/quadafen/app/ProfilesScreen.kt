/*
 * Draws the start screen as one scrolling column: a title and privacy note, a card per player, a
 * new-player button, a grid of language chips, and buttons to the games store and to the backup.
 * It keeps no state of its own. Profiles and the current language come in as parameters, and every
 * tap goes straight to a callback, so the caller decides what choosing, editing, creating or
 * switching language does. A tap on a card chooses its player, while a tap on the pencil inside
 * the card edits that player.
 */
package com.quadafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The start screen: every player (a tap chooses, the pencil edits), a new player, the app
 * language, and the ways to the games and to the backup.
 */
@Composable
fun ProfilesScreen(
    profiles: List<Profile>,
    language: AppLanguage,
    onChoose: (Profile) -> Unit,
    onCreate: () -> Unit,
    onEdit: (Profile) -> Unit,
    onLanguageChange: (AppLanguage) -> Unit,
    onOpenModules: () -> Unit,
    onOpenBackup: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Text(
            stringResource(R.string.profiles_title),
            fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            stringResource(R.string.profiles_privacy),
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))

        // One card per player in list order; with an empty list, only the header and the buttons
        // below are shown.
        profiles.forEach { profile ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onChoose(profile) },
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            ) {
                Row(
                    Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(profile.avatar, fontSize = 30.sp)
                    Spacer(Modifier.size(10.dp))
                    // weight(1f) gives the name the space left over, which pushes the pencil to
                    // the end of the row however long the name is.
                    Text(profile.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The pencil has its own click handler inside the clickable card, so a tap on
                    // it edits the player instead of choosing them.
                    IconButton(onClick = { onEdit(profile) }) {
                        // The description carries the player's name, which tells the pencils of
                        // several players apart for accessibility services and for UI tests.
                        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.profiles_edit_description, profile.name))
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        // Always shown, whether or not players already exist.
        Button(onClick = onCreate, modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Text(stringResource(R.string.profiles_new_player), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(20.dp))

        // Every language with its own name; the current one is marked.
        Text(stringResource(R.string.language_label), fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Lays the languages out two per row in the order of AppLanguage.entries; an odd count
            // leaves a single chip in the last row.
            AppLanguage.entries.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping the chip of the current language does nothing, so onLanguageChange
                    // fires only for a real change.
                    row.forEach { option ->
                        FilterChip(
                            selected = option == language,
                            onClick = { if (option != language) onLanguageChange(option) },
                            label = { Text(stringResource(option.displayNameRes)) },
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))

        OutlinedButton(onClick = onOpenModules, modifier = Modifier.fillMaxWidth().height(54.dp)) {
            Text(stringResource(R.string.action_games_store), fontSize = 16.sp)
        }
        Spacer(Modifier.height(10.dp))
        // Both lower buttons only hand control to the caller; this screen does no store or backup
        // work itself.
        OutlinedButton(onClick = onOpenBackup, modifier = Modifier.fillMaxWidth().height(54.dp)) {
            Text(stringResource(R.string.profiles_backup), fontSize = 16.sp)
        }
    }
}
