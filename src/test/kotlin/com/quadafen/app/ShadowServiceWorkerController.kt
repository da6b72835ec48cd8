/*
 * Its getInstance hands out one controller held in the companion object, so every caller gets the
 * same settings object and reads back whatever was set on it. The settings start with cache mode
 * 0, content and file access allowed, and network loads not blocked.
 */
package com.quadafen.app

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric, the Android host
 * here, does not shadow: it keeps the settings that the app gives it.
 */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val settings = object : ServiceWorkerWebSettings() {
            private var cacheMode = 0
            private var contentAccess = true
            private var fileAccess = true
            private var blockNetwork = false
            override fun setCacheMode(mode: Int) { cacheMode = mode }
            override fun getCacheMode() = cacheMode
            override fun setAllowContentAccess(allow: Boolean) { contentAccess = allow }
            override fun getAllowContentAccess() = contentAccess
            override fun setAllowFileAccess(allow: Boolean) { fileAccess = allow }
            override fun getAllowFileAccess() = fileAccess
            override fun setBlockNetworkLoads(flag: Boolean) { blockNetwork = flag }
            override fun getBlockNetworkLoads() = blockNetwork
        }
        private val controller = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings() = settings
            // The client passed in is ignored.
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
