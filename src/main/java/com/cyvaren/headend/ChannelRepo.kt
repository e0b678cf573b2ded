/*
 * Loads the channel list from the panel and keeps a copy of it on the device. deviceToken creates
 * the ID that register posts and fetch sends as the X-Device-Token header. fetch stores the raw
 * JSON only when it parses to a non-empty list, and cached reads that copy back through the same
 * parse. Both network calls are blocking OkHttp calls on one shared client, so callers must run
 * them off the main thread.
 */
package com.cyvaren.headend

import android.content.Context
import android.os.Build
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ChannelRepo {

    /**
     * This one preference file holds both the device token and the saved list.
     */
    internal const val PREFS = "cyvaren_tv"
    private const val KEY_GRILLA = "grilla_json"
    // The panel; the JVM property headend.base_url points runs and tests at another one.
    val BASE_URL: String get() = System.getProperty("headend.base_url", "https://admin.iptv-panel.example")

    // Ancho del logo que se pide al servidor.
    private const val LOGO_PX = 96

    /**
     * register and fetch share this client; the 8-second connect and read timeouts make a silent
     * panel fail with an IOException instead of hanging.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /** ID estable del TV. Se crea una sola vez y queda guardado en las preferencias. */
    fun deviceToken(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored blank value counts as missing and is replaced, so the method never returns an
        // empty token.
        prefs.getString("device_token", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val nuevo = UUID.randomUUID().toString()
        // apply writes in the background, but later reads in this process already see the new
        // value.
        prefs.edit().putString("device_token", nuevo).apply()
        return nuevo
    }

    /** Se identifica ante el backend. */
    fun register(ctx: Context, token: String) {
        val body = JSONObject()
            .put("token", token)
            .put("nombre", Build.MODEL ?: "Android TV")
            .put("tipo", "tv")
            .put("app_version", Updater.currentVersionName(ctx))
            .put("app_version_code", Updater.currentVersionCode(ctx))
            .put("launcher", Updater.launcherActivo(ctx))
            .toString()
        val req = Request.Builder()
            .url("$BASE_URL/v1/iptv/registro")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response. A non-2xx status is not checked, so only a network failure
        // throws here.
        client.newCall(req).execute().use { /* el body no hace falta */ }
    }

    /** Última lista que se pudo bajar, guardada en el dispositivo. */
    fun cached(ctx: Context): List<Channel>? {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_GRILLA, null) ?: return null
        // Returns null when nothing is saved, when the saved text no longer parses, or when it
        // parses to an empty list.
        return runCatching { parse(raw) }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /** Baja la grilla fresca y, si no está vacía, la guarda en el dispositivo. */
    fun fetch(ctx: Context, token: String): List<Channel> {
        val req = Request.Builder()
            .url("$BASE_URL/v1/iptv/grilla")
            .header("X-Device-Token", token)
            .build()
        // A non-2xx status or a missing body throws before anything is written, so the saved copy
        // stays as it was.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}")
            val raw = resp.body?.string() ?: throw RuntimeException("respuesta vacia")
            val chs = parse(raw)
            // An empty list is still returned but is not saved, so cached keeps serving the last
            // non-empty list.
            if (chs.isNotEmpty()) {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_GRILLA, raw).apply()
            }
            return chs
        }
    }

    /**
     * Throws JSONException if the text is not an array, or if an entry lacks nombre or url, or has
     * a numero that cannot be read as an int.
     */
    private fun parse(raw: String): List<Channel> {
        val arr = JSONArray(raw)
        val out = ArrayList<Channel>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A JSON null is checked first because optString would turn it into the text "null";
            // an empty string also gives no logo.
            val logoRel = if (o.isNull("logo_url")) null
                          else o.optString("logo_url", "").takeIf { it.isNotEmpty() }
            out += Channel(
                name = o.getString("nombre"),
                url = o.getString("url"),
                number = o.getInt("numero"),
                logoUrl = logoRel?.let { "$BASE_URL$it&w=$LOGO_PX" },
                idioma = o.strOrNull("idioma"),
                idiomaCodigo = o.strOrNull("idioma_codigo"),
                pais = o.strOrNull("pais"),
                paisIso = o.strOrNull("pais_iso"),
                categoria = o.strOrNull("categoria"),
            )
        }
        return out
    }
}
