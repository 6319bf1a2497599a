package com.rallatra.smarthomepoweranalyzerandmanagementsystem

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (left out of the test run): starts the app as Android starts it from the launcher,
 * follows the launcher activity to the screen it opens, saves that screen as target/start/screen.png and
 * prints the texts on it. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        AndroidHost.createManifestProviders()
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.resolveActivity(app.packageManager).className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().visible().get()
            // The permission prompt that an activity asks for is the system's, not a screen of the app.
            intent = generateSequence { shadowOf(screen).nextStartedActivity }
                .firstOrNull { it.component?.packageName == app.packageName }
        }
        val root = screen!!.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/screen.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Screen: ${screen.javaClass.simpleName}")
        printTexts(root)
        println("Saved: ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
