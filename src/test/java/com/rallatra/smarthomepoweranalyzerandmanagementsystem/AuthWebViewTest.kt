/*
 * Drives AuthWebViewActivity without a real page: each test opens it with a LOAD_ROUTE extra, then
 * calls the shadow WebView's client as the WebView would, through shouldOverrideUrlLoading with a
 * main-frame request or through onReceivedError. The assertions read the two preference files the
 * sign-in writes, the activity started next and the error views. setUp must create the manifest
 * providers before an activity is built.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.WebView
import android.widget.TextView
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The sign-in pages in their WebView, driven through its client as the page would. */
@RunWith(RobolectricTestRunner::class)
class AuthWebViewTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Before
    fun setUp() = AndroidHost.createManifestProviders()

    private fun open(route: String) = Robolectric.buildActivity(
        AuthWebViewActivity::class.java,
        Intent(app, AuthWebViewActivity::class.java).putExtra("LOAD_ROUTE", route),
    ).setup().get()

    /**
     * Looked up on each use, so it refers to the view of the activity it is called on.
     */
    private val AuthWebViewActivity.webView get() = requireViewById<WebView>(R.id.webView)

    /**
     * Returns the client's answer: true means the app took the navigation over, false leaves it to
     * the WebView.
     */
    private fun AuthWebViewActivity.navigate(url: String) =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, AndroidHost.mainFrameRequest(url))

    @Test
    fun dashboardNavigationStoresTheLoginAndOpensTheDashboard() {
        val auth = open("login")
        // The bare route "login" is normalized to login.php and resolved against the app's base
        // URL before loading.
        assertEquals("https://energy-portal.example/login.php", shadowOf(auth.webView).lastLoadedUrl)

        // The query carries user id 5, a name and a percent-encoded email; the assertions below
        // show the email stored decoded.
        assertTrue(auth.navigate("https://energy-portal.example/dashboard.php?user_id=5&user_name=Ana&user_email=ana%40mail.test"))

        val session = prefs("rallatra_prefs")
        assertEquals(listOf(true, 5, "Ana", "ana@mail.test"), listOf(session.getBoolean("logged_in", false),
            session.getInt("user_id", 0), session.getString("user_name", null), session.getString("user_email", null)))
        // The user id is also written to the separate push preferences file.
        assertEquals(5, prefs("rallatra_push").getInt("user_id", 0))
        val next = shadowOf(auth).nextStartedActivity
        assertEquals(MainActivity::class.java.name to "dashboard.php", next.component?.className to next.getStringExtra("LOAD_ROUTE"))
    }

    @Test
    fun dashboardNameOnAnotherHostOrInAQueryLogsNobodyIn() {
        val auth = open("login")

        // Two near misses: the dashboard page on another host, and the right host with
        // dashboard.php only inside the query; both are left to the WebView and store nothing.
        assertFalse(auth.navigate("https://elsewhere.example/dashboard.php?user_id=7&user_name=Eve"))
        assertFalse(auth.navigate("https://energy-portal.example/login.php?next=dashboard.php&user_id=7"))

        val session = prefs("rallatra_prefs")
        assertEquals(false to 0, session.getBoolean("logged_in", false) to session.getInt("user_id", 0))
    }

    @Test
    fun logoutLinkClearsTheSessionAndOpensTheLandingScreen() {
        // Seeded before the activity opens so the logout has something to clear.
        prefs("rallatra_prefs").edit().putBoolean("logged_in", true).commit()
        val auth = open("login.php")

        // The custom-scheme link is handled by the app rather than loaded, and it empties the
        // whole preference file, not only logged_in.
        assertTrue(auth.navigate("rallatra://logout"))

        assertEquals(emptyMap<String, Any>(), prefs("rallatra_prefs").all)
        assertEquals(LandingActivity::class.java.name, shadowOf(auth).nextStartedActivity.component?.className)
    }

    @Test
    fun mainFrameErrorExplainsOfflineOrServerDownAndRetryLoadsAgain() {
        val auth = open("register.php")
        val client = shadowOf(auth.webView).webViewClient
        val page = "https://energy-portal.example/register.php"
        val errorText = auth.requireViewById<TextView>(R.id.errorText)

        // First case: the active network reports internet, so the failure is put down to the
        // server.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)

        // The error is null here, and the text still names the registration page taken from the
        // route.
        client.onReceivedError(auth.webView, AndroidHost.mainFrameRequest(page), null)
        val serverDown = errorText.text.toString()
        // With no active network the same call picks the offline message instead.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        client.onReceivedError(auth.webView, AndroidHost.mainFrameRequest(page), null)
        val offline = errorText.text.toString()

        assertEquals("The registration page is unavailable right now. Please tap Retry in a moment.", serverDown)
        assertEquals("No internet connection. Please reconnect, then tap Retry to open the registration page.", offline)
        // Loading a blank page first shows that Retry reloads the failed page itself rather than
        // whatever was loaded last.
        auth.webView.loadUrl("about:blank")
        auth.requireViewById<View>(R.id.btnRetry).performClick()
        assertEquals(page, shadowOf(auth.webView).lastLoadedUrl)
        assertEquals(View.GONE, auth.requireViewById<View>(R.id.errorBox).visibility)
    }
}
