/*
 * Checks that the page bridge acts only when the page that last started is on the app's host:
 * callAll makes the same four bridge calls from a given page URL, and the tests compare both
 * preference files and the posted notifications. setUp grants the notification permission, so an
 * absent notification can only come from the host check.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The dashboard page's calls to the `Android` bridge, honoured only for the app's own host. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        AndroidHost.createManifestProviders()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * bridgeOnPage reports this URL through onPageStarted, so the bridge treats it as the current
     * page.
     */
    private fun callAll(pageUrl: String) = AndroidHost.bridgeOnPage(pageUrl).run {
        setUserDetails("42", "Ana", "ana@mail.test")
        // The MAC arrives padded with spaces and in lower case with colons; it is stored trimmed,
        // upper-cased and without colons.
        syncUserDevice("42", " aa:bb:cc:dd:ee:ff ")
        showThresholdNotification("90%", "Kitchen", "91%")
        // A null body falls back to a default text, as the expected "Energy threshold warning"
        // shows.
        showNotification("Bill ready", null)
    }

    /**
     * Sorted by title so the comparison does not depend on the order of posting.
     */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        .sortedBy { it.first }

    @Test
    fun callsFromTheAppsOwnPageTakeEffect() {
        callAll("https://energy-portal.example/dashboard.php?app=android")

        val session = prefs("rallatra_prefs")
        assertEquals(listOf(true, 42, "Ana", "ana@mail.test", "AABBCCDDEEFF"), listOf(session.getBoolean("logged_in", false),
            session.getInt("user_id", 0), session.getString("user_name", null), session.getString("user_email", null),
            session.getString("device_mac", null)))
        assertEquals(42 to "AABBCCDDEEFF", prefs("rallatra_push").run { getInt("user_id", 0) to getString("mac", null) })
        // The threshold alert's title and text are built from its three arguments.
        assertEquals(listOf("Bill ready" to "Energy threshold warning", "Smart Power 90%" to "Kitchen threshold alert 91%"), posted())
    }

    @Test
    fun callsFromAnotherHostDoNothing() {
        callAll("https://elsewhere.example/dashboard.php")

        assertEquals(emptyMap<String, Any>(), prefs("rallatra_prefs").all)
        assertEquals(emptyMap<String, Any>(), prefs("rallatra_push").all)
        assertEquals(emptyList<Pair<String?, String?>>(), posted())
    }
}
