/*
 * Receives push messages and device token updates. A new token is passed to TokenUploader. Each
 * message becomes one high-priority notification whose tap opens MainActivity on the route in the
 * data payload, with dashboard.php as the default. Title and body come from the data map first,
 * then from the notification part, and are built from the outlet, stage and percent fields only
 * when both are missing. Each field tries several alternative keys and ends at an empty string, so
 * the fallback text never sees null.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random

/**
 * FCM Service that handles incoming push notifications.
 * Includes dynamic fallback subjects and bodies for stage 90, 80, 70, 100.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Send the new token to the server
        TokenUploader.uploadToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Get data from the notification
        val data = message.data
        val loadGroup = data["outlet"] ?: data["load_group"] ?: data["channel"] ?: ""
        val stage = data["stage"] ?: data["threshold_stage"] ?: ""
        val percent = data["percent"] ?: data["threshold_percentage"] ?: ""

        val titleFromMessage = data["title"] ?: message.notification?.title
        // Stages are matched by substring in this order. So "100" fails the first three tests and
        // yields Consumption Limit Reached, while "80" yields Automatic Cut-off Warning.
        val title = titleFromMessage ?: when {
            stage.contains("70") -> "Early Power Warning"
            stage.contains("80") -> "Automatic Cut-off Warning"
            stage.contains("90") -> "Urgent Power Warning"
            stage.contains("100") -> "Consumption Limit Reached"
            else -> "Smart Power Alert"
        }

        val bodyFromMessage = data["body"] ?: message.notification?.body
        // Example: outlet "kitchen", percent "85" and stage "80" give "Kitchen consumption reached
        // 85%. Stage: 80"; with all three blank the body is just "consumption".
        val body = bodyFromMessage ?: buildString {
            if (loadGroup.isNotBlank()) {
                val cleanGroup = loadGroup.replaceFirstChar { it.uppercase() }
                append("$cleanGroup ")
            }
            append("consumption")
            if (percent.isNotBlank()) append(" reached $percent%")
            if (stage.isNotBlank()) append(". Stage: $stage")
        }

        val routeFromMessage = data["route"] ?: "dashboard.php"
        showNotification(title, body, routeFromMessage, message.messageId)
    }

    private fun showNotification(title: String, body: String, route: String, msgId: String?) {
        NotificationHelper.ensureChannel(this)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without the runtime grant on Android 13 and later, the message is dropped here and
            // nothing is kept for later.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("LOAD_ROUTE", route)
            putExtra("OPENED_FROM_NOTIFICATION", true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // The same message id gives the same request code and notification id, so a repeated
        // message replaces its earlier notification and PendingIntent extras. With no id, a random
        // value from 100000 to 999998 is used.
        val requestCode = msgId?.hashCode() ?: Random.nextInt(100000, 999999)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(this, requestCode, intent, flags)

        val builder = NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_rallatra)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(body)
            )
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .setOnlyAlertOnce(false)

        // Any exception from posting is swallowed, so a failed notify leaves no notification and
        // raises no error.
        try {
            NotificationManagerCompat.from(this).notify(requestCode, builder.build())
        } catch (_: Exception) {
        }
    }
}
