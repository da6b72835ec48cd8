/*
 * Hosts a web-based exercise module inside a Compose screen, answering every page request from APK
 * assets or per-module files on disk rather than the network. The composable first shows a
 * language picker. Once the round starts, it creates a WebView whose client routes each request
 * through serveModuleResource and whose bridge delivers the finished session JSON. parseSession
 * turns that JSON into a WebSession, onSession persists it, and only then does the screen switch
 * to a results view; parse or save failures show an error view instead. Back presses during a
 * running round call the page's pause hook and open a quit dialog.
 */
package com.quadafen.app

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ServiceWorkerController
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONObject

/**
 * Origin under which module pages are loaded; the client refuses requests to any other host and
 * cancels navigations away from it.
 */
private const val MODULE_BASE = "https://modules.example/"
private const val MODULE_HOST = "modules.example"
private const val WEB_TAG = "KatiWeb"

/**
 * Maps a request URI to a response. Foreign origins get 403 with an empty body. Paths under
 * installed-modules/ are read from filesDir, other paths from APK assets. Any exception inside
 * runCatching, including a failed require or a missing asset, becomes a 404.
 */
private fun serveModuleResource(context: Context, uri: Uri): WebResourceResponse {
    if (uri.scheme != "https" || !uri.host.equals(MODULE_HOST, ignoreCase = true) || uri.port != -1) {
        return WebResourceResponse(
            "text/plain",
            "utf-8",
            403,
            "Offline only",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0))
        )
    }

    // Leading slashes are stripped so the path is relative, e.g. /player/embed.html becomes
    // player/embed.html, which is the form AssetManager.open takes.
    val assetPath = uri.path.orEmpty().trimStart('/')
    return runCatching {
        val stream = if (assetPath.startsWith("installed-modules/")) {
            // limit = 3 keeps the rest of the path whole: installed-modules/abc/lib/x.js splits
            // into installed-modules, abc and lib/x.js. The middle part must match ModuleStore.ID.
            val parts = assetPath.split('/', limit = 3)
            require(parts.size == 3 && ModuleStore.ID.matches(parts[1]))
            // Both files are canonicalized so .. segments and symlinks are resolved before
            // comparison. The prefix check then rejects anything outside the module directory,
            // e.g. ../other/x.js, as well as the root itself. isFile rejects directories and
            // missing files.
            val root = File(context.filesDir, "modules/${parts[1]}").canonicalFile
            val file = File(root, parts[2]).canonicalFile
            require(file.path.startsWith(root.path + File.separator) && file.isFile)
            file.inputStream()
        } else {
            // AssetManager.open throws for a missing asset, which the getOrElse below turns into a
            // 404.
            context.assets.open(assetPath)
        }
        Log.i(WEB_TAG, "module resource ok: $assetPath")
        // The MIME type comes only from the file extension, and utf-8 is declared even for binary
        // types.
        WebResourceResponse(mimeFor(assetPath), "utf-8", stream)
    }.getOrElse {
        Log.w(WEB_TAG, "asset 404: $assetPath")
        WebResourceResponse(
            "text/plain",
            "utf-8",
            404,
            "Nema",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0))
        )
    }
}

/**
 * Both the current and the deprecated overload of each callback share one implementation, so
 * WebView builds that call the string forms behave the same.
 */
private class ModuleWebViewClient(
    private val context: Context,
) : WebViewClient() {
    /**
     * A response is always returned, never null, so no request falls through to WebView's own
     * loading.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest,
    ): WebResourceResponse = serveModuleResource(context, request.url)

    @Suppress("DEPRECATION")
    override fun shouldInterceptRequest(
        view: WebView?,
        url: String,
    ): WebResourceResponse = serveModuleResource(context, Uri.parse(url))

    /**
     * Returning true cancels the navigation, so links to other hosts go nowhere. Same-host
     * navigations proceed and are again answered by shouldInterceptRequest.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest,
    ): Boolean = request.url.host != MODULE_HOST

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String,
    ): Boolean = Uri.parse(url).host != MODULE_HOST
}

/**
 * Forwards page console output to logcat under the screen's tag; returning true marks each message
 * as handled.
 */
private class ModuleWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        val location = "${message.sourceId()}:${message.lineNumber()}"
        Log.i(WEB_TAG, "js [${message.messageLevel()}] $location: ${message.message()}")
        return true
    }
}

/**
 * Suffix match is case-sensitive: x.JS falls through to application/octet-stream.
 */
private fun mimeFor(path: String): String = when {
    path.endsWith(".html") -> "text/html"
    path.endsWith(".js") || path.endsWith(".mjs") -> "text/javascript"
    path.endsWith(".json") -> "application/json"
    path.endsWith(".css") -> "text/css"
    path.endsWith(".svg") -> "image/svg+xml"
    else -> "application/octet-stream"
}

/**
 * Counts only attempted results, meaning attempts > 0 or timedOut. For example, items {attempts:2,
 * firstTry:true}, {attempts:0} and {timedOut:true} give first = 1 and total = 2. Tags come only
 * from attempted items and are deduplicated in first-seen order. A missing durationMs gives 0. Any
 * exception in the block, such as a missing results, shell.id or content.id, or one thrown by
 * GardenArcadeResult.summary, yields null.
 */
fun parseSession(json: String): WebSession? = runCatching {
    val root = JSONObject(json)
    val results = root.getJSONArray("results")
    var first = 0
    var total = 0
    val tags = linkedSetOf<String>()
    for (i in 0 until results.length()) {
        val item = results.getJSONObject(i)
        val attempted = item.optInt("attempts") > 0 || item.optBoolean("timedOut")
        if (!attempted) continue
        total += 1
        if (item.optBoolean("firstTry")) first += 1
        val skillTags = item.optJSONArray("skillTags")
        if (skillTags != null) for (j in 0 until skillTags.length()) tags += skillTags.getString(j)
    }
    WebSession(
        root.getJSONObject("shell").getString("id"),
        root.getJSONObject("content").getString("id"),
        first,
        total,
        root.optLong("durationMs"),
        tags.toList(),
        GardenArcadeResult.summary(root)
    )
}.getOrNull()

/**
 * Shows a setup card until roundPrepared is set, then an error view, a results view or the live
 * WebView, in that order of precedence. roundPrepared is saveable and keyed on the four ids, so it
 * survives recreation but resets when another module is opened. The other state is plain remember
 * and is lost on recreation.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebModuleScreen(
    shellId: String,
    shellBasePath: String,
    contentId: String,
    profileId: String,
    onSession: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val finished = remember { mutableStateOf<WebSession?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val pauseRequested = remember { mutableStateOf(false) }
    // Holds the live view so the pause effect can reach it; onRelease clears it only if it still
    // points at the released instance.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Starts from the stored preference and is written back only when Start is pressed.
    val selectedExerciseLocale = remember { mutableStateOf(ExerciseLanguagePreferences.selectedLocaleTag(context)) }
    val roundPrepared = rememberSaveable(shellId, shellBasePath, contentId, profileId) { mutableStateOf(false) }
    val languageLabels = remember(context) {
        // Every supported language needs a non-null localeTag; a null one throws here.
        ExerciseLanguagePreferences.supportedLanguages.associate { option -> option.localeTag!! to context.getString(option.displayNameRes) }
    }
    // Reruns whenever the flag changes. Only the true value calls the page's pause hook, and the
    // optional call ?.() does nothing if the page defines none.
    LaunchedEffect(pauseRequested.value) {
        if (pauseRequested.value) webView.value?.evaluateJavascript("window.quadafenPause?.()", null)
    }
    // During a live round (prepared, no result, no error), back opens the quit dialog. In the
    // setup, result and error views it leaves at once.
    fun requestBack() {
        if (roundPrepared.value && finished.value == null && error.value == null) pauseRequested.value = true else onBack()
    }
    // System back takes the same path as the toolbar button below.
    BackHandler { requestBack() }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = ::requestBack) { Text(stringResource(R.string.action_back)) }
            Spacer(Modifier.weight(1f))
            Text(shellId, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(end = 12.dp))
        }

        val session = finished.value
        val errorValue = error.value
        if (!roundPrepared.value) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        StoreChoice(stringResource(R.string.module_host_exercise_language), selectedExerciseLocale.value, languageLabels, true) { selectedExerciseLocale.value = it }
                        Text(stringResource(R.string.module_host_exercise_language_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        // Start saves the chosen locale before the WebView factory reads
                        // selectedExerciseLocale, so the URL carries that choice.
                        Button(
                            onClick = {
                                ExerciseLanguagePreferences.select(context, selectedExerciseLocale.value)
                                roundPrepared.value = true
                            },
                            modifier = Modifier.fillMaxWidth().height(54.dp)
                        ) { Text(stringResource(R.string.setup_start)) }
                    }
                }
            }
        } else when {
            // The error view is checked first, so a bridge error wins over a finished session.
            errorValue != null -> Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.module_host_error_title), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(errorValue, fontSize = 13.sp, color = wrongRed)
            }
            session != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🎉", fontSize = 64.sp)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.module_host_finished), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(16.dp))
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer), elevation = CardDefaults.cardElevation(0.dp)) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.Top) {
                        // score is the first-try count and total is the number of attempted
                        // results, both from parseSession.
                        Text("${session.score} / ${session.total}", fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
                        Text(stringResource(R.string.module_host_first_try_duration, formatDurationLocalized(session.durationMs)), fontSize = 14.sp)
                        Spacer(Modifier.height(10.dp))
                        Text(stringResource(R.string.module_host_shell, session.shell), fontSize = 13.sp)
                        Text(stringResource(R.string.module_host_content, session.content), fontSize = 13.sp)
                        Text(stringResource(R.string.module_host_tags, session.tags.joinToString(", ")), fontSize = 13.sp)
                    }
                }
                // Shown only when GardenArcadeResult.summary produced a value.
                session.arcade?.let { arcade ->
                    Spacer(Modifier.height(12.dp))
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(stringResource(R.string.module_host_arcade_title), fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.modules_arcade_score, arcade.score))
                            Text(stringResource(R.string.modules_arcade_coverage, arcade.claimedCells, arcade.availableCells, arcade.coveragePercent))
                            Text(stringResource(R.string.module_host_gardens_completed, arcade.boardsCompleted))
                            Text(stringResource(R.string.modules_arcade_motor_misses, arcade.motorMisses))
                            Text(stringResource(R.string.modules_arcade_cleanup, formatDurationLocalized(arcade.cleanupMs)))
                            Text(stringResource(R.string.module_host_arcade_explanation), fontSize = 13.sp)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Leaving the results view goes through onBack, not requestBack, so no dialog
                // appears.
                Button(onClick = onBack, modifier = Modifier.fillMaxWidth().height(54.dp)) { Text(stringResource(R.string.module_host_continue_setup)) }
            }
            else -> AndroidView(
                modifier = Modifier.fillMaxSize(),
                onRelease = { view ->
                    view.stopLoading()
                    view.removeJavascriptInterface("AndroidBridge")
                    view.destroy()
                    if (webView.value === view) webView.value = null
                },
                factory = { context ->
                    val moduleLanguages = modulePlayerLocales(AppLocale.webViewLanguageTag(context), selectedExerciseLocale.value)
                    WebView(context).apply {
                        // Published as soon as the view exists so a pause request can reach it.
                        webView.value = this
                        // ServiceWorkerController is a process-wide singleton, so these settings
                        // apply to service workers from every WebView in the app.
                        ServiceWorkerController.getInstance().serviceWorkerWebSettings.apply {
                            blockNetworkLoads = true
                            allowContentAccess = false
                            allowFileAccess = false
                        }
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // File and content access are off and network loads blocked, so page
                        // content reaches the page only through the intercepting client.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.blockNetworkLoads = true
                        settings.blockNetworkImage = true
                        // Lets module media start without a tap.
                        settings.mediaPlaybackRequiresUserGesture = false
                        webViewClient = ModuleWebViewClient(context)
                        webChromeClient = ModuleWebChromeClient()
                        // The first callback receives the session JSON; the second receives an
                        // error string that is shown verbatim. The interface is added before
                        // loadUrl so it already exists on the first page load.
                        addJavascriptInterface(ModuleBridge({ json ->
                            val parsed = parseSession(json)
                            // Invalid JSON shows an error and onSession is never called.
                            if (parsed == null) {
                                error.value = context.getString(R.string.module_host_invalid_result)
                                return@ModuleBridge
                            }
                            // The finished screen is shown only after the session was saved;
                            // a failed save is reported as an error instead.
                            runCatching { onSession(json) }.onFailure {
                                // The exception message is appended, or nothing if it has none.
                                error.value = context.getString(R.string.module_host_save_failed, it.message.orEmpty())
                            }.onSuccess { finished.value = parsed }
                        }, { error.value = it }), "AndroidBridge")
                        // Each value is URI-encoded so ids with spaces or & do not break the
                        // query; e.g. a b&c becomes a%20b%26c.
                        loadUrl(
                            MODULE_BASE + "player/embed.html" +
                                "?shell=" + Uri.encode(shellId) +
                                "&shellBase=" + Uri.encode(shellBasePath) +
                                "&content=" + Uri.encode(contentId) +
                                "&profile=" + Uri.encode(profileId) +
                                "&uiLocale=" + Uri.encode(moduleLanguages.uiLocale) +
                                "&contentLocale=" + Uri.encode(moduleLanguages.contentLocale)
                        )
                    }
                }
            )
        }
    }
    // Dismiss and Cancel only clear the flag. That reruns the effect at the top, which does
    // nothing on false, so no resume call is sent to the page. Quit also leaves through onBack.
    if (pauseRequested.value) {
        AlertDialog(
            onDismissRequest = { pauseRequested.value = false },
            title = { Text(stringResource(R.string.module_host_quit_title)) },
            text = { Text(stringResource(R.string.module_host_quit_body)) },
            confirmButton = { TextButton(onClick = { pauseRequested.value = false; onBack() }) { Text(stringResource(R.string.module_host_quit)) } },
            dismissButton = { TextButton(onClick = { pauseRequested.value = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}
