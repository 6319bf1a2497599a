/*
 * Gates app startup behind an optional system lock prompt, then opens the dashboard or the landing
 * screen. onCreate first runs the notification, push and alert-scheduler setup. It then reads the
 * lock settings from SecurityPrefs. If the lock is off it goes straight to proceedToNextActivity;
 * otherwise showLockPrompt turns the mode into an authenticator set and shows a BiometricPrompt.
 * On success the app moves on, on an error this activity closes, and a failed attempt only shows a
 * toast while the prompt stays up.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
import androidx.biometric.BiometricManager.BIOMETRIC_STATUS_UNKNOWN
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor

class AppLockActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These setup calls run before the lock check, so they happen even if the user later
        // dismisses the prompt and the activity closes.
        NotificationHelper.ensureChannel(this)
        FcmBootstrap.init(this)
        ThresholdAlertScheduler.start(applicationContext)

        val lockEnabled = SecurityPrefs.isEnabled(this)
        val mode = SecurityPrefs.getMode(this)

        // Either the lock switch or mode "off" skips the prompt. Any stored mode other than
        // "biometric" or "device_pin" still locks, using the combined authenticator set.
        if (!lockEnabled || mode == "off") {
            proceedToNextActivity()
        } else {
            showLockPrompt(mode)
        }
    }

    private fun showLockPrompt(mode: String) {
        // Any other mode string lands in the else branch, which accepts either a strong biometric
        // or the phone credential.
        val authenticators = when (mode) {
            "biometric" -> {
                BIOMETRIC_STRONG
            }

            "device_pin" -> {
                DEVICE_CREDENTIAL
            }

            else -> {
                BIOMETRIC_STRONG or DEVICE_CREDENTIAL
            }
        }

        val biometricManager = BiometricManager.from(this)
        // The check covers exactly the chosen set, so the same device can pass in one mode and
        // fail in another.
        val canAuth = biometricManager.canAuthenticate(authenticators)

        // BIOMETRIC_STATUS_UNKNOWN still goes to the prompt. Any other result skips the lock and
        // opens the next screen.
        if (canAuth == BIOMETRIC_SUCCESS || canAuth == BIOMETRIC_STATUS_UNKNOWN) {
            val executor: Executor = ContextCompat.getMainExecutor(this)
            val biometricPrompt = BiometricPrompt(
                this,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        proceedToNextActivity()
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        // Any error, including the user dismissing the prompt, closes the activity
                        // without opening another screen.
                        finish()
                    }

                    // This call means an attempt was not recognised. The prompt remains open, so
                    // the user is only told to retry.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        Toast.makeText(
                            this@AppLockActivity,
                            "Authentication failed. Try again.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )

            val promptBuilder = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock Smart Power AMS")
                .setSubtitle(buildSubtitle(mode))
                .setAllowedAuthenticators(authenticators)

            // A negative button must not be set when DEVICE_CREDENTIAL
            // (phone PIN/pattern/password) is allowed.
            if ((authenticators and DEVICE_CREDENTIAL) == 0) {
                promptBuilder.setNegativeButtonText("Cancel")
            }

            val promptInfo = promptBuilder.build()
            biometricPrompt.authenticate(promptInfo)
        } else {
            // Security hardware not found or configured on user's device
            if (mode == "biometric" && canAuth == BIOMETRIC_ERROR_NO_HARDWARE) {
                Toast.makeText(
                    this,
                    "No biometric hardware found.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            proceedToNextActivity()
        }
    }

    private fun buildSubtitle(mode: String): String = when (mode) {
        "biometric" -> "Use your fingerprint or face"
        "device_pin" -> "Use your phone PIN, pattern, or password"
        else -> "Use biometrics or your phone PIN"
    }

    private fun proceedToNextActivity() {
        val sharedPrefs = getSharedPreferences("rallatra_prefs", Context.MODE_PRIVATE)
        // This reads the same "rallatra_prefs" file that AppWeb uses for the base index and
        // user_id.
        val isLoggedIn = sharedPrefs.getBoolean("logged_in", false)

        if (isLoggedIn) {
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.putExtra("LOAD_ROUTE", AppWeb.ROUTE_DASHBOARD)
            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the dashboard
            // cannot return to the lock screen.
            mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(mainIntent)
        } else {
            startActivity(Intent(this, LandingActivity::class.java))
        }

        // This runs after either branch, so the lock screen is removed whichever screen opens
        // next.
        finish()
    }
}
