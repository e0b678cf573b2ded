/*
 * Tests two system entry points by calling them directly. HomeToggleActivity turns the home
 * launcher component and the device admin on or off according to an optional "on" extra.
 * InstallResultReceiver hands a pending install confirmation to the system. toggle starts the
 * toggle activity and reports whether it is finishing. deliver fakes a PackageInstaller status
 * broadcast and returns whatever activity the receiver started.
 */
package com.cyvaren.headend

import android.app.*
import android.app.admin.*
import android.content.*
import android.content.pm.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.*

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val home = ComponentName(ctx, HomeActivity::class.java)
    private val admin = ComponentName(ctx, AdminReceiver::class.java)
    private val dpm = ctx.getSystemService(DevicePolicyManager::class.java)!!

    // With on = null the extra is left out entirely, rather than sent as false.
    private fun toggle(on: Boolean?): Boolean {
        val intent = Intent(ctx, HomeToggleActivity::class.java).apply { on?.let { putExtra("on", it) } }
        return Robolectric.buildActivity(HomeToggleActivity::class.java, intent).setup().get().isFinishing
    }

    private fun homeState() = ctx.packageManager.getComponentEnabledSetting(home)

    @Test fun homeToggleSwitchesTheLauncherAndAlwaysFinishes() {
        // The admin is made active first, so the off case can show it being removed.
        shadowOf(dpm).setActiveAdmin(admin)
        assertTrue(toggle(true))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeState())
        assertTrue(Updater.launcherActivo(ctx))
        // Without the extra, nothing changes: home stays enabled and the admin stays active.
        assertTrue(toggle(null))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeState())
        assertTrue(dpm.isAdminActive(admin))
        assertTrue(toggle(false))
        // Off returns the component to DEFAULT, not DISABLED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, homeState())
        assertFalse(dpm.isAdminActive(admin))
    }

    // The inner CONFIRM_INSTALL intent is aimed at target and carries read and write URI grant
    // flags. This lets the test see what the receiver forwards.
    private fun deliver(status: Int, target: ComponentName): Intent? {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL").setComponent(target)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        InstallResultReceiver().onReceive(ctx, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm))
        return shadowOf(ctx).nextStartedActivity
    }

    @Test fun installResultStartsOnlyAnOutsideConfirmationWithoutUriGrants() {
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Confirm")
        val started = deliver(PackageInstaller.STATUS_PENDING_USER_ACTION, installer)!!
        assertEquals(installer, started.component)
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, so both grant flags must have been
        // dropped.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
        // A confirmation aimed at this app's own activity starts nothing.
        assertNull(deliver(PackageInstaller.STATUS_PENDING_USER_ACTION, ComponentName(ctx, MainActivity::class.java)))
        // Any status other than pending user action starts nothing.
        assertNull(deliver(PackageInstaller.STATUS_SUCCESS, installer))
    }
}
