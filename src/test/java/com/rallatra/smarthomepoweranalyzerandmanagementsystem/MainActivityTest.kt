/*
 * Drives MainActivity with its WebView client standing in for the page: every test starts from a
 * logged-in session for user 42, opens the screen with a LOAD_ROUTE, then reports page finishes or
 * main-frame errors by hand. A finished dashboard is saved by DashboardCache as a bitmap on
 * another thread, so the helpers size the WebView, run the main looper and poll until the file
 * decodes. A later failure shows either that snapshot with a banner or the error box.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The dashboard screen, opened with the route that every caller passes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The URL the dashboard route resolves to for the seeded user 42.
     */
    private val dashboardUrl = "https://energy-portal.example/dashboard.php?app=android&user_id=42"

    @Before
    fun setUp() {
        AndroidHost.createManifestProviders()
        // The name is what the welcome toast greets.
        app.getSharedPreferences("rallatra_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("logged_in", true).putInt("user_id", 42).putString("user_name", "Ana").commit()
    }

    /**
     * visible() attaches the window, which the isShown checks below need.
     */
    private fun open(route: String) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("LOAD_ROUTE", route),
    ).setup().visible()

    private fun openDashboard(): MainActivity = open("dashboard.php").get()

    private fun MainActivity.finishDashboardAndAwaitSnapshot() {
        val webView = requireViewById<android.webkit.WebView>(R.id.webView)
        // The snapshot follows a finished dashboard page, so the finish is reported with the
        // dashboard URL.
        shadowOf(webView).webViewClient.onPageFinished(webView, dashboardUrl)

        // Robolectric's WebView never takes a size; a real one fills the screen, so give it one.
        View::class.java.getDeclaredField("mRight").apply { isAccessible = true }.setInt(webView, 320)
        View::class.java.getDeclaredField("mBottom").apply { isAccessible = true }.setInt(webView, 470)
        // Runs two seconds of main-looper time so delayed work posted after the finish gets its
        // turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // Allows up to 10 s of real time for the writer thread.
        awaitSnapshot(10_000)
    }

    private fun awaitSnapshot(millis: Long) {
        // Returns at the deadline even if no bitmap decodes; callers check the outcome themselves.
        val deadline = System.currentTimeMillis() + millis
        // The file shows before its writer thread has finished it, so wait until it decodes.
        while (DashboardCache.loadBitmap(app) == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    private fun MainActivity.failMainFrame() {
        val webView = requireViewById<android.webkit.WebView>(R.id.webView)
        val error = object : WebResourceError() {
            // A host lookup failure, the kind reported when a name cannot be resolved.
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, AndroidHost.mainFrameRequest(dashboardUrl), error)
    }

    @Test
    fun loadsTheDashboardForTheUserAndWelcomesOnce() {
        val activity = openDashboard()

        assertEquals(dashboardUrl, shadowOf(activity.requireViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("Welcome back, Ana!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun finishedDashboardIsSnapshottedAndShownOfflineAfterAFailure() {
        val activity = openDashboard()
        activity.finishDashboardAndAwaitSnapshot()
        // With a snapshot saved, the failure shows the preview and the banner instead of the error
        // box.
        activity.failMainFrame()

        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.dashboardOfflinePreview).visibility)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.offlineBanner).visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.errorBox).visibility)
    }

    @Test
    fun failureWithoutSnapshotShowsTheErrorBox() {
        val activity = openDashboard()

        activity.failMainFrame()

        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.errorBox).visibility)
        val text = activity.requireViewById<android.widget.TextView>(R.id.errorText).text.toString()
        // The error text is the fixed prefix followed by the error's description.
        assertEquals("Connection Error: net::ERR_NAME_NOT_RESOLVED", text)
        assertTrue(activity.requireViewById<View>(R.id.btnRetry).isShown)
        assertTrue(activity.requireViewById<View>(R.id.btnOpenBrowser).isShown)

        activity.requireViewById<View>(R.id.btnRetry).performClick()
        val webView = activity.requireViewById<android.webkit.WebView>(R.id.webView)
        // The box is checked only after the reload of the same URL has started and finished.
        shadowOf(webView).webViewClient.onPageStarted(webView, dashboardUrl, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, dashboardUrl)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.errorBox).visibility)
    }

    @Test
    fun dashboardReachedFromTheLoginPageIsSnapshottedUntilTheScreenIsDestroyed() {
        // Opened on the login route; the snapshot is still taken because the page that finishes is
        // the dashboard.
        val screen = open("login.php")

        screen.get().finishDashboardAndAwaitSnapshot()
        assertTrue(DashboardCache.hasBitmap(app))

        // After destroy the cache is cleared and six seconds of looper time pass; waiting one more
        // second then shows that nothing writes the snapshot again.
        screen.pause().stop().destroy()
        DashboardCache.clear(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        awaitSnapshot(1_000)
        assertFalse(DashboardCache.hasBitmap(app))
    }
}
