/*
 * Acts as the entry screen. It sets up the notification channel and messaging, handles a logout or
 * landing deep link, and then takes one of two paths. If the logged_in flag is set, it jumps
 * straight to MainActivity's dashboard. Otherwise it shows three buttons that open
 * AuthWebViewActivity on the login, register or manual route. The deep link must be handled before
 * the flag is read, because clearing rallatra_prefs there turns an auto-login into the landing
 * screen.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.rallatra.smarthomepoweranalyzerandmanagementsystem.databinding.ActivityLandingBinding

/**
 * Landing Activity
 * Shows Login/Register options before showing the web content
 * Handles auto-login for existing sessions
 */
class LandingActivity : AppCompatActivity() {
    
    /**
     * Inflated only on the path without a saved session; the auto-login path returns before this
     * is set.
     */
    private lateinit var binding: ActivityLandingBinding
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        NotificationHelper.ensureChannel(this)
        FcmBootstrap.init(this)

        handlePossibleLogoutDeepLink()

        val localSession = getSharedPreferences("rallatra_prefs", MODE_PRIVATE)
            .getBoolean("logged_in", false)

        if (localSession) {
            openDashboard(clearTask = true)
            return
        }

        binding = ActivityLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupBackHandling()

        binding.btnLogin.setOnClickListener { openAuthRoute("login.php") }
        binding.btnRegister.setOnClickListener { openAuthRoute("register.php") }
        binding.btnAbout.setOnClickListener { openAuthRoute("manual.php") }
    }

    private fun handlePossibleLogoutDeepLink() {
        val data = intent?.data ?: return
        val routeScheme = data.scheme?.lowercase()
        if (routeScheme != "rallatra") return

        val host = data.host?.lowercase() ?: ""
        // A link with the rallatra scheme and no host gives an empty string and clears nothing.
        if (host == "landing" || host == "logout") {
            // Clears every key in rallatra_prefs, including logged_in, so the session check in
            // onCreate falls through to the landing buttons.
            getSharedPreferences("rallatra_prefs", MODE_PRIVATE).edit().clear().apply()
            TokenUploader.clearUser(applicationContext)
            ThresholdAlertScheduler.stop(applicationContext)
            SessionCookieStore.clear(this)
        }
    }

    private fun setupBackHandling() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back hides the app's task instead of finishing this activity, so the landing
                    // screen is still there when the app returns.
                    moveTaskToBack(true)
                }
            }
        )
    }
    
    private fun openDashboard(clearTask: Boolean) {
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("LOAD_ROUTE", "dashboard.php")
            putExtra("OPENED_FROM_LANDING", false) // Not from landing, from auto-login
            if (clearTask) {
                // Clearing the task drops this landing screen and anything under it, so back from
                // the dashboard cannot return here.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }
        startActivity(intent)
        finish()
    }
    
    private fun openAuthRoute(route: String) {
        val intent = Intent(this, AuthWebViewActivity::class.java).apply {
            putExtra("LOAD_ROUTE", route)
            // Landing stays in the back stack; CLEAR_TOP only removes activities above an existing
            // AuthWebViewActivity instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
    }
}
