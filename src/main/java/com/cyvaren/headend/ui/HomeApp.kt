package com.cyvaren.headend.ui

import android.content.Intent
import androidx.compose.ui.graphics.ImageBitmap

/** Una app del launcher, resuelta: icono, banner y el intent para abrirla. */
internal class HomeApp(
    val key: String,
    val label: String,
    val launch: Intent,
    val banner: ImageBitmap?,     // banner TV, si la app trae
    val icon: ImageBitmap?,
    val removable: Boolean = false,
    val isSettings: Boolean = false,
)
