/*
 * Creates the single alert channel used for the app's notifications on Android 8 and later. It
 * also removes any other channel whose id starts with rallatra_. Android keeps a channel's sound,
 * vibration and importance once it exists, so changes to them here only take effect under a new
 * CHANNEL_ID.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

object NotificationHelper {

    const val CHANNEL_ID = "rallatra_urgent_v12"

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // If it already exists, don't recreate
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return

        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Smart Power Urgent Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Critical alerts for energy thresholds and usage warnings"

            enableVibration(true)
            // Milliseconds: no delay, 500 on, 250 off, 500 on.
            vibrationPattern = longArrayOf(0, 500, 250, 500)
            enableLights(true)
            setShowBadge(true)                 // enables icon badge on supported launchers
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            // Channel-level sound
            setSound(sound, audioAttrs)
        }

        nm.createNotificationChannel(channel)

        // Delete other rallatra_ channels
        nm.notificationChannels.forEach { ch ->
            if (ch.id != CHANNEL_ID && ch.id.startsWith("rallatra_")) {
                try {
                    // This removes any channel with the rallatra_ prefix other than the current
                    // one, including older versions of it.
                    nm.deleteNotificationChannel(ch.id)
                } catch (_: Exception) {}
            }
        }
    }
}
