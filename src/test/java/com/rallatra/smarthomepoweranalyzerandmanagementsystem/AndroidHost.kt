package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part that Robolectric 4.18.1 leaves out: Android creates the content providers that the
 * manifest declares before any of the app's code runs, and WorkManager and Firebase start through them.
 */
object AndroidHost {

    private fun clearStatic(type: Class<*>, field: String) =
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    @Suppress("UNCHECKED_CAST")
    fun createManifestProviders() {
        // One JVM runs many tests: forget the previous test's application before the providers start again.
        FirebaseApp.clearInstancesForTest()
        clearStatic(AppInitializer::class.java, "sInstance")
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
        WorkManagerImpl.setDelegate(null)

        val app = RuntimeEnvironment.getApplication()
        val providers = app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
        for (provider in providers.sortedByDescending { it.initOrder }) {
            Robolectric.setupContentProvider(
                Class.forName(provider.name) as Class<ContentProvider>,
                provider.authority,
            )
        }
    }

    /** The dashboard's `Android` bridge as the page at [url] sees it, the page's part that a WebView would play. */
    fun bridgeOnPage(url: String): MainActivity.AndroidBridge {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = main.requireViewById<WebView>(R.id.webView)
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        return shadowOf(webView).getJavascriptInterface("Android") as MainActivity.AndroidBridge
    }

    /** A main-frame request for [url], as the WebView hands it to its client. */
    fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
