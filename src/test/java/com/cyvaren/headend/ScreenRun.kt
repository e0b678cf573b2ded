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
        // The stand-in is this JVM's proxy too (Maven's own downloads must not go through it).
        val panel = java.net.URI(System.getProperty("headend.base_url"))
        for (p in listOf("http", "https")) {
            System.setProperty("$p.proxyHost", panel.host)
            System.setProperty("$p.proxyPort", "${panel.port}")
        }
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
