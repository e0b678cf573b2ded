/*
 * Registers the token through ChannelRepo and ignores any exception it throws.
 */
package com.cyvaren.headend.ui

import android.content.Context

import com.cyvaren.headend.ChannelRepo

internal fun registerDevice(context: Context, token: String) {
    runCatching { ChannelRepo.register(context, token) }
}
