/*
 * Launches the activity that the manifest names as launcher, on a fixed 360x640 dp xhdpi screen
 * with native graphics, while the ad server runs for the whole class. It then prints the
 * application class, the title and every visible non-blank text, and renders the decor view into a
 * PNG.
 */
package com.ralvolio.haitiancreolebible

import adserver.AdServerStub
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: launches the app under Robolectric as its manifest joins it (the application
 * class, then the launcher activity), with the ad server stand-in running, prints what the first
 * screen shows and writes a PNG of it to target/start-screen.png. README: "Start".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    companion object {
        /**
         * The server starts before the test, so requests made while the app starts find it;
         * start() does nothing if it is already running.
         */
        @BeforeClass @JvmStatic fun server() = AdServerStub.start()
        @AfterClass @JvmStatic fun stopServer() = AdServerStub.stop()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails here if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // Runs the posted looper work so the first screen has settled before its texts and pixels
        // are read.
        shadowOf(Looper.getMainLooper()).idle()

        println("Application: ${app.javaClass.name}, screen: ${launcher.simpleName}")
        println("Title: ${activity.title}")
        val root = activity.window.decorView
        texts(root).forEach { println("  $it") }

        // The size comes from the layout done by setup(); a width or height of zero would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and opening the stream fails if the
        // target folder is missing.
        val png = File("target/start-screen.png")
        // PNG is lossless, so the quality of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
    }

    /**
     * A view that is not visible is skipped together with all its children, and texts come out in
     * child order.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
