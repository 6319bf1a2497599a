/*
 * Robolectric tests that build AppLockActivity from the package's launch intent and check which
 * activity it starts next. The first test also checks the work and notification channel that a
 * first launch leaves behind. The only input varied is the logged_in flag, written to shared
 * preferences before launch().
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher activity sets things up and routes to the landing screen or the dashboard. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AndroidHost.createManifestProviders()

    private fun launch(): Intent {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() drives the activity through create, start and resume, so anything started from
        // those callbacks is recorded by its shadow for nextStartedActivity.
        val activity = Robolectric.buildActivity(AppLockActivity::class.java, launcher).setup().get()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun notLoggedInOpensLandingAndSchedulesThresholdWork() {
        val next = launch()

        assertEquals(LandingActivity::class.java.name, next.component?.className)
        val work = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork("rallatra_threshold_background_alerts").get()
        // Exactly one entry in state ENQUEUED means the work was scheduled once under that unique
        // name and is waiting, not running or cancelled.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(NotificationHelper.CHANNEL_ID))
    }

    @Test
    fun loggedInOpensDashboardOnACleanTask() {
        app.getSharedPreferences("rallatra_prefs", Context.MODE_PRIVATE).edit().putBoolean("logged_in", true).commit()

        val next = launch()

        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("dashboard.php", next.getStringExtra("LOAD_ROUTE"))
        // Exact equality means any extra flag fails the test. CLEAR_TASK has effect only together
        // with NEW_TASK, so the pair replaces the whole task with the dashboard.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
    }
}
