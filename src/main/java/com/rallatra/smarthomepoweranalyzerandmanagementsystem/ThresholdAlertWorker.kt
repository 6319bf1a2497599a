/*
 * Runs as a background job that compares this month's electricity use with the user's monthly
 * threshold and raises escalating alerts. doWork reads the signed-in user from preferences,
 * fetchDashboardData pulls the server's JSON, and firstNumber extracts the two values.
 * checkAndNotifyStages then tests their ratio against the 70, 80, 90 and 100 percent stages. A
 * flag per stage, kept in a separate preferences file, stops a stage from alerting twice for the
 * same user, month and threshold.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.time.YearMonth
import java.time.ZoneId
import kotlin.math.roundToInt
import org.json.JSONObject

class ThresholdAlertWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    private val appContext: Context = applicationContext

    override fun doWork(): Result {
        val prefs = appContext.getSharedPreferences("rallatra_prefs", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        val isLoggedIn = prefs.getBoolean("logged_in", false)

        // Signed-out or unknown users end with success rather than retry, so no backoff reruns are
        // queued for a case a retry cannot change.
        if (!isLoggedIn || userId <= 0) return Result.success()

        return try {
            val json = fetchDashboardData(userId)
            // A response without an ok field counts as usable; only an explicit false stops the
            // run.
            if (!json.optBoolean("ok", true)) return Result.success()

            val threshold = json.firstNumber("monthly_threshold", "threshold")
            val monthKwh = json.firstNumber("month_kwh", "monthly_kwh", "kwh")

            // firstNumber yields 0.0 when no key holds a number, so a missing threshold ends here,
            // which also keeps the later division away from zero.
            if (threshold <= 0.0 || monthKwh < 0.0) {
                return Result.success()
            }

            checkAndNotifyStages(userId, monthKwh, threshold)
            Result.success()
        } catch (_: Exception) {
            // Network, HTTP and JSON parse failures all land here and ask WorkManager to rerun the
            // job later.
            Result.retry()
        }
    }

    private fun fetchDashboardData(userId: Int): JSONObject {
        // The timestamp gives every request a distinct URL, which together with useCaches off
        // keeps a cached response from being reused.
        val url = "https://homegrid.example/php/get_dashboard_data.php?" +
                "user_id=$userId&_=${System.currentTimeMillis()}"

        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.setRequestProperty("Accept", "application/json")
        conn.useCaches = false

        return try {
            conn.inputStream.bufferedReader().use {
                JSONObject(it.readText())
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Keys are tried in order and the first holding a number, or a parsable string, wins;
     * {"threshold": "250"} with no monthly_threshold gives 250.0. If nothing matches, it returns
     * 0.0.
     */
    private fun JSONObject.firstNumber(vararg keys: String): Double {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val value = opt(key)
            when (value) {
                is Number -> return value.toDouble()
                is String -> value.toDoubleOrNull()?.let { return it }
            }
        }
        return 0.0
    }

    private fun checkAndNotifyStages(
        userId: Int,
        monthKwh: Double,
        threshold: Double
    ) {
        // With monthKwh 185 and threshold 200 this is 92.5, so stages 70, 80 and 90 all qualify in
        // one run, each posting its own notification if not yet flagged.
        val percent = (monthKwh / threshold) * 100.0
        val stages = listOf(70, 80, 90, 100)

        val alertPrefs = appContext.getSharedPreferences(
            "rallatra_bg_threshold_alerts",
            Context.MODE_PRIVATE
        )

        // The month is taken in the Asia/Manila zone, so flags roll over at that zone's month
        // boundary.
        val monthKey = YearMonth.now(ZoneId.of("Asia/Manila")).toString()
        // Including the formatted threshold in the key means a changed threshold starts a fresh
        // set of unflagged stages within the same month.
        val thresholdKey = "%.4f".format(threshold)

        for (stage in stages) {
            val flagKey = "u${userId}_${monthKey}_${thresholdKey}_$stage"

            // The flag is written only when the notification call returns true, so a stage blocked
            // by a missing permission is tried again next run.
            if (percent >= stage && !alertPrefs.getBoolean(flagKey, false) &&
                showThresholdNotification(stage, percent, monthKwh, threshold)
            ) {
                alertPrefs.edit()
                    .putBoolean(flagKey, true)
                    .apply()
            }
        }
    }

    private fun showThresholdNotification(
        stage: Int,
        percent: Double,
        monthKwh: Double,
        threshold: Double
    ): Boolean {
        NotificationHelper.ensureChannel(appContext)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!granted) return false
        }

        val title = when (stage) {
            70 -> "70% Power Usage Alert"
            80 -> "80% Power Usage Alert"
            90 -> "90% Urgent Power Usage Alert"
            else -> "100% Consumption Limit Reached"
        }

        val body = when (stage) {
            70 -> "Monthly usage reached ${percent.roundToInt()}%. Current: ${monthKwh.f4()} kWh of ${threshold.f4()} kWh."
            80 -> "Monthly usage reached ${percent.roundToInt()}%. Heavy loads may be automatically disconnected."
            90 -> "Monthly usage reached ${percent.roundToInt()}%. Please reduce power consumption."
            else -> "Monthly threshold reached. Light and heavy loads may be automatically disconnected."
        }

        val intent = Intent(appContext, MainActivity::class.java).apply {
            putExtra("LOAD_ROUTE", "dashboard.php")
            putExtra("OPENED_FROM_NOTIFICATION", true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Each stage gets its own id, 7070 through 7100, so a later stage adds a notification
        // instead of replacing an earlier one; the id is also the PendingIntent request code.
        val notificationId = 7000 + stage

        val pendingIntent = PendingIntent.getActivity(
            appContext,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(
            appContext,
            NotificationHelper.CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_stat_rallatra)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .setOnlyAlertOnce(false)
            .build()

        // A failure inside notify is swallowed and true is still returned, so the stage counts as
        // delivered.
        try {
            NotificationManagerCompat.from(appContext).notify(notificationId, notification)
        } catch (_: Exception) {
        }
        return true
    }

    private fun Double.f4(): String = "%.4f".format(this)
}
