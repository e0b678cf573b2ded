/*
 * Gives the home screen the launcher apps from loadApps, unchanged.
 */
package com.cyvaren.headend.ui

import android.content.Context

internal fun loadAppsForHome(ctx: Context): List<HomeApp> {
    return loadApps(ctx)
}
