/*
 * Calls logosSinDisco and turns any Throwable it throws into a result of 0.
 */
package com.cyvaren.headend.ui

import android.content.Context

internal fun bajar(ctx: Context, urls: List<String>): Int =
    try { logosSinDisco(ctx, urls) } catch (_: Throwable) { 0 }
