/*
 * Checks the app lock from setting to start: each test saves the lock settings through the page's
 * bridge, fakes whether biometric hardware can authenticate, starts AppLockActivity and drains the
 * main looper. The shadow biometric prompt then reports success or an error, and the test reads
 * which activity the lock started next. setUp must create the manifest providers before any
 * activity is built.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** The lock that the dashboard's Android.setAppLockSettings turns on guards the next start. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AndroidHost.createManifestProviders()

    private fun bridge() = AndroidHost.bridgeOnPage("https://energy-portal.example/dashboard.php")

    /**
     * The settings are saved before the activity is built so that its start sees them; hardware
     * defaults to true, so only the no-hardware test changes the biometric manager's answer.
     */
    private fun startLocked(enabled: String, mode: String, hardware: Boolean = true): AppLockActivity {
        bridge().setAppLockSettings(enabled, mode)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(hardware)
        val lock = Robolectric.buildActivity(AppLockActivity::class.java).setup().get()
        // Idling the main looper lets work posted during start-up run before the test inspects the
        // prompt or the started activities.
        shadowOf(Looper.getMainLooper()).idle()
        return lock
    }

    /**
     * Pulls started intents until one names a component and returns its class name; the sequence
     * ends at the first null, so the result is null when no screen was started.
     */
    private fun nextScreen(lock: AppLockActivity) = generateSequence { shadowOf(lock).nextStartedActivity }
        .firstOrNull { it.component != null }?.component?.className

    @Test
    fun bridgeTurnsTheLockOnOnlyForAKnownModeWithAnEnabledValue() {
        val bridge = bridge()
        // Three cases: "true" with a known mode turns the lock on; "1" with the unknown "face"
        // leaves it off and the mode falls back to "off"; "0" with a known mode saves the mode but
        // keeps the lock off.
        val results = listOf("true" to "biometric_or_pin", "1" to "face", "0" to "biometric").map { (enabled, mode) ->
            bridge.setAppLockSettings(enabled, mode)
            SecurityPrefs.isEnabled(app) to SecurityPrefs.getMode(app)
        }
        assertEquals(listOf(true to "biometric_or_pin", false to "off", false to "biometric"), results)
    }

    @Test
    fun pinModePromptsForTheDeviceCredentialAndSuccessOpensTheNextScreen() {
        val lock = startLocked("1", "device_pin")

        // PIN mode asks only for the device credential, not for a biometric.
        assertEquals(DEVICE_CREDENTIAL, ShadowBiometricPrompt.getCurrentPrompt()!!.allowedAuthenticators)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(LandingActivity::class.java.name, nextScreen(lock))
    }

    @Test
    fun biometricModeErrorFinishesWithoutTheNextScreen() {
        val lock = startLocked("1", "biometric")

        assertEquals(BIOMETRIC_STRONG, ShadowBiometricPrompt.getCurrentPrompt()!!.allowedAuthenticators)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        shadowOf(Looper.getMainLooper()).idle()

        // A cancelled prompt finishes the lock, and no next screen is started.
        assertTrue(lock.isFinishing)
        assertNull(nextScreen(lock))
    }

    @Test
    fun noBiometricHardwareSaysSoAndOpensTheNextScreen() {
        val lock = startLocked("1", "biometric", hardware = false)

        // Without hardware the lock shows this toast and still lets the user through to the
        // landing screen.
        assertEquals("No biometric hardware found.", ShadowToast.getTextOfLatestToast())
        assertEquals(LandingActivity::class.java.name, nextScreen(lock))
    }
}
