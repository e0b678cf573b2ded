/*
 * Returns the channels ChannelRepo has cached, or null when it has none.
 */
package com.cyvaren.headend.ui

import android.content.Context
import com.cyvaren.headend.Channel
import com.cyvaren.headend.ChannelRepo

internal fun loadCachedChannels(ctx: Context): List<Channel>? {
    return ChannelRepo.cached(ctx)
}
