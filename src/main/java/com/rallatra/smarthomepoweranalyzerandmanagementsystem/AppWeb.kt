/*
 * Builds and normalises the URLs of the app's web pages. normalizeRoute turns short aliases and
 * legacy paths into canonical PHP routes. buildUrl joins a route to the web root picked by an
 * index stored in rallatra_prefs. For the dashboard, the Context overload also appends app and
 * user_id query parameters taken from the saved login state. routeFromUrl works in reverse,
 * turning a full loaded URL back into a canonical route for the same switch.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Context
import android.net.Uri

object AppWeb {
    private const val PREFS_NAME = "rallatra_prefs"
    private const val KEY_BASE_INDEX = "web_base_index"

    const val ROUTE_DASHBOARD = "dashboard.php"
    const val ROUTE_LOGIN = "login.php"
    const val ROUTE_REGISTER = "register.php"
    const val ROUTE_MANUAL = "manual.php"
    const val ROUTE_FORGOT = "forgot_password.php"
    const val ROUTE_LOGOUT = "php/logout.php"

    /** Web root used for all routes. */
    val ALL_BASE_URLS = listOf(
        "https://energy-portal.example/"
    )

    fun getBaseIndex(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The stored index is clamped to the list. With one root lastIndex is 0, so any saved
        // value reads back as 0.
        return prefs.getInt(KEY_BASE_INDEX, 0).coerceIn(0, ALL_BASE_URLS.lastIndex)
    }

    fun setBaseIndex(context: Context, index: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_BASE_INDEX, index.coerceIn(0, ALL_BASE_URLS.lastIndex))
            .apply()
    }

    fun hasFallback(index: Int): Boolean = false

    fun nextBaseIndex(index: Int): Int = 0

    fun buildUrl(context: Context, route: String): String {
        val normalizedRoute = normalizeRoute(route)
        val baseId = getBaseIndex(context)
        val rawUrl = buildUrl(baseId, normalizedRoute)
        // Only the lowercased path part is compared, because a dashboard route may still carry a
        // query string.
        val routePath = normalizedRoute.substringBefore('?').lowercase()
        if (routePath != ROUTE_DASHBOARD) return rawUrl

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        val loggedIn = prefs.getBoolean("logged_in", false)
        val uri = Uri.parse(rawUrl)
        val ub = uri.buildUpon()
        // A bare dashboard route already carries app=android from normalizeRoute; this check adds
        // it only when a caller's query lacks it. For example, "dashboard?tab=2" becomes
        // "dashboard.php?tab=2&app=android".
        if (uri.getQueryParameter("app").isNullOrBlank()) {
            ub.appendQueryParameter("app", "android")
        }
        // The user id is added only for a logged-in user with a positive id that the query does
        // not already have. For example, id 42 appends "user_id=42".
        if (loggedIn && userId > 0 && uri.getQueryParameter("user_id").isNullOrBlank()) {
            ub.appendQueryParameter("user_id", userId.toString())
        }
        return ub.build().toString()
    }

    fun buildUrl(baseIndex: Int, route: String): String {
        // An index outside the list is clamped rather than throwing.
        val base = ALL_BASE_URLS[baseIndex.coerceIn(0, ALL_BASE_URLS.lastIndex)]
        return base + normalizeRoute(route)
    }

    fun normalizeRoute(route: String): String {
        val r = route.trim().removePrefix("/")
        // An empty or "/" route gives plain dashboard.php. The Context overload of buildUrl still
        // adds app=android to it.
        if (r.isEmpty()) return ROUTE_DASHBOARD

        // The path is lowercased only for matching. The else branch returns the original text,
        // with its case and query intact.
        val path = r.substringBefore('?').lowercase()
        val query = r.substringAfter('?', "")
        val qs = if (query.isNotBlank()) "?$query" else ""

        // Only the dashboard keeps its query string. Other aliases drop it, so "login?next=x"
        // becomes "login.php".
        return when (path) {
            "home", "app/home.php", "dashboard", "dashboard.php" ->
                if (qs.isBlank()) "$ROUTE_DASHBOARD?app=android" else "$ROUTE_DASHBOARD$qs"
            "login", "app/login.php", "login.php" -> ROUTE_LOGIN
            "register", "app/register.php", "register.php" -> ROUTE_REGISTER
            "about", "manual", "app/about.php", "manual.php" -> ROUTE_MANUAL
            "forgot", "reset_password.php", "forgot_password.php" -> ROUTE_FORGOT
            "logout", "app/logout.php", "php/logout.php" -> ROUTE_LOGOUT
            else -> r
        }
    }

    fun routeFromUrl(url: String?): String {
        if (url.isNullOrBlank()) return ROUTE_DASHBOARD
        // Strings not starting with "http" (which also covers https) are treated as routes
        // already.
        if (!url.startsWith("http", ignoreCase = true)) {
            return normalizeRoute(url)
        }
        return try {
            val uri = Uri.parse(url)
            // The prefixes are removed in this order, so "/RallaTraAMS/app/login.php" becomes
            // "app/login.php" and then "login.php".
            val path = uri.path.orEmpty()
                .removePrefix("/")
                .removePrefix("RallaTraAMS/")
                .removePrefix("htdocs/")
            if (path.isBlank()) return ROUTE_DASHBOARD
            val query = uri.query
            val full = if (query.isNullOrBlank()) path else "$path?$query"
            normalizeRoute(full)
        } catch (_: Exception) {
            ROUTE_DASHBOARD
        }
    }
}
