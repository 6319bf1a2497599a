/*
 * Starts and cancels one periodic ThresholdAlertWorker job under a fixed unique name. The job runs
 * every 15 minutes, and only while a network connection is available.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Thin scheduler facade so activities can start/stop threshold monitoring.
 */
object ThresholdAlertScheduler {
    private const val UNIQUE_WORK_NAME = "rallatra_threshold_background_alerts"

    fun start(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // 15 minutes is WorkManager's minimum period. Failed runs retry with exponential backoff,
        // starting at one minute.
        val request = PeriodicWorkRequestBuilder<ThresholdAlertWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .addTag("threshold_alerts")
            .build()

        // KEEP leaves a job that is already scheduled untouched, so repeated start calls neither
        // reset its timing nor add a second job. stop cancels it by the same name.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
    }

    fun stop(context: Context) {
        WorkManager.getInstance(context.applicationContext)
            .cancelUniqueWork(UNIQUE_WORK_NAME)
    }
}
