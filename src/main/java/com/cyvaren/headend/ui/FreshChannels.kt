/*
 * Fetches channels for the token and turns any thrown error or empty list into null.
 */
package com.cyvaren.headend.ui

import android.content.Context

import com.cyvaren.headend.Channel
import com.cyvaren.headend.ChannelRepo

internal fun freshChannels(context: Context, token: String): List<Channel>? {
    return runCatching { ChannelRepo.fetch(context, token) }
        .getOrNull()
        ?.takeIf { it.isNotEmpty() }
}
