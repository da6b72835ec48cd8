package com.quadafen.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { QuadafenTheme { QuadafenApp() } }
    }
}

@Composable
fun QuadafenApp() {
    val context = LocalContext.current
    val profiles = remember { ProfileStore(context) }
    val fx = remember { SoundFx() }
    val language = remember { AppLocale.selected(context) }
    // DE: Liste wird bei jeder Aenderung neu geladen (wir mutieren den Store,
    // Compose weiss es nicht). stateless bleibt der Store.
    // EN: The list is reloaded after any change (we mutate the store behind the
    // scenes, Compose cannot observe that). The store itself stays stateless.
    var all by remember { mutableStateOf(profiles.load()) }
    var active by remember { mutableStateOf<Profile?>(null) }
    var screen by remember { mutableStateOf<Screen>(Screen.Profiles) }

    // The delegated state is copied into local vals so the `is` checks below can smart-cast it,
    // which a delegated var cannot be.
    val currentScreen = screen
    val profile = active
    when {
        // After a backup is applied the stored profiles may differ, so the list is reloaded and
        // the active profile dropped rather than kept stale.
        currentScreen is Screen.Backup -> BackupScreen(
            onBack = { screen = Screen.Profiles },
            onImported = {
                all = profiles.load()
                active = null
                screen = Screen.Profiles
            },
        )
        currentScreen is Screen.EditProfile -> ProfileEditorScreen(
            existing = currentScreen.existing,
            hasAnyProfile = all.isNotEmpty(),
            onSave = { name, avatar ->
                val target = currentScreen.existing
                if (target == null) {
                    // A newly created profile becomes active at once and goes straight to its
                    // setup.
                    active = profiles.create(name, avatar)
                    all = profiles.load()
                    screen = Screen.Setup
                } else {
                    profiles.update(target.copy(name = name, avatar = avatar))
                    all = profiles.load()
                    // The active profile is replaced by the reloaded copy so a renamed or
                    // re-avatared profile shows up in the running flow.
                    if (active?.id == target.id) {
                        active = all.find { it.id == target.id }
                    }
                    screen = Screen.Profiles
                }
            },
            onDelete = {
                currentScreen.existing?.let { profiles.delete(it) }
                all = profiles.load()
                if (active?.id == currentScreen.existing?.id) active = null
                screen = if (all.isEmpty()) Screen.EditProfile(null) else Screen.Profiles
            },
            onBack = { screen = Screen.Profiles },
        )
        // Guests get no open handler, because a web module screen needs a profile id.
        currentScreen is Screen.Modules -> ModuleLibraryScreen(
            profile = profile,
            onBack = {
                // DE: Nur als angemeldeter Benutzer gerechnet, im Gast-Modus
                // gibt es keinen Setup-Screen.
                // EN: Signed-in users return to their setup, guests to the list.
                screen = if (profile == null) Screen.Profiles else Screen.Setup
            },
            onOpenModule = if (profile == null) null else { module, contentId ->
                screen = Screen.WebModule(module, contentId)
            },
        )
        // Order matters: Backup, EditProfile and Modules are matched first so they work with no
        // active profile. Any other screen reaches PlayFlow only when a profile is active, so
        // Setup with no profile falls through to the profile list.
        currentScreen !is Screen.Profiles && profile != null -> PlayFlow(
            profile = profile,
            screen = currentScreen,
            onNavigate = { screen = it },
            fx = fx,
            onHome = {
                active = null
                screen = Screen.Profiles
            },
        )
        else -> ProfilesScreen(
            profiles = all,
            language = language,
            onChoose = { active = it; screen = Screen.Setup },
            onCreate = { screen = Screen.EditProfile(null) },
            onEdit = { screen = Screen.EditProfile(it) },
            onLanguageChange = {
                // DE: Sprache setzen und die Activity neu erzeugen, damit
                // bereits sichtbare Screens mitziehen.
                // EN: Apply the language and recreate the Activity so
                // already-visible screens pick up the change.
                AppLocale.select(context, it)
                (context as? MainActivity)?.recreate()
            },
            onOpenModules = { screen = Screen.Modules },
            onOpenBackup = { screen = Screen.Backup },
        )
    }
}

/** DE: Der eigentliche Spiel-Ablauf (Setup → Quiz → Result → History) fuer
 *  ein angemeldetes Profil. EN: The actual play flow for a logged-in profile. */
@Composable
private fun PlayFlow(
    profile: Profile,
    screen: Screen,
    onNavigate: (Screen) -> Unit,
    fx: SoundFx,
    onHome: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the profile id, so switching profiles builds new stores and reloads that profile's
    // settings.
    val settingsStore = remember(profile.id) { SettingsStore(context, profile.id) }
    val historyStore = remember(profile.id) { HistoryStore(context, profile.id) }
    var settings by remember(profile.id) { mutableStateOf(settingsStore.load()) }
    // History starts empty and is read from storage only when the history screen is opened.
    var history by remember(profile.id) { mutableStateOf<List<RoundRecord>>(emptyList()) }

    fun startRound() {
        val tasks = TaskFactory.generate(settings)
        // With an empty task list nothing happens and the user stays on the current screen.
        if (tasks.isNotEmpty()) {
            // For example, configs {add: help on, 30 s; sub: help off, 0 s} give help = {add} and
            // limits = {add: 30, sub: 0}.
            val help = settings.configs.filterValues { it.visualHelp }.keys
            val limits = settings.configs.mapValues { it.value.timePressureSeconds }
            onNavigate(Screen.Quiz(tasks, settings.label, help, limits))
        }
    }

    fun openHistory() {
        history = historyStore.load()
        onNavigate(Screen.History)
    }

    when (screen) {
        is Screen.Setup -> {
            // DE: Im Setup-Screen fuehrt "Zurueck" zur Profilliste, nicht
            // frueherer Verlauf. EN: On the setup screen, back goes home to
            // the profile list, it does not navigate any further back.
            BackHandler { onHome() }
            SetupScreen(
                profile = profile,
                settings = settings,
                onSettingsChange = { settings = it; settingsStore.save(it) },
                onStart = ::startRound,
                onHistory = ::openHistory,
                onSwitchProfile = onHome,
                onWebModules = { onNavigate(Screen.Modules) },
            )
        }
        is Screen.Quiz -> QuizScreen(
            tasks = screen.tasks,
            configLabel = screen.configLabel,
            helpOps = screen.helpOps,
            timeLimits = screen.timeLimits,
            sound = fx,
            onFinished = {
                historyStore.add(it)
                onNavigate(Screen.Result(it))
            },
            onQuit = { onNavigate(Screen.Setup) },
        )
        is Screen.Result -> {
            // Back from the result goes to setup instead of replaying the finished quiz.
            BackHandler { onNavigate(Screen.Setup) }
            ResultScreen(
                round = screen.round,
                fx = fx,
                onRetry = ::startRound,
                onChangeConfig = { onNavigate(Screen.Setup) },
                onShowHistory = ::openHistory,
            )
        }
        is Screen.History -> HistoryScreen(
            profile = profile,
            records = history,
            onBack = { onNavigate(Screen.Setup) },
            onClear = { historyStore.clear(); history = emptyList() },
        )
        is Screen.WebModule -> WebModuleScreen(
            shellId = screen.module.id,
            shellBasePath = screen.module.basePath,
            contentId = screen.contentId,
            profileId = profile.id,
            onSession = { ModuleHistoryStore(context, profile.id).add(it) },
            onBack = { onNavigate(Screen.Modules) },
        )
        else -> Unit
    }
}
