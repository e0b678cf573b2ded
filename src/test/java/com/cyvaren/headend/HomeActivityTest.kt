/*
 * Robolectric tests of the home screen. Before each test a fake app labelled "Ajedrez" is
 * installed, and each test starts HomeActivity through home(). It then drives the screen with DPAD
 * key events and checks the intent the screen started. A choice is a down event followed by an up
 * event. A held press is a down event with a repeat count, and it opens the app menu. cleanUp
 * after each test ends the screens and shuts down the panels.
 */
package com.cyvaren.headend

import android.content.*
import android.content.pm.*
import android.net.*
import android.view.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.*

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val chess = ComponentName("com.example.ajedrez", "com.example.ajedrez.Main")

    @Before fun installAnApp() {
        // Any request to the panel gets an empty 404, so the update check finds nothing.
        TestPanel { json("", 404) } // the home's update check stays on this machine
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = chess.packageName
            applicationInfo = ApplicationInfo().apply { packageName = chess.packageName; nonLocalizedLabel = "Ajedrez" }
        })
        pm.addActivityIfNotPresent(chess)
        // An ACTION_MAIN filter with CATEGORY_LAUNCHER is what a launcher query of the package
        // manager matches, so this is what lists the package.
        pm.addIntentFilterForActivity(chess, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @After fun tearDown() = cleanUp()

    // waitFor steps the looper until the settings entry is on screen, so keys are only sent to a
    // list that has been composed.
    private fun home() = show(HomeActivity::class.java).also { a -> waitFor { "Ajustes" in a.screenTexts() } }

    @Test fun listsTheInstalledAppsWithSettingsAndOpensTheChosenOne() {
        val activity = home()
        // The "Aj" prefix keeps just the app and the settings entry, and the expected order puts
        // installed apps before settings.
        assertEquals(listOf("Ajedrez", "Ajustes"), activity.screenTexts().filter { it.startsWith("Aj") })
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        // nextStartedActivity removes and returns the oldest recorded intent, so it is the launch
        // that the first item chose.
        assertEquals(chess, shadowOf(activity).nextStartedActivity.component)
    }

    @Test fun theHeldPressThatOpensTheAppMenuDoesNotChooseAndTheMenuUninstalls() {
        val activity = home()
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // A repeat count of 1 marks the key as held, which is what opens the app menu.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, repeat = 1)
        waitFor { "Desinstalar" in activity.screenTexts() }
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, repeat = 2)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        // Neither the rest of the held press nor its up event may launch the app.
        assertNull(shadowOf(activity).nextStartedActivity)
        // Down moves from the menu's first entry to the uninstall entry.
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, started.action)
        assertEquals(Uri.parse("package:com.example.ajedrez"), started.data)
    }

    @Test fun cachedChannelsShowAndOpenTheTvScreen() {
        // A channel grid cached in preferences makes the home list channels even though the panel
        // answers 404.
        ctx.getSharedPreferences("cyvaren_tv", Context.MODE_PRIVATE).edit()
            .putString("grilla_json", grid("http://x", "uno", "dos")).commit()
        val activity = home()
        // Channel rows read number, two spaces, name, so filtering on two spaces leaves only them.
        waitFor { listOf("1  uno", "2  dos") == activity.screenTexts().filter { it.contains("  ") } }
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
