/*
 * Runs the launch path from the splash screen through the update check to the route the session
 * picks. It then builds the screen reached, prints its visible texts and saves a PNG of it.
 */
package com.example.GaberApp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.example.GaberApp.activities.LoginActivity
import com.example.GaberApp.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, as README runs it: the launcher screen, the update check against the
 * stand-in, the route by session; prints the screen reached and saves a picture of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {

    @Test
    fun startWithoutSessionEndsOnLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("Versi 1.1-20260901 (1788250409)", splash.findViewById<TextView>(R.id.appVersion).text.toString())
        var next: android.content.Intent? = null
        // next is assigned inside the lambda because the route starts only after the asynchronous
        // update check.
        waitFor("the route after the update check") { next = nextStarted(splash); next != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(next!!.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(screenClass, next).setup().get()
        settle()
        val root = screen.window.decorView
        println("Screen reached: ${screen.javaClass.simpleName}")
        visibleTexts(root).forEach { println("  $it") }
        // Native graphics mode renders real pixels. createBitmap throws if the decor view was
        // never laid out to a non-zero size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
