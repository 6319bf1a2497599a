/*
 * Stores the app lock switch and lock mode together. They are read back with defaults of disabled
 * and MODE_OFF.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Context

/**
 * App lock settings live in their own prefs file. Clearing rallatra_prefs on logout therefore
 * leaves them in place.
 */
object SecurityPrefs {
    private const val PREFS = "rallatra_security"
    private const val KEY_ENABLED = "app_lock_enabled"
    private const val KEY_MODE = "lock_mode"

    const val MODE_OFF = "off"
    const val MODE_BIOMETRIC = "biometric"
    const val MODE_DEVICE_PIN = "device_pin"
    const val MODE_BIOMETRIC_OR_PIN = "biometric_or_pin"

    /**
     * The mode string is stored as given, without a check against the MODE constants. Enabled and
     * mode are independent, so enabled can be true while the mode is off.
     */
    fun save(context: Context, enabled: Boolean, mode: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putString(KEY_MODE, mode)
            .apply()
    }

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    /**
     * The elvis covers a stored null; a missing key already returns MODE_OFF.
     */
    fun getMode(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODE, MODE_OFF) ?: MODE_OFF

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
