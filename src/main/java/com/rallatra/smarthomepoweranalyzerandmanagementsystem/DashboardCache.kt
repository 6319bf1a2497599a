/*
 * Stores one dashboard bitmap as a PNG in the app's private files directory, and each save
 * overwrites the previous one. Saving runs on a new thread, so a load or hasBitmap call made right
 * after it may still see the old file or one only partly written. A missing or zero-length file
 * counts as no snapshot.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.FileOutputStream

object DashboardCache {

    private const val FILE_NAME = "dashboard_snapshot.png"

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    fun saveBitmap(context: Context, bitmap: Bitmap) {
        // Encode and write off the calling thread; failures are ignored.
        val outputFile = file(context)
        Thread {
            runCatching {
                FileOutputStream(outputFile).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.flush()
                }
            }
        }.start()
    }

    fun loadBitmap(context: Context): Bitmap? {
        val target = file(context)
        if (!target.exists() || target.length() <= 0L) return null
        // Returns null as well when the file cannot be decoded.
        return BitmapFactory.decodeFile(target.absolutePath)
    }

    fun hasBitmap(context: Context): Boolean {
        val target = file(context)
        return target.exists() && target.length() > 0L
    }

    fun clear(context: Context) {
        runCatching {
            file(context).delete()
        }
    }
}
