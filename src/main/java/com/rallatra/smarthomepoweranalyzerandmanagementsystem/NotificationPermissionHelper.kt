/*
 * Asks for the notification permission on Android 13 and later when it is not yet granted. Older
 * versions grant it at install, so nothing happens there. The answer arrives in the activity's
 * permission result callback under REQ_CODE.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object NotificationPermissionHelper {

    const val REQ_CODE = 1002

    fun requestIfNeeded(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (!granted) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQ_CODE
            )
        }
    }
}
