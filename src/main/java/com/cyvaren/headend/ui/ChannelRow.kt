package com.cyvaren.headend.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.load
import com.cyvaren.headend.Channel
import com.cyvaren.headend.flagUrl
import kotlin.math.roundToInt

private const val LOGO_TAG = "logo"

internal fun dp(context: Context, v: Int): Int = (v * context.resources.displayMetrics.density).roundToInt()

/**
 * Fila de la lista de canales: número, logo (lo carga ChannelListView), nombre y bandera del país.
 * OK elige la fila [idx]; Back cierra la lista.
 */
internal fun makeRow(
    context: Context,
    ch: Channel,
    idx: Int,
    onPick: (Int) -> Unit,
    onClose: () -> Unit,
): View = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6))
    isFocusable = true
    setBackgroundColor(Color.argb(200, 0, 0, 0))
    setOnFocusChangeListener { v, has -> v.setBackgroundColor(if (has) Color.rgb(21, 101, 192) else Color.argb(200, 0, 0, 0)) }
    addView(TextView(context).apply {
        text = ch.number.toString()
        setTextColor(Color.WHITE)
        minWidth = dp(context, 40)
    })
    addView(ImageView(context).apply { tag = LOGO_TAG }, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)))
    addView(TextView(context).apply {
        text = ch.name
        setTextColor(Color.WHITE)
        setPadding(dp(context, 12), 0, dp(context, 12), 0)
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    ch.paisIso?.let { iso ->
        addView(ImageView(context).apply { load(flagUrl(iso.lowercase())) }, LinearLayout.LayoutParams(dp(context, 32), dp(context, 24)))
    }
    setOnKeyListener { _, keyCode, event ->
        // Only a fresh press counts: the held OK that opened the list must not pick at once.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return@setOnKeyListener false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { onPick(idx); true }
            KeyEvent.KEYCODE_BACK -> { onClose(); true }
            else -> false
        }
    }
}

/** El ImageView del logo de una fila hecha por [makeRow]. */
internal fun logoViewDe(row: View): ImageView? = row.findViewWithTag(LOGO_TAG)
