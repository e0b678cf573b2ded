package com.cyvaren.headend

import android.app.*
import android.graphics.*
import java.io.*
import org.junit.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.annotation.*

/**
 * Not part of the suite (Surefire's default names leave it out): `bash run.sh main|home` starts the
 * panel stand-in and then one of these, which runs the real activity for a few seconds, prints what
 * its screen shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenRun {
    @Test fun main() = capture(MainActivity::class.java)

    @Test fun home() = capture(HomeActivity::class.java)

    private fun capture(screen: Class<out Activity>) {
        val activity = show(screen)
        repeat(50) { step() }
        println("${screen.simpleName} shows: ${activity.screenTexts()}")
        val decor = activity.window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(shot))
        val file = File("target/${screen.simpleName}.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
