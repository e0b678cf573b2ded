/*
 * Passes the context to Updater.checkForUpdate and returns its update info, or null.
 */
package com.cyvaren.headend.ui

import android.content.Context

import com.cyvaren.headend.UpdateInfo
import com.cyvaren.headend.Updater

internal fun checkUpdate(context: Context): UpdateInfo? {
    return Updater.checkForUpdate(context)
}
