/*
 * Robolectric tests of the player screen against a TestPanel. Each test sets the panel's route
 * through start. panelWith builds the default route: a three-channel grid, a one-segment HLS
 * playlist for any .m3u8 path, 200 for registro and 404 for anything else. Extra prefix routes are
 * checked before the default ones. Tests wait for the panel to record a request line as proof that
 * a channel is playing, and drive the screen with DPAD events.
 */
package com.cyvaren.headend

import android.content.*
import android.view.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: TestPanel

    @After fun tearDown() = cleanUp()

    // The panel is made before show, so the base URL and proxy properties it sets are already in
    // place when the activity starts. A request with no path is routed as "".
    private fun start(route: (String) -> MockResponse): MainActivity {
        panel = TestPanel { route(it.path ?: "") }
        return show(MainActivity::class.java)
    }

    // The first extra whose prefix matches wins. For example, "/uno/" mapped to 403 answers
    // /uno/index.m3u8 before the .m3u8 rule is reached.
    private fun panelWith(vararg extra: Pair<String, MockResponse>): (String) -> MockResponse = { path ->
        extra.firstOrNull { path.startsWith(it.first) }?.second ?: when {
            // panel.base is read when the request arrives, after start has assigned panel, so the
            // channel URLs point back at this panel.
            path == "/v1/iptv/grilla" -> json(grid(panel.base, "uno", "dos", "tres"))
            // The playlist names a single 2-second segment, seg0.ts. That segment itself falls
            // through to the 404 rule.
            path.endsWith(".m3u8") -> json("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n")
            else -> json("{}", if (path == "/v1/iptv/registro") 200 else 404)
        }
    }

    @Test fun startRegistersTokenAndPlaysFirstChannelOfTheGrid() {
        start(panelWith())
        waitFor { panel.saw("/uno/index.m3u8") }
        // first throws if the screen never sent registro.
        val registro = panel.requests.first { it.path == "/v1/iptv/registro" }.body.readUtf8()
        // Passing the body as the message shows the whole registro JSON if the token is missing.
        assertTrue(registro, "\"token\":\"${ChannelRepo.deviceToken(ctx)}\"" in registro)
        assertTrue("\"app_version_code\":1" in registro)
    }

    @Test fun withoutPanelOrCacheTheFallbackListPlays() {
        // A 500 for everything, grid included, with nothing cached, leaves only the built-in
        // fallback channels.
        start { json("", 500) }
        // The proxy is the local panel, so the fallback's address is answered here.
        waitFor { panel.saw("http://192.168.1.72:8090/trece_fix/index.m3u8") }
    }

    @Test fun pickingAChannelInTheListPlaysIt() {
        val activity = start(panelWith())
        waitFor { panel.saw("/uno/index.m3u8") }
        // Centre down opens the channel list, and the list is open once the third channel's name
        // shows.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { "tres" in activity.screenTexts() }
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        // The system's DPAD focus search, which a key sent straight to the activity skips.
        repeat(2) { activity.window.decorView.findFocus().focusSearch(View.FOCUS_DOWN).requestFocus() }
        // After two focus moves down from the first row, the focus is on "tres", so this picks the
        // third channel.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { panel.saw("/tres/index.m3u8") }
        // Picking a channel also closes the list.
        assertTrue("tres" !in activity.screenTexts())
    }

    @Test fun aForbiddenStreamShowsTheRefusal() {
        // Only the first channel's stream is refused, so the refusal comes from the channel that
        // plays at start.
        val activity = start(panelWith("/uno/" to json("", 403)))
        waitFor { activity.screenTexts().any { "no está habilitado" in it } }
    }

    // The 3000-character body stands for the APK. Version code 2 is above the app_version_code of
    // 1 that registro reports.
    @Test fun anAcceptedUpdateDownloadsAndOpensTheInstaller() {
        val apk = "APK".repeat(1000)
        val activity = start(panelWith(
            "/v1/iptv/version" to json("""{"version_code":2,"version_name":"1.1","apk_url":"/apk"}"""),
            "/apk" to json(apk),
        ))
        waitFor { "Nueva versión 1.1" in activity.screenTexts() }
        // The offer alone must not start the installer.
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        var started: Intent? = null
        // The intent is captured inside waitFor because nextStartedActivity removes it when read.
        waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        // The read grant lets the installer open the downloaded file through the URI it is handed.
        assertTrue((started!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0)
        // The file is named after the offered version_code.
        val file = java.io.File(ctx.cacheDir, "updates/update-2.apk")
        assertEquals(apk, file.readText())
    }
}
