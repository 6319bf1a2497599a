/*
 * Asks for notification permission if needed, then syncs the current push token.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.app.Activity

object FcmBootstrap {
    fun init(activity: Activity) {
        NotificationPermissionHelper.requestIfNeeded(activity)
        TokenUploader.syncCurrentToken(activity.applicationContext)
    }
}
