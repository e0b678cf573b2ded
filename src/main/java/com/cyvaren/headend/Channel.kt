/*
 * Holds one channel: name, url and number are required, while logoUrl and the rest default to
 * null.
 */
package com.cyvaren.headend

data class Channel(
    val name: String,
    val url: String,
    val number: Int,
    val logoUrl: String? = null,
    val idioma: String? = null,
    val idiomaCodigo: String? = null,
    val pais: String? = null,
    val paisIso: String? = null,
    val categoria: String? = null,
)
