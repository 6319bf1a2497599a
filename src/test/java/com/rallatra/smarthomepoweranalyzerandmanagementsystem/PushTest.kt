/*
 * Feeds MyFirebaseMessagingService the two callbacks Firebase would make: a new token, which must
 * reach the homegrid stub as a registration, and data messages, which must become notifications.
 * The service is built lazily, on first use, after setUp has created the manifest providers.
 * Registration checks poll the stub's file, since the upload completes on its own time.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What Firebase hands the messaging service, and the registration it uploads. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }

    @Before
    fun setUp() = AndroidHost.createManifestProviders()

    @Test
    fun newTokenRegistersTheDeviceWithItsUserAndMac() {
        // Starts the stub with the empty CSV defaults; only the registrations matter here.
        HomegridStub.start()

        service.onNewToken("token-1")
        // single() requires exactly one registration once the first token has arrived.
        val first = HomegridStub.awaitRegistrations { it.any { r -> r["token"] == "token-1" } }.single()
        // User and MAC are set between the two tokens so the second upload shows that it picks
        // them up.
        TokenUploader.setUserId(app, 7)
        TokenUploader.setMac(app, "aa:bb:cc:00:11:22")
        service.onNewToken("token-2")
        val second = HomegridStub.awaitRegistrations { it.any { r -> r["token"] == "token-2" } }.single()

        // Before user and MAC are set, they are uploaded as empty strings.
        assertEquals(listOf("", "", "android", app.packageName), listOf("user_id", "mac", "platform", "package").map { first[it] })
        // Both tokens share one device id, so the second upload replaces the first rather than
        // adding a device.
        assertEquals(first["device_id"], second["device_id"])
        // The MAC is uploaded without colons and in upper case.
        assertEquals(listOf("7", "AABBCC001122"), listOf("user_id", "mac").map { second[it] })
    }

    @Test
    fun messageIsNotifiedWithItsTextOrTheStageFallbackAndOpensItsRoute() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // No title or body: the stage, outlet and percent fill the fallback text, with the outlet
        // capitalized.
        service.onMessageReceived(RemoteMessage.Builder("to").setMessageId("m1")
            .addData("stage", "80").addData("outlet", "kitchen").addData("percent", "85").addData("route", "usage.php").build())
        service.onMessageReceived(RemoteMessage.Builder("to").setMessageId("m2")
            .addData("title", "Bill ready").addData("body", "See this month's bill").build())

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(
            listOf(
                "Automatic Cut-off Warning" to "Kitchen consumption reached 85%. Stage: 80",
                "Bill ready" to "See this month's bill",
            ),
            posted.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) },
        )
        assertEquals(NotificationHelper.CHANNEL_ID, posted[0].channelId)
        // Tapping the first notification opens the dashboard screen on the message's route.
        val tap = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("usage.php", tap.getStringExtra("LOAD_ROUTE"))
    }
}
