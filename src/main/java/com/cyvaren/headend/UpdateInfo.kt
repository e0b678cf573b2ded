package com.cyvaren.headend

/** Lo que devuelve una consulta de actualización: la versión del panel y de dónde bajar su APK. */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
)
