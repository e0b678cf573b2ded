/*
 * Tests the Updater calls against a TestPanel. serve sets up a panel that answers /v1/iptv/version
 * with the given version code, /apk with a 150000-character body, and 404 for anything else. The
 * tests cover the version check, the download with progress reports, a silent install session and
 * its result broadcast, and the update the home screen runs on its own.
 */
package com.cyvaren.headend

import android.app.*
import android.content.*
import android.content.pm.*
import androidx.lifecycle.*
import com.cyvaren.headend.ui.*
import java.io.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.*

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private lateinit var panel: TestPanel
    private val apk = "APK".repeat(50_000)

    @After fun tearDown() = cleanUp()

    // Each call makes a new panel and points the base URL at it. The earlier panel has to be
    // closed first, as the first test does.
    private fun serve(versionCode: Int) {
        panel = TestPanel {
            when (it.path) {
                "/v1/iptv/version" -> json("""{"version_code":$versionCode,"version_name":"v$versionCode","apk_url":"/apk"}""")
                "/apk" -> json(apk)
                else -> json("", 404)
            }
        }
    }

    @Test fun checkForUpdateOffersOnlyANewerVersion() {
        serve(2)
        // The relative apk_url "/apk" comes back resolved against the panel's base.
        assertEquals(UpdateInfo(2, "v2", "${panel.base}/apk"), Updater.checkForUpdate(ctx))
        panel.close()
        serve(1)
        // Version 1 is not above the installed version, so no update is offered.
        assertNull(Updater.checkForUpdate(ctx))
    }

    @Test fun downloadApkWritesTheFileWithRisingProgressOrGivesNull() {
        serve(2)
        val progress = mutableListOf<Int>()
        // The callback receives progress values while the file is written.
        val file = Updater.downloadApk(ctx, Updater.checkForUpdate(ctx)!!) { progress += it }!!
        assertEquals(apk, file.readText())
        // Progress starts at 0, ends at 100, reports more than three times and never goes down.
        assertEquals(listOf(0, 100), listOf(progress.first(), progress.last()))
        assertTrue(progress.size > 3 && progress.zipWithNext().all { (a, b) -> a <= b })
        // A 404 for the APK gives null instead of a file.
        assertNull(Updater.downloadApk(ctx, UpdateInfo(3, "v3", "${panel.base}/missing")) {})
    }

    @Test fun installSilentlyCommitsTheSessionToInstallResultReceiver() {
        val file = File(ctx.cacheDir, "u.apk").apply { writeText(apk) }
        Updater.installSilently(ctx, file)
        // single() fails unless exactly one session was opened.
        val session = ctx.packageManager.packageInstaller.allSessions.single()
        assertEquals(ctx.packageName, session.appPackageName)
        // Making the session fail is what has the shadow send the commit's result broadcast.
        shadowOf(ctx.packageManager.packageInstaller).setSessionFails(session.sessionId)
        val result = shadowOf(ctx).broadcastIntents.single()
        assertEquals(InstallResultReceiver::class.java.name, result.component!!.className)
    }

    @Test fun theHomeInstallsANewerApkSilentlyWhileInFrontElseKeepsIt() {
        serve(2)
        val home = show(HomeActivity::class.java)
        // Showing the home with version 2 on offer is enough to start a silent install.
        waitFor { ctx.packageManager.packageInstaller.allSessions.isNotEmpty() }
        // After endScreens the home's lifecycle is destroyed. The direct call then runs with that
        // lifecycle.
        endScreens()
        val prefs = ctx.getSharedPreferences("t", Context.MODE_PRIVATE)
        checkForHomeUpdate(ctx, home.lifecycle, prefs, "apk")
        // No second session is opened. Instead, the downloaded file's path is kept under the given
        // key.
        assertEquals(1, ctx.packageManager.packageInstaller.allSessions.size)
        assertEquals(File(ctx.cacheDir, "updates/update-2.apk").path, prefs.getString("apk", null))
    }
}
