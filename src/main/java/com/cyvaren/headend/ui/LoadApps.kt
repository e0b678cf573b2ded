package com.cyvaren.headend.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.provider.Settings
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.cyvaren.headend.HomeActivity
import com.cyvaren.headend.R

/**
 * Las apps que se pueden abrir en este TV (primero las de leanback), sin el propio inicio de esta
 * app, ordenadas por nombre, y al final la entrada de ajustes del sistema.
 */
internal fun loadApps(ctx: Context): List<HomeApp> {
    val pm = ctx.packageManager
    val apps = LinkedHashMap<String, HomeApp>()
    for (category in listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)) {
        for (ri in pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
            val ai = ri.activityInfo
            if (ai.packageName in apps || ai.name == HomeActivity::class.java.name) continue
            apps[ai.packageName] = HomeApp(
                key = ai.packageName,
                label = ri.loadLabel(pm).toString(),
                launch = Intent(Intent.ACTION_MAIN).addCategory(category).setClassName(ai.packageName, ai.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                banner = (ai.loadBanner(pm) ?: ai.applicationInfo.loadBanner(pm))?.toBitmap()?.asImageBitmap(),
                icon = ri.loadIcon(pm)?.toBitmap()?.asImageBitmap(),
                removable = (ai.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0,
            )
        }
    }
    val settings = HomeApp(
        key = "settings",
        label = "Ajustes",
        launch = Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        banner = null,
        icon = BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_home_settings)?.asImageBitmap(),
        isSettings = true,
    )
    return apps.values.sortedBy { it.label.lowercase() } + settings
}
