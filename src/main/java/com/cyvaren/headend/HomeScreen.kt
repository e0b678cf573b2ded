package com.cyvaren.headend

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.cyvaren.headend.ui.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pantalla de inicio del TV: las apps instaladas, los canales guardados y la actualización silenciosa. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen() {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var apps by remember { mutableStateOf(emptyList<HomeApp>()) }
    var channels by remember { mutableStateOf(emptyList<Channel>()) }
    var menuFor by remember { mutableStateOf<HomeApp?>(null) }
    val armed = remember { mutableStateOf(false) }
    val firstApp = remember { FocusRequester() }
    val menuFocus = remember { FocusRequester() }
    val gap = Arrangement.spacedBy(16.dp)

    LaunchedEffect(Unit) {
        apps = withContext(Dispatchers.IO) { loadAppsForHome(ctx) }
        channels = withContext(Dispatchers.IO) { loadCachedChannels(ctx) } ?: emptyList()
        focusAfterDelay(firstApp)
    }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            val prefs = ctx.getSharedPreferences(ChannelRepo.PREFS, Context.MODE_PRIVATE)
            runCatching { checkForHomeUpdate(ctx, lifecycle, prefs, "apk_pendiente") }
        }
    }
    // Back closes the app menu; otherwise the home stays where it is.
    BackHandler { menuFor = null }

    Box(Modifier.fillMaxSize().background(Color(0xFF101820))) {
        Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
                apps.forEachIndexed { i, app ->
                    var longPress by remember { mutableStateOf(false) }
                    Tile(if (i == 0) Modifier.focusRequester(firstApp) else Modifier, onKey = { ke ->
                        when (ke.keyCode) {
                            AndroidKeyEvent.KEYCODE_MENU -> if (ke.action == AndroidKeyEvent.ACTION_DOWN) {
                                armed.value = false
                                menuFor = app
                            }
                            AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER -> when {
                                ke.action == AndroidKeyEvent.ACTION_DOWN && ke.repeatCount == 0 -> longPress = false
                                ke.action == AndroidKeyEvent.ACTION_DOWN -> if (!longPress) {
                                    longPress = true
                                    armed.value = false
                                    menuFor = app
                                }
                                !longPress -> ctx.startActivity(app.launch)
                            }
                            else -> return@Tile false
                        }
                        true
                    }) {
                        val banner = app.banner
                        if (banner != null) {
                            Image(banner, app.label, Modifier.size(160.dp, 90.dp))
                        } else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            app.icon?.let { Image(it, null, Modifier.size(48.dp)) }
                            BasicText(app.label, style = texto)
                        }
                    }
                }
            }
            FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
                channels.forEach { ch ->
                    Tile(onKey = { ke ->
                        val ok = ke.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER || ke.keyCode == AndroidKeyEvent.KEYCODE_ENTER
                        if (ok && ke.action == AndroidKeyEvent.ACTION_UP) ctx.startActivity(Intent(ctx, MainActivity::class.java))
                        ok
                    }) { BasicText("${ch.number}  ${ch.name}", style = texto) }
                }
            }
        }
        menuFor?.let { app ->
            Column(
                Modifier.align(Alignment.Center).background(Color(0xEE202020)).padding(24.dp)
                    .onPreviewKeyEvent(remember { HomeAppMenuKeyHandler(armed) }),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BasicText(app.label, style = texto)
                Boton("Abrir", Modifier.focusRequester(menuFocus)) {
                    menuFor = null
                    ctx.startActivity(app.launch)
                }
                if (app.removable) Boton("Desinstalar") {
                    menuFor = null
                    ctx.startActivity(
                        Intent(Intent.ACTION_DELETE, Uri.parse("package:${app.key}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            LaunchedEffect(app) { focusAfterDelay(menuFocus) }
        }
    }
}

@Composable
private fun Tile(modifier: Modifier = Modifier, onKey: (AndroidKeyEvent) -> Boolean, content: @Composable () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent { onKey(it.nativeKeyEvent) }
            .focusable()
            .background(if (focused) Color(0xFF1565C0) else Color(0xFF37474F))
            .padding(12.dp),
    ) { content() }
}
