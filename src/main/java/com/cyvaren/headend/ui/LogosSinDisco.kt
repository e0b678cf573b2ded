package com.cyvaren.headend.ui

import android.content.Context
import coil.Coil

/** Cuántos de esos logos todavía no están en la caché de disco de Coil. */
internal fun logosSinDisco(ctx: Context, urls: List<String>): Int {
    val disk = Coil.imageLoader(ctx).diskCache ?: return urls.size
    return urls.count { url -> disk.openSnapshot(url)?.use { false } ?: true }
}
