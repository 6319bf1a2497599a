/*
 * Runs the web sign-in flow in a WebView and hands off to native screens when it ends. onCreate
 * picks a route from the intent, restores saved session cookies and loads that route. Each
 * finished page saves its cookies again. The navigation hook catches custom landing and logout
 * links and portal dashboard URLs; the dashboard case stores user details and starts MainActivity.
 * A main-frame error switches once to a fallback base URL, then shows the error box. A web camera
 * request is held in a field while the system permission dialog is open and is answered in the
 * result callback.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.rallatra.smarthomepoweranalyzerandmanagementsystem.databinding.ActivityAuthWebviewBinding

import java.util.Locale

class AuthWebViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAuthWebviewBinding
    /**
     * Set after one switch to a fallback base URL, so a second main-frame error shows the error
     * box instead of switching again; Retry resets it.
     */
    private var fallbackTried: Boolean = false
    /**
     * Route used for fallback reloads, Retry and the error text; stays the login page unless
     * onCreate resolves another.
     */
    private var currentRoute: String = "login.php"
    /**
     * Holds one web camera request while the system dialog is open; a newer request replaces an
     * older unanswered one.
     */
    private var pendingCameraPermissionRequest: PermissionRequest? = null

    companion object {
        /**
         * onRequestPermissionsResult acts only on this code and ignores all others.
         */
        private const val CAMERA_PERMISSION_REQUEST_CODE = 2002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAuthWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // An explicit LOAD_ROUTE extra wins; otherwise the route comes from a full url extra, and
        // a missing url extra is read as empty.
        currentRoute = AppWeb.normalizeRoute(
            intent.getStringExtra("LOAD_ROUTE")
                ?: AppWeb.routeFromUrl(intent.getStringExtra("url").orEmpty()),
        )

        // Restored before the first load so the first request already carries the saved session
        // cookies.
        SessionCookieStore.restore(this)
        setupBackHandling()

        val ws = binding.webView.settings
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        ws.loadsImagesAutomatically = true
        ws.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(binding.webView, true)

        binding.webView.setBackgroundColor(Color.WHITE)
        // History is cleared so Back starts from this screen's first page; clearCache(false) drops
        // only the in-memory cache and keeps disk files.
        binding.webView.clearHistory()
        binding.webView.clearCache(false)

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return

                val resources = request.resources
                // resources may be null; comparing with true turns that into false, so such
                // requests are denied.
                val askingForCamera =
                    resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) == true

                if (!askingForCamera) {
                    request.deny()
                    return
                }

                runOnUiThread {
                    if (
                        ActivityCompat.checkSelfPermission(
                            this@AuthWebViewActivity,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        // Parked here until the system dialog result arrives in
                        // onRequestPermissionsResult.
                        pendingCameraPermissionRequest = request
                        ActivityCompat.requestPermissions(
                            this@AuthWebViewActivity,
                            arrayOf(Manifest.permission.CAMERA),
                            CAMERA_PERMISSION_REQUEST_CODE
                        )
                    }
                }
            }
        }

        binding.webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.progress.visibility = View.VISIBLE
                binding.errorBox.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progress.visibility = View.GONE
                // Cookies for the finished URL are saved and flushed on every page load, so the
                // session outlives a process restart.
                SessionCookieStore.persistFrom(this@AuthWebViewActivity, url)
                CookieManager.getInstance().flush()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                return handleNavigation(request?.url?.toString())
            }

            // The older URL-string overload goes to the same handler, so both WebView callback
            // styles behave alike.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleNavigation(url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Only main-frame failures count; a failed image or script leaves the page as it
                // is.
                if (request?.isForMainFrame == true) {
                    // Example: on the first failure with a fallback available, the flag is set,
                    // the saved base index is advanced and currentRoute is reloaded on the new
                    // base. A second failure, or one with no fallback, shows the error box.
                    if (!fallbackTried && AppWeb.hasFallback(AppWeb.getBaseIndex(this@AuthWebViewActivity))) {
                        fallbackTried = true
                        AppWeb.setBaseIndex(
                            this@AuthWebViewActivity,
                            AppWeb.nextBaseIndex(AppWeb.getBaseIndex(this@AuthWebViewActivity)),
                        )
                        binding.webView.loadUrl(AppWeb.buildUrl(this@AuthWebViewActivity, currentRoute))
                    } else {
                        // The WebView's built-in error page is swapped for a blank white page
                        // before the native error box appears.
                        clearWebViewErrorPage(view)
                        binding.progress.visibility = View.GONE
                        binding.errorBox.visibility = View.VISIBLE
                        binding.errorText.text = friendlyErrorMessage()
                    }
                }
            }
        }

        binding.btnRetry.setOnClickListener {
            // Clearing the flag lets this attempt try the fallback base again, and cookies are
            // restored before reloading.
            fallbackTried = false
            binding.errorBox.visibility = View.GONE
            SessionCookieStore.restore(this)
            binding.webView.loadUrl(AppWeb.buildUrl(this, currentRoute))
        }

        val url = AppWeb.buildUrl(this, currentRoute)
        binding.webView.loadUrl(url)
    }

    override fun onPause() {
        // Saves cookies for the current page before the activity may be killed in the background.
        SessionCookieStore.persistFrom(this, binding.webView.url)
        CookieManager.getInstance().flush()
        super.onPause()
    }

    private fun handleNavigation(url: String?): Boolean {
        // false lets the WebView load the URL itself; true means this activity handled it and the
        // WebView loads nothing.
        if (url.isNullOrBlank()) return false
        // Lowercased only for the scheme checks; the original url is still what gets parsed below.
        val normalized = url.lowercase(Locale.ROOT)

        if (
            normalized.startsWith("rallatra://landing") ||
            normalized.startsWith("rallatra://logout")
        ) {
            openLandingScreen(clearSession = true)
            return true
        }

        val uri = Uri.parse(url)
        val path = uri.path.orEmpty().lowercase(Locale.ROOT)
        // A URL counts as coming from the portal only if its scheme and host match one of the base
        // URLs; ports and paths are not compared.
        val fromPortal = AppWeb.ALL_BASE_URLS.map { Uri.parse(it) }
            .any { it.scheme == uri.scheme && it.host.equals(uri.host, ignoreCase = true) }
        if (
            fromPortal && (path.endsWith("/dashboard.php") || path.endsWith("/app/home.php"))
        ) {
            // A missing or non-numeric user_id becomes 0, so no id is stored and the token user is
            // not set.
            val userId = uri.getQueryParameter("user_id")?.toIntOrNull() ?: 0
            val userName = uri.getQueryParameter("user_name")
            val userEmail = uri.getQueryParameter("user_email")

            // logged_in is always written; name and email are written only when non-blank, so
            // older stored values otherwise remain.
            getSharedPreferences("rallatra_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("logged_in", true)
                .apply {
                    if (userId > 0) putInt("user_id", userId)
                    if (!userName.isNullOrBlank()) putString("user_name", userName)
                    if (!userEmail.isNullOrBlank()) putString("user_email", userEmail)
                    // Inside this scope block, apply() is the editor's asynchronous commit, not
                    // Kotlin's scope function.
                    apply()
                }

            if (userId > 0) {
                TokenUploader.setUserId(applicationContext, userId)
            }

            // Clearing the task leaves MainActivity as the only screen, so Back cannot return to
            // the login page.
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("LOAD_ROUTE", "dashboard.php")
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
            finish()
            return true
        }

        return false
    }

    private fun setupBackHandling() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // While the error box is showing, Back leaves for the landing screen instead
                    // of stepping back through the failed history.
                    if (binding.errorBox.visibility == View.VISIBLE) {
                        openLandingScreen(clearSession = false)
                        return
                    }
                    if (binding.webView.canGoBack()) {
                        binding.webView.goBack()
                    } else {
                        openLandingScreen(clearSession = false)
                    }
                }
            },
        )
    }

    private fun openLandingScreen(clearSession: Boolean) {
        if (clearSession) {
            // Logout removes every key in this preferences file, clears the token user, stops
            // threshold alerts and drops the saved cookies before leaving.
            getSharedPreferences("rallatra_prefs", Context.MODE_PRIVATE).edit().clear().apply()
            TokenUploader.clearUser(applicationContext)
            ThresholdAlertScheduler.stop(applicationContext)
            SessionCookieStore.clear(this)
        }
        val intent = Intent(this, LandingActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun clearWebViewErrorPage(view: WebView?) {
        // Any exception from stopping or replacing the page is ignored.
        runCatching {
            view?.stopLoading()
            view?.loadDataWithBaseURL(null, "<html><body style='background:#ffffff;'></body></html>", "text/html", "UTF-8", null)
        }
    }

    private fun friendlyErrorMessage(): String {
        return if (!NetworkUtils.isOnline(this)) {
            // The query string is cut off before matching, so register.php?x=1 still gets the
            // registration text; any other route gets the login text.
            when (currentRoute.substringBefore('?')) {
                "register.php" -> "No internet connection. Please reconnect, then tap Retry to open the registration page."
                "manual.php" -> "No internet connection. Please reconnect, then tap Retry to open the user manual."
                else -> "No internet connection. Please reconnect, then tap Retry to open the login page."
            }
        } else {
            when (currentRoute.substringBefore('?')) {
                "register.php" -> "The registration page is unavailable right now. Please tap Retry in a moment."
                "manual.php" -> "The user manual is unavailable right now. Please tap Retry in a moment."
                else -> "The login page is unavailable right now. Please tap Retry in a moment."
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) return

        // An empty result array, as happens when the dialog is cancelled, counts as denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED

        val pendingRequest = pendingCameraPermissionRequest
        // Cleared before answering, so the stored request is answered at most once.
        pendingCameraPermissionRequest = null

        if (granted) {
            pendingRequest?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            pendingRequest?.deny()
            Toast.makeText(
                this,
                "Camera permission is required to scan WiFi QR codes.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
