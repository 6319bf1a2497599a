/*
 * Robolectric tests that run ThresholdAlertWorker synchronously with TestWorkerBuilder against the
 * server stub. They check the worker's Result and the titles of the notifications it posts. Each
 * test starts the stub with user and reading lines and stores logged_in and user_id in shared
 * preferences before calling runWorker.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The threshold worker, built with the parameters WorkManager gives it, against the homegrid stand-in. */
@RunWith(RobolectricTestRunner::class)
class ThresholdAlertWorkerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is 01:00 on the first of this month in Manila time, so now.plusHours(2) stays in this
     * month and now.minusDays(1) falls in the previous one. In UTC both of this month's readings
     * land on the previous day, at 17:00 and 19:00, so counting months in UTC would drop them.
     */
    private val now = ZonedDateTime.now(ZoneId.of("Asia/Manila")).withDayOfMonth(1).withHour(1).toOffsetDateTime()

    @Before
    fun setUp() {
        AndroidHost.createManifestProviders()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun logIn(userId: Int) = app.getSharedPreferences("rallatra_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("logged_in", true).putInt("user_id", userId).commit()

    private fun runWorker(): ListenableWorker.Result =
        TestWorkerBuilder.from(app, ThresholdAlertWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

    private fun notificationTitles() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.mapNotNull { it.extras.getString(Notification.EXTRA_TITLE) }.sorted()

    @Test
    fun notifiesEachStageReachedOnceAMonth() {
        // 85 kWh of this month's 100 kWh; last month's reading does not count.
        HomegridStub.start("7,100\n", "7,$now,60\n7,${now.plusHours(2)},25\n7,${now.minusDays(1)},40\n")
        logIn(7)

        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The second run uses the same data, and the titles below still number two, so a stage
        // already reached this month is not posted again.
        assertEquals(ListenableWorker.Result.success(), runWorker())

        // 85% passes the 70% and 80% stages; sorting makes the order of posting irrelevant.
        assertEquals(listOf("70% Power Usage Alert", "80% Power Usage Alert"), notificationTitles())
    }

    @Test
    fun unknownUserPostsNothingAndAnUnreachableServerRetries() {
        HomegridStub.start("7,100\n", "8,$now,500\n")
        logIn(8)

        // User 8 has 500 kWh of readings but no threshold row, and the worker still succeeds and
        // posts nothing.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(emptyList<String>(), notificationTitles())

        HomegridStub.stop()
        // With the stub stopped the request fails, and the worker asks WorkManager to retry
        // instead of failing.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
    }
}
