/*
 * Keeps web session cookies across restarts. persistFrom copies the Cookie header for one URL into
 * private prefs. restore splits that header back into name=value pairs and sets each pair on every
 * base URL in AppWeb.ALL_BASE_URLS.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Context
import android.webkit.CookieManager

object SessionCookieStore {

    private const val PREFS = "rallatra_cookie_store"
    private const val KEY_COOKIE_HEADER = "cookie_header"

    fun restore(context: Context) {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_COOKIE_HEADER, null)
            ?: return

        val manager = CookieManager.getInstance()
        // Example: "a=1; b=2" becomes "a=1" and "b=2"; pieces without '=' are dropped.
        val cookies = saved.split(';')
            .map { it.trim() }
            .filter { it.contains('=') }

        if (cookies.isEmpty()) return

        AppWeb.ALL_BASE_URLS.forEach { base ->
            cookies.forEach { manager.setCookie(base, it) }
        }
        manager.flush()
    }

    fun persistFrom(context: Context, url: String?) {
        val target = url ?: AppWeb.ALL_BASE_URLS.firstOrNull() ?: return
        // If the target has no cookies, the header saved earlier stays in place.
        val cookieHeader = CookieManager.getInstance().getCookie(target) ?: return

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_COOKIE_HEADER, cookieHeader)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
