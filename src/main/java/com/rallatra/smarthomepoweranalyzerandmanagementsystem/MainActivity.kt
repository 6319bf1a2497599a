/*
 * Hosts the app's web pages in a WebView and keeps the local login state, dashboard snapshots and
 * notifications in step with what those pages do. onCreate picks a starting route from the intent
 * extras or the stored "logged_in" flag and loads it. The WebViewClient then tracks each load: it
 * marks the session logged in when a dashboard page finishes, and it tears the session down on
 * logout pages or when an injected script finds login text. While the live dashboard is visible, a
 * main-thread Handler keeps drawing the WebView into a bitmap for DashboardCache, and
 * handleMainFrameFailure shows that bitmap as an offline preview when loading fails. Pages call
 * native code through the AndroidBridge object named "Android", and most of its methods return
 * early unless bridgeOriginAllowed, set in onPageStarted, is true.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.rallatra.smarthomepoweranalyzerandmanagementsystem.databinding.ActivityMainBinding
import kotlin.random.Random

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * Shared store for the "logged_in" flag and the user's id, name, email and device MAC.
     * onCreate, onResume and back handling read it, the bridge and onPageFinished write it, and
     * clearAppSession empties it.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("rallatra_prefs", MODE_PRIVATE)
    }

    /**
     * Bound to the main looper so the snapshot runnable can draw the WebView on the UI thread.
     */
    private val snapshotHandler = Handler(Looper.getMainLooper())
    private lateinit var dashboardOfflinePreviewView: ImageView
    private lateinit var offlineBannerView: TextView

    /**
     * Holds a page's camera request while the runtime CAMERA prompt (request code 2001) is open;
     * onRequestPermissionsResult grants or denies it and then clears it.
     */
    private var pendingCameraPermissionRequest: PermissionRequest? = null
    private var awaitingInPageBackResult: Boolean = false
    private var welcomeShownThisLaunch: Boolean = false

    private var openedFromLanding = false
    private var openedFromNotification = false

    /**
     * Relative page name, possibly with a query; route checks compare only the part before '?', so
     * "dashboard.php?x=1" counts as the dashboard.
     */
    private var currentRoute: String = "login.php"

    /**
     * Volatile because onPageStarted writes it on the UI thread while JavascriptInterface methods
     * read it on a WebView background thread.
     */
    @Volatile
    private var bridgeOriginAllowed: Boolean = false

    /**
     * Reschedules itself every 5000 ms only while the live dashboard is showing. For example,
     * after a dashboard load the captures fall at 2000, 7000 and 12000 ms; leaving the dashboard
     * or showing the offline preview ends the chain until startDashboardSnapshots restarts it.
     */
    private val dashboardSnapshotRunnable = object : Runnable {
        override fun run() {
            captureDashboardSnapshot()
            if (isViewingLiveDashboard()) {
                snapshotHandler.postDelayed(this, 5000L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        dashboardOfflinePreviewView = binding.dashboardOfflinePreview
        offlineBannerView = binding.offlineBanner

        // The channel has to exist before any notification is posted, including ones the bridge
        // raises.
        NotificationHelper.ensureChannel(this)
        FcmBootstrap.init(this)
        ThresholdAlertScheduler.start(applicationContext)

        openedFromLanding = intent.getBooleanExtra("OPENED_FROM_LANDING", false)
        openedFromNotification = intent.getBooleanExtra("OPENED_FROM_NOTIFICATION", false)

        setupWebView()
        setupButtons()
        setupBackHandling()

        // An explicit LOAD_ROUTE wins after normalization; without one, a stored login goes to the
        // dashboard and anything else goes to the login page.
        val requestedRoute = intent.getStringExtra("LOAD_ROUTE")
        currentRoute = when {
            !requestedRoute.isNullOrBlank() -> AppWeb.normalizeRoute(requestedRoute)
            prefs.getBoolean("logged_in", false) -> "dashboard.php"
            else -> "login.php"
        }

        // A launch from a notification always opens the dashboard, even if LOAD_ROUTE named
        // another page.
        if (openedFromNotification) {
            currentRoute = "dashboard.php"
        }

        loadCurrentRoute()
    }

    override fun onResume() {
        super.onResume()
        // Every return to the foreground re-checks that the page is not a login screen and
        // re-syncs the push token. On the dashboard it also greets the user and asks the page to
        // request notification permission through the bridge.
        checkSessionStillValid()
        NotificationPermissionHelper.requestIfNeeded(this)
        TokenUploader.syncCurrentToken(applicationContext)

        if (prefs.getBoolean("logged_in", false) &&
            currentRoute.substringBefore('?') == "dashboard.php"
        ) {
            showWelcomeOncePerLaunch()
            injectRallaTraBridge()
        }
    }

    override fun onDestroy() {
        // Stops the snapshot chain so the runnable never draws a destroyed WebView.
        snapshotHandler.removeCallbacks(dashboardSnapshotRunnable)
        super.onDestroy()
    }

    private fun setupButtons() {
        // Retry hides both the error box and the offline preview before reloading the same route.
        binding.btnRetry.setOnClickListener {
            binding.errorBox.visibility = View.GONE
            showLiveDashboardWebView()
            loadCurrentRoute()
        }

        binding.btnOpenBrowser.setOnClickListener {
            val url = AppWeb.buildUrl(this, currentRoute)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
                Toast.makeText(this, "No browser found.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupBackHandling() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back presses are ignored while an in-page back result is pending.
                if (awaitingInPageBackResult) return
                val isDashboard = currentRoute.substringBefore('?') == "dashboard.php"
                // On the live dashboard the page gets first chance at the back press;
                // tryHandleDashboardOverlayBack reports false, so control falls through to
                // handleStandardBack.
                val isOverlayPageOpen = isDashboard &&
                        binding.webView.visibility == View.VISIBLE

                if (isOverlayPageOpen) {
                    tryHandleDashboardOverlayBack { handled ->
                        if (!handled) handleStandardBack()
                    }
                    return
                }
                handleStandardBack()
            }
        })
    }

    /**
     * Checks run in priority order: error box, then offline preview, then WebView history, then
     * the login or register page going back to LandingActivity, and otherwise the task moves to
     * the background. For example, on the dashboard with no history the activity stays alive
     * behind the launcher.
     */
    private fun handleStandardBack() {
        if (binding.errorBox.visibility == View.VISIBLE) {
            navigateBackInsideApp(currentRoute.substringBefore('?') == "dashboard.php")
            return
        }

        if (dashboardOfflinePreviewView.visibility == View.VISIBLE) {
            moveTaskToBack(true)
            return
        }

        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            return
        }

        if (currentRoute == "login.php" || currentRoute == "register.php") {
            startActivity(Intent(this, LandingActivity::class.java))
            finish()
            return
        }

        moveTaskToBack(true)
    }

    private fun navigateBackInsideApp(fromDashboard: Boolean) {
        // A logged-in or dashboard user is only backgrounded; a logged-out user returns to
        // LandingActivity, and this activity finishes.
        if (fromDashboard || prefs.getBoolean("logged_in", false)) {
            moveTaskToBack(true)
            return
        }
        startActivity(Intent(this, LandingActivity::class.java))
        finish()
    }

    private fun setupWebView() {
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // The name "Android" is the window object that injectRallaTraBridge and page scripts call
        // into.
        binding.webView.addJavascriptInterface(AndroidBridge(), "Android")

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Only video-capture requests are considered, and only that resource is granted
                // even if audio was also asked for; any other request is denied, and a null
                // request is left alone.
                val resources = request?.resources ?: emptyArray<String>()
                val asksForCamera = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)

                if (request != null && asksForCamera) {
                    runOnUiThread {
                        val hasCamera = ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED

                        if (hasCamera) {
                            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        } else {
                            pendingCameraPermissionRequest = request
                            ActivityCompat.requestPermissions(
                                this@MainActivity,
                                arrayOf(Manifest.permission.CAMERA),
                                2001
                            )
                        }
                    }
                } else {
                    request?.deny()
                }
            }
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A link to another host opens outside the app, and returning true keeps the
                // WebView from loading it.
                val url = request?.url?.toString().orEmpty()
                if (url.isNotEmpty() && !isAppOrigin(url)) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) {
                        Toast.makeText(this@MainActivity, "No browser found.", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }
                // Returning false lets the WebView load the logout page; 250 ms later the local
                // session is cleared and LandingActivity replaces this activity.
                if (url.contains("logout.php", ignoreCase = true)) {
                    view?.postDelayed({
                        clearAppSession()
                        startActivity(Intent(this@MainActivity, LandingActivity::class.java))
                        finish()
                    }, 250)
                    return false
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Recomputed on every navigation, so the bridge works only while the page being
                // loaded is on the same host as the app's base URL.
                bridgeOriginAllowed = isAppOrigin(url)
                // Each page start hides the offline preview, which also lets a later dashboard
                // load restart snapshots.
                showLiveDashboardWebView()
                binding.progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progress.visibility = View.GONE
                val pageUrl = url.orEmpty()
                val isLogoutPage = pageUrl.contains("logout.php", true)
                // The root counts as either a URL ending in "index.php" or one ending in "/".
                val isRootPage = pageUrl.endsWith("index.php") || pageUrl.endsWith("/")

                // When no session is stored, a logout or root page just leaves for
                // LandingActivity, with no cleanup to repeat.
                if ((isLogoutPage || isRootPage) && !prefs.getBoolean("logged_in", false)) {
                    startActivity(Intent(this@MainActivity, LandingActivity::class.java))
                    finish()
                    return
                }

                if (isLogoutPage) {
                    clearAppSession()
                    startActivity(Intent(this@MainActivity, LandingActivity::class.java))
                    finish()
                    return
                }

                // Only the URL path is tested, so query strings do not matter. A finished
                // dashboard load updates currentRoute, marks the user logged in, restarts
                // snapshots, asks for notification permission and re-checks the session.
                if (Uri.parse(pageUrl).path.orEmpty().contains("dashboard.php", ignoreCase = true)) {
                    currentRoute = AppWeb.routeFromUrl(pageUrl)
                    prefs.edit { putBoolean("logged_in", true) }
                    startDashboardSnapshots()
                    injectRallaTraBridge()
                    checkSessionStillValid()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Failed sub-resources such as images are ignored; only the main page failing
                // shows the error or the cached view.
                if (request?.isForMainFrame == true) {
                    handleMainFrameFailure(error?.description?.toString() ?: "Error")
                }
            }
        }
    }

    private fun loadCurrentRoute() {
        binding.webView.loadUrl(AppWeb.buildUrl(this, currentRoute))
    }

    private fun isAppOrigin(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val target = Uri.parse(url)
        val base = Uri.parse(AppWeb.buildUrl(this, currentRoute))
        val scheme = target.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return false
        val host = target.host ?: return false
        return host.equals(base.host, ignoreCase = true)
    }

    private fun handleMainFrameFailure(message: String) {
        binding.progress.visibility = View.GONE
        // On the dashboard a cached snapshot, if one exists, is shown instead of the error box.
        if (currentRoute.substringBefore('?') == "dashboard.php" && showCachedDashboard()) {
            return
        }
        binding.errorText.text = "Connection Error: $message"
        binding.errorBox.visibility = View.VISIBLE
    }

    private fun showCachedDashboard(): Boolean {
        val cachedBitmap = DashboardCache.loadBitmap(this) ?: return false
        // INVISIBLE makes isViewingLiveDashboard false, which ends the snapshot chain and skips
        // the overlay back path.
        binding.webView.visibility = View.INVISIBLE
        dashboardOfflinePreviewView.setImageBitmap(cachedBitmap)
        dashboardOfflinePreviewView.visibility = View.VISIBLE
        offlineBannerView.visibility = View.VISIBLE
        return true
    }

    private fun showLiveDashboardWebView() {
        dashboardOfflinePreviewView.visibility = View.GONE
        offlineBannerView.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
    }

    private fun startDashboardSnapshots() {
        // Removing the runnable first keeps repeated dashboard loads from stacking several capture
        // chains.
        snapshotHandler.removeCallbacks(dashboardSnapshotRunnable)
        snapshotHandler.postDelayed(dashboardSnapshotRunnable, 2000L)
    }

    private fun isViewingLiveDashboard(): Boolean {
        return currentRoute.substringBefore('?') == "dashboard.php" && binding.webView.visibility == View.VISIBLE
    }

    private fun captureDashboardSnapshot() {
        if (!isViewingLiveDashboard()) return
        runCatching {
            // Uses the WebView's current size; a zero-sized view makes createBitmap throw, and
            // runCatching drops that capture.
            val bitmap = Bitmap.createBitmap(
                binding.webView.width,
                binding.webView.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            binding.webView.draw(canvas)
            DashboardCache.saveBitmap(applicationContext, bitmap)
        }
    }

    private fun showWelcomeOncePerLaunch() {
        // The flag lives on the instance, so the greeting appears once per activity instance and
        // again after it is recreated.
        if (welcomeShownThisLaunch) return
        if (!prefs.getBoolean("logged_in", false)) return

        welcomeShownThisLaunch = true
        val name = prefs.getString("user_name", null)
        val message = if (!name.isNullOrBlank()) "Welcome back, $name!" else "Signed in successfully."
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun injectRallaTraBridge() {
        // Calls back into the bridge's requestNotificationPermission only when window.Android
        // exists; that call still needs bridgeOriginAllowed.
        binding.webView.evaluateJavascript(
            "(function(){ if(window.Android) Android.requestNotificationPermission(); })();",
            null
        )
    }

    private fun clearAppSession() {
        // Removes the login flag and stored user details, then cookies, the session cookie store,
        // the token's user link and the threshold scheduler. Callers start LandingActivity
        // afterwards.
        prefs.edit {
            putBoolean("logged_in", false)
            remove("user_id")
            remove("user_name")
            remove("user_email")
            remove("device_mac")
        }

        CookieManager.getInstance().removeAllCookies(null)
        // flush writes the cookie removal to storage so it survives the process ending.
        CookieManager.getInstance().flush()
        SessionCookieStore.clear(this)
        TokenUploader.clearUser(applicationContext)
        ThresholdAlertScheduler.stop(applicationContext)
    }

    private fun checkSessionStillValid() {
        if (!prefs.getBoolean("logged_in", false)) return
        if (!::binding.isInitialized) return

        binding.webView.post {
            // The script returns true for a login or logout URL, for visible text containing
            // "Login" or "Create Account", or for a title mentioning login. Any script error
            // returns false.
            val checkJs = "(function(){ try { var body = (document.body && document.body.innerText) ? document.body.innerText : ''; var href = (location && location.href) ? location.href : ''; var title = (document.title || ''); return String(href).includes('login.php') || String(href).includes('logout.php') || String(body).includes('Login') || String(body).includes('Create Account') || String(title).toLowerCase().includes('login'); } catch(e) { return false; } })();"

            binding.webView.evaluateJavascript(checkJs) { result ->
                val shouldLogout = result?.trim()?.contains("true", true) == true
                if (shouldLogout) {
                    clearAppSession()
                    startActivity(Intent(this, LandingActivity::class.java))
                    finish()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only answers to the CAMERA prompt raised in onPermissionRequest are handled; an empty
        // result from a cancelled prompt denies the page's request.
        if (requestCode != 2001) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pendingCameraPermissionRequest?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            pendingCameraPermissionRequest?.deny()
        }
        pendingCameraPermissionRequest = null
    }

    // Always reports `handled = false` so back behaviour goes through
    // [handleStandardBack].
    private fun tryHandleDashboardOverlayBack(onComplete: (Boolean) -> Unit) {
        onComplete(false)
    }

    /**
     * Page scripts call these methods on a WebView background thread, which is why UI work is
     * posted with runOnUiThread.
     */
    inner class AndroidBridge {
        @JavascriptInterface
        fun setUserId(userId: Int) {
            if (!bridgeOriginAllowed) return
            // Ids of zero or below are ignored; a valid id is stored with the login flag, passed
            // to TokenUploader and starts the threshold scheduler.
            if (userId <= 0) return
            prefs.edit {
                putInt("user_id", userId)
                putBoolean("logged_in", true)
            }
            TokenUploader.setUserId(applicationContext, userId)
            ThresholdAlertScheduler.start(applicationContext)
        }

        @JavascriptInterface
        fun setUserId(userId: String?) {
            if (!bridgeOriginAllowed) return
            // For example, "42" becomes 42 and is handed to the Int overload, while "abc" or null
            // becomes 0 and is ignored.
            val parsed = userId?.toIntOrNull() ?: 0
            if (parsed > 0) setUserId(parsed)
        }

        @JavascriptInterface
        fun setUserDetails(userId: String?, name: String?, email: String?) {
            if (!bridgeOriginAllowed) return
            val parsed = userId?.toIntOrNull() ?: 0
            // Name and email are stored only when non-blank, so blank values keep the earlier
            // ones.
            if (parsed > 0) {
                prefs.edit {
                    putInt("user_id", parsed)
                    putBoolean("logged_in", true)
                    if (!name.isNullOrBlank()) putString("user_name", name)
                    if (!email.isNullOrBlank()) putString("user_email", email)
                }
                TokenUploader.setUserId(applicationContext, parsed)
                ThresholdAlertScheduler.start(applicationContext)
            }
        }

        @JavascriptInterface
        fun setMac(macAddress: String?) {
            if (!bridgeOriginAllowed) return
            // For example, " aa:bb:cc:dd:ee:ff " becomes "AABBCCDDEEFF"; only colons are stripped.
            val clean = macAddress?.trim()?.replace(":", "")?.uppercase().orEmpty()
            if (clean.isNotBlank()) {
                prefs.edit { putString("device_mac", clean) }
                TokenUploader.setMac(applicationContext, clean)
            }
        }

        @JavascriptInterface
        fun syncUserDevice(userIdValue: String?, macAddress: String?) {
            if (!bridgeOriginAllowed) return
            // The id is trimmed before parsing, and the MAC is processed whether or not the id was
            // valid.
            val parsedUser = userIdValue?.trim()?.toIntOrNull() ?: 0
            if (parsedUser > 0) setUserId(parsedUser)
            setMac(macAddress)
        }

        @JavascriptInterface
        fun requestNotificationPermission() {
            if (!bridgeOriginAllowed) return
            runOnUiThread {
                NotificationPermissionHelper.requestIfNeeded(this@MainActivity)
                TokenUploader.syncCurrentToken(applicationContext)
            }
        }

        @JavascriptInterface
        fun showThresholdNotification(stage: String?, outlet: String?, percent: String?) {
            if (!bridgeOriginAllowed) return
            // For example, stage "Warning", a null outlet and percent "85%" give the title "Smart
            // Power Warning" and the body "Power usage threshold alert 85%".
            val safeOutlet = if (outlet.isNullOrBlank()) "Power usage" else outlet
            val safeStage = if (stage.isNullOrBlank()) "Alert" else stage
            val safePercent = if (percent.isNullOrBlank()) "" else percent
            showNotification(
                "Smart Power $safeStage",
                "$safeOutlet threshold alert $safePercent"
            )
        }

        @JavascriptInterface
        fun setAppLockSettings(enabledValue: String?, mode: String?) {
            if (!bridgeOriginAllowed) return
            // The enabled flag accepts "1", "true", "yes" or "on" in any case. The mode must
            // exactly match one of the three names after trimming, or it becomes "off". Lock turns
            // on only when both agree, so ("YES", "pin") saves it as disabled.
            val isEnabled = when (enabledValue?.trim()?.lowercase()) {
                "1", "true", "yes", "on" -> true
                else -> false
            }
            val safeMode = mode?.trim()
                ?.takeIf { it == "biometric" || it == "device_pin" || it == "biometric_or_pin" }
                ?: "off"

            val finalEnabled = isEnabled && safeMode != "off"

            SecurityPrefs.save(
                applicationContext,
                finalEnabled,
                safeMode
            )

            runOnUiThread {
                val statusText = if (finalEnabled) {
                    "Enabled ($safeMode)"
                } else {
                    "Disabled"
                }

                Toast.makeText(
                    applicationContext,
                    "App Lock: $statusText",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        @JavascriptInterface
        fun getAppVersion(): String = "1.0"

        @JavascriptInterface
        fun showNotification(title: String?, body: String?) {
            if (!bridgeOriginAllowed) return
            val safeTitle = title ?: "Smart Power Alert"
            val safeBody = body ?: "Energy threshold warning"

            NotificationHelper.ensureChannel(this@MainActivity)

            // A tap starts a fresh task on the dashboard with OPENED_FROM_NOTIFICATION set, which
            // onCreate reads.
            val intent = Intent(this@MainActivity, MainActivity::class.java).apply {
                putExtra("LOAD_ROUTE", "dashboard.php")
                putExtra("OPENED_FROM_NOTIFICATION", true)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            // A random value from 1000 up to 9998 serves as both the notification id and the
            // PendingIntent request code, so separate alerts usually stack instead of replacing
            // each other.
            val notificationId = Random.nextInt(1000, 9999)

            val pi = PendingIntent.getActivity(
                this@MainActivity,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(
                this@MainActivity,
                NotificationHelper.CHANNEL_ID
            )
                .setSmallIcon(R.drawable.ic_stat_rallatra)
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setStyle(NotificationCompat.BigTextStyle().bigText(safeBody))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setOnlyAlertOnce(false)

            try {
                // Before Android 13 no runtime permission is needed; after that, a missing
                // POST_NOTIFICATIONS grant drops this alert and asks for permission on the UI
                // thread.
                val canPostNotifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED

                if (canPostNotifications) {
                    NotificationManagerCompat.from(this@MainActivity)
                        .notify(notificationId, builder.build())
                } else {
                    runOnUiThread {
                        NotificationPermissionHelper.requestIfNeeded(this@MainActivity)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }
}
