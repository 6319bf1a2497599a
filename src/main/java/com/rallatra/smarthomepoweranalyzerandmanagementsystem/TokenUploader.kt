/*
 * Keeps the server informed of this install's Firebase Cloud Messaging token, tagged with a
 * persistent device id and, when known, the user id and a MAC. setUserId and setMac store their
 * value and then re-fetch the token, which uploadToken posts as JSON on a background thread.
 * clearUser only removes the stored values, so they drop out of the next upload.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

object TokenUploader {

    private const val PREFS = "rallatra_push"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_MAC = "mac"
    private const val API_URL = "https://homegrid.example/php/save_token.php"
    private const val API_KEY = "YOUR_API_KEY"

    /**
     * The upload runs only from the success listener; if the token cannot be fetched, nothing is
     * sent.
     */
    fun syncCurrentToken(context: Context) {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> uploadToken(context, token) }
    }

    fun setUserId(context: Context, userId: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_USER_ID, userId)
            .apply()

        syncCurrentToken(context)
    }

    fun setMac(context: Context, mac: String?) {
        if (mac.isNullOrBlank()) return

        // Everything but hex digits is stripped and the rest upper-cased, so " aa:bb-cc " becomes
        // AABBCC; input with no hex digits is dropped below.
        val cleanMac = mac.trim()
            .replace(Regex("[^A-Fa-f0-9]"), "")
            .uppercase()

        if (cleanMac.isBlank()) return

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MAC, cleanMac)
            .apply()

        syncCurrentToken(context)
    }

    fun clearUser(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_USER_ID)
            .remove(KEY_MAC)
            .apply()
    }

    fun uploadToken(context: Context, token: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // The id is generated once and persisted, so every later upload from this install carries
        // the same id.
        val deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }

        // -1 marks no stored user; only positive ids and non-blank MACs are added to the body.
        val userId = prefs.getInt(KEY_USER_ID, -1)
        val mac = prefs.getString(KEY_MAC, null)

        // Preferences are read on the caller's thread, while the request runs on a new thread so
        // callers return at once.
        Thread {
            try {
                val body = JSONObject().apply {
                    put("api_key", API_KEY)
                    put("token", token)
                    put("device_id", deviceId)

                    if (userId > 0) {
                        put("user_id", userId)
                    }

                    if (!mac.isNullOrBlank()) {
                        put("mac", mac)
                    }

                    put("platform", "android")
                    put("package", context.packageName)
                    put("app_version", "1.0")
                }

                val conn = (URL(API_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 15000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                }

                try {
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                        it.write(body.toString())
                    }

                    // Opening the response stream completes the exchange and throws on HTTP error
                    // statuses, which the outer catch discards.
                    conn.inputStream.close()
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
                // Upload failures are ignored.
            }
        }.start()
    }
}
