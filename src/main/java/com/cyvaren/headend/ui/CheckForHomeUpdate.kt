/*
 * Checks for an update, downloads its APK and, when the home screen is at least resumed, tries a
 * silent install; otherwise it saves the APK path in prefs under keyApkPending.
 */
package com.cyvaren.headend.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.Lifecycle
import com.cyvaren.headend.Updater

internal fun checkForHomeUpdate(
    ctx: Context,
    homeLifecycle: Lifecycle,
    prefs: SharedPreferences,
    keyApkPending: String,
) {
    val info = Updater.checkForUpdate(ctx) ?: return
    val apk = Updater.downloadApk(ctx, info) {}
    // A null download result leaves nothing installed or saved.
    if (apk != null) {
        if (homeLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // Con el inicio al frente se instala en silencio; un fallo se ignora.
            runCatching { Updater.installSilently(ctx, apk) }
        } else {
            // apply() writes the path in the background without blocking this call.
            prefs.edit().putString(keyApkPending, apk.absolutePath).apply()
        }
    }
}
