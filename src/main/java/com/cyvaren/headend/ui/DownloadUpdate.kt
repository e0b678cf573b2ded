package com.cyvaren.headend.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.cyvaren.headend.UpdateInfo
import com.cyvaren.headend.Updater

import java.io.File

// Descarga el APK de la actualización e informa del progreso.
internal fun downloadUpdate(context: Context, info: UpdateInfo, progress: MutableState<Int>): File? =
    Updater.downloadApk(context, info) { progress.value = it }
