package com.cyvaren.headend.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.provider.Settings
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.cyvaren.headend.HomeActivity
import com.cyvaren.headend.R

private fun Drawable.toImageBitmap(): ImageBitmap {
    if (this is BitmapDrawable && bitmap != null) return bitmap.asImageBitmap()
    val bmp = Bitmap.createBitmap(intrinsicWidth.coerceAtLeast(1), intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    setBounds(0, 0, bmp.width, bmp.height)
    draw(Canvas(bmp))
    return bmp.asImageBitmap()
}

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
                banner = (ai.loadBanner(pm) ?: ai.applicationInfo.loadBanner(pm))?.toImageBitmap(),
                icon = ri.loadIcon(pm)?.toImageBitmap(),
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
