/*
 * Returns whatever ChannelRepo.cached gives for this context, possibly null.
 */
package com.cyvaren.headend.ui

import android.content.Context

import com.cyvaren.headend.Channel
import com.cyvaren.headend.ChannelRepo

internal fun cachedChannels(context: Context): List<Channel>? {
    return ChannelRepo.cached(context)
}
