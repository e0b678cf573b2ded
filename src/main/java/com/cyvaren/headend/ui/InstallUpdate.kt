/*
 * Runs the APK download on the IO dispatcher, then passes the file to the installer.
 */
package com.cyvaren.headend.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.cyvaren.headend.UpdateInfo
import com.cyvaren.headend.Updater

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Descarga el APK y abre el instalador de Android.
internal suspend fun installUpdate(
    context: Context, info: UpdateInfo, progress: MutableState<Int>, phase: MutableState<String>
) {
    // withContext suspends this call until the download on Dispatchers.IO returns.
    val file = withContext(Dispatchers.IO) { downloadUpdate(context, info, progress) }
    // A null file sets phase to "error" and skips installApk.
    if (file != null) Updater.installApk(context, file) else phase.value = "error"
}
