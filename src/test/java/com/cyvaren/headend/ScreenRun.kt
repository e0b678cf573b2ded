package com.cyvaren.headend

import android.app.*
import android.graphics.*
import android.os.*
import java.io.*
import java.time.*
import org.junit.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.*
import org.robolectric.annotation.*

/**
 * Not part of the suite (Surefire's default names leave it out): `bash run.sh main|home` starts the
 * panel stand-in and then one of these, which runs the real activity for a few seconds, prints what
 * its screen shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenRun {
    @Test fun main() = show(MainActivity::class.java)

    @Test fun home() = show(HomeActivity::class.java)

    private fun show(screen: Class<out Activity>) {
        val activity = Robolectric.buildActivity(screen).setup().get()
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        println("${screen.simpleName} shows: ${activity.screenTexts()}")
        val decor = activity.window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(shot))
        val file = File("target/${screen.simpleName}.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
