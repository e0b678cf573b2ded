/*
 * Preloads the splash images through Coil's shared loader, one child coroutine per URL with the
 * semaphore capping how many run at once. The function returns only after every child finishes,
 * and it reports progress as the fraction of URLs done.
 */
package com.cyvaren.headend.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import coil.Coil
import coil.request.ImageRequest

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun loadSplashImages(
    urls: List<String>,
    semaphore: Semaphore,
    loaded: Ref.IntRef,
    start: Long,
    context: Context,
    splashProgress: MutableState<Float?>
) = coroutineScope {
    urls.forEach { url ->
        launch {
            // The permit is held only for the download itself, so counting and progress updates
            // never block other downloads.
            semaphore.withPermit {
                Coil.imageLoader(context).execute(
                    ImageRequest.Builder(context)
                        .data(url)
                        .build()
                )
            }
            // The counter is shared by all children, and the caller can read it after the loads.
            loaded.element += 1
            // Progress appears only once loading has taken over 1.6 s; after that it keeps updating.
            if (
                splashProgress.value != null ||
                System.currentTimeMillis() - start > 1_600L
            ) {
                // With 4 URLs, the third finish sets 0.75. An empty list launches nothing, so this
                // never divides by zero.
                splashProgress.value = loaded.element.toFloat() / urls.size
            }
        }
    }
}
