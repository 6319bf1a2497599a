/*
 * Exercises LandingActivity through intents: open builds it with an ACTION_VIEW intent whose data
 * is the given link or none, and the tests read the started activity, the three preference files
 * and the shown views. logIn seeds the session, push and cookie files so the tests can see what a
 * start or a link clears. setUp creates the manifest providers before any activity is built.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The landing screen, and the rallatra:// logout link that opens it. */
@RunWith(RobolectricTestRunner::class)
class LandingTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Before
    fun setUp() = AndroidHost.createManifestProviders()

    /**
     * A null link gives an intent with no data, the plain launch.
     */
    private fun open(link: String? = null) = Robolectric.buildActivity(
        LandingActivity::class.java,
        Intent(Intent.ACTION_VIEW, link?.let(Uri::parse)).setClass(app, LandingActivity::class.java),
    ).setup().get()

    private fun logIn() {
        prefs("rallatra_prefs").edit().putBoolean("logged_in", true).putInt("user_id", 3).commit()
        prefs("rallatra_push").edit().putInt("user_id", 3).commit()
        prefs("rallatra_cookie_store").edit().putString("cookie_header", "PHPSESSID=abc").commit()
    }

    @Test
    fun buttonsOpenTheirPagesInTheSignInWebView() {
        val landing = open()
        // Each click is read right after it, so each started intent pairs with its button in
        // order.
        val opened = listOf(R.id.btnLogin, R.id.btnRegister, R.id.btnAbout).map {
            landing.requireViewById<android.view.View>(it).performClick()
            val next = shadowOf(landing).nextStartedActivity
            next.component?.className to next.getStringExtra("LOAD_ROUTE")
        }
        val auth = AuthWebViewActivity::class.java.name
        // The about button maps to manual.php.
        assertEquals(listOf(auth to "login.php", auth to "register.php", auth to "manual.php"), opened)
    }

    @Test
    fun loggedInStartOpensTheDashboard() {
        logIn()
        // A logged-in start forwards straight to the dashboard screen.
        val landing = open()

        val next = shadowOf(landing).nextStartedActivity
        assertEquals(MainActivity::class.java.name to "dashboard.php", next.component?.className to next.getStringExtra("LOAD_ROUTE"))
    }

    @Test
    fun logoutLinkClearsTheSessionAndShowsTheLandingScreen() {
        logIn()
        // The logout link clears all three files and stays on the landing screen with its buttons
        // shown.
        val landing = open("rallatra://logout")

        assertEquals(emptyMap<String, Any>(), prefs("rallatra_prefs").all)
        assertEquals(emptyMap<String, Any>(), prefs("rallatra_push").all)
        assertEquals(emptyMap<String, Any>(), prefs("rallatra_cookie_store").all)
        assertEquals(true, landing.requireViewById<android.view.View>(R.id.btnLogin).isShown)
    }

    @Test
    fun linkToAnotherHostClearsNothing() {
        logIn()
        // Same scheme, another host: nothing is cleared.
        open("rallatra://settings")

        assertEquals(true, prefs("rallatra_prefs").getBoolean("logged_in", false))
        assertEquals(3, prefs("rallatra_push").getInt("user_id", 0))
    }
}
