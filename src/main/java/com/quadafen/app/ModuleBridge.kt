/*
 * Receives calls from a WebView's JavaScript and forwards session JSON and error messages to the
 * callbacks on the main thread, while progress reports are dropped.
 */
package com.quadafen.app

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class ModuleBridge(
    private val session: (String) -> Unit,
    private val failure: (String) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    @JavascriptInterface fun onSession(json: String) = main.post { session(json) }
    @JavascriptInterface fun onError(message: String) = main.post { failure(message) }
    @JavascriptInterface fun onProgress(done: Int, total: Int) = Unit
}
