package com.cyvaren.headend

import org.json.JSONObject

/** Normaliza llaves ausentes, con valor null o en blanco a un verdadero null. */
internal fun JSONObject.strOrNull(key: String): String? =
    if (isNull(key)) null else optString(key, "").takeIf { it.isNotBlank() }
