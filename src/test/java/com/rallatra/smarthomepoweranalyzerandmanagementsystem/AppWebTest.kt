/*
 * Pins AppWeb's routing helpers and the session cookie store without starting any activity:
 * normalizeRoute and routeFromUrl are checked against tables of inputs, buildUrl against saved
 * session flags, and SessionCookieStore against the WebView's cookie manager. session writes the
 * same preference keys that the login flow stores, so buildUrl reads them back.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Context
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The routing rules the screens rest on, and the saved session cookies. */
@RunWith(RobolectricTestRunner::class)
class AppWebTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val base = "https://energy-portal.example/"

    /**
     * commit writes synchronously, so the values are in place before buildUrl reads them.
     */
    private fun session(loggedIn: Boolean, userId: Int) = app.getSharedPreferences("rallatra_prefs", Context.MODE_PRIVATE)
        .edit().putBoolean("logged_in", loggedIn).putInt("user_id", userId).commit()

    @Test
    fun routesNormalizeTheirAliasesAndKeepTheirQuery() {
        // Paired by position: an empty route and "/home" become the dashboard, the bare dashboard
        // gains app=android, a query is kept, a folder prefix and the aliases map to their page,
        // and an unknown page keeps its case.
        assertEquals(
            listOf("dashboard.php", "dashboard.php?app=android", "dashboard.php?tab=usage", "login.php", "manual.php",
                "forgot_password.php", "php/logout.php", "Devices.php?id=A"),
            listOf("", "/home", "Dashboard?tab=usage", "app/login.php", "about", "reset_password.php", "logout",
                "Devices.php?id=A").map(AppWeb::normalizeRoute),
        )
        // null and the bare base both fall back to the dashboard; the folder in front of the page
        // name is dropped while the query survives.
        assertEquals(
            listOf("dashboard.php", "register.php", "dashboard.php", "settings.php?x=1"),
            listOf(null, base + "RallaTraAMS/register.php", base, base + "htdocs/settings.php?x=1").map(AppWeb::routeFromUrl),
        )
    }

    @Test
    fun dashboardUrlGetsTheAppAndOnlyALoggedInPositiveUserId() {
        // Not logged in, or logged in with user id 0, gives no user_id; only logged in with 9
        // appends it after app=android.
        val urls = listOf(false to 9, true to 0, true to 9).map { (loggedIn, userId) ->
            session(loggedIn, userId)
            AppWeb.buildUrl(app, "dashboard.php")
        }
        assertEquals(listOf("${base}dashboard.php?app=android", "${base}dashboard.php?app=android",
            "${base}dashboard.php?app=android&user_id=9"), urls)
        // A user_id already in the route is kept, and app=android is appended after it.
        assertEquals("${base}dashboard.php?user_id=3&app=android", AppWeb.buildUrl(app, "dashboard.php?user_id=3"))
        assertEquals("${base}login.php", AppWeb.buildUrl(app, "login"))
    }

    @Test
    fun savedCookiesComeBackAfterTheWebViewLosesThem() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(base, "PHPSESSID=abc")
        cookies.setCookie(base, "theme=dark")
        // The assertion below holds only if the second call, made while the manager holds no
        // cookies, keeps the header the first call saved.
        SessionCookieStore.persistFrom(app, null)
        cookies.removeAllCookies(null)
        SessionCookieStore.persistFrom(app, base)

        SessionCookieStore.restore(app)

        assertEquals("PHPSESSID=abc; theme=dark", cookies.getCookie(base))
    }
}
