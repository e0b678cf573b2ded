package com.cyvaren.headend

import android.view.KeyEvent as AndroidKeyEvent
import android.view.LayoutInflater
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.cyvaren.headend.ui.*
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

internal val texto = TextStyle(color = Color.White, fontSize = 20.sp)

/** Pantalla del TV: reproductor, lista de canales, splash de logos y aviso de actualización. */
@Composable
fun Main() {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val token = remember { ChannelRepo.deviceToken(ctx) }
    var channels by remember { mutableStateOf(cachedChannels(ctx) ?: FALLBACK_CHANNELS) }
    var current by remember { mutableIntStateOf(0) }
    val ready = remember { mutableStateOf(false) }
    val attempts = remember { mutableStateOf(0) }
    val denied = remember { mutableStateOf(false) }
    val retryTick = remember { mutableStateOf(0) }
    var listOpen by remember { mutableStateOf(false) }
    var splash by remember { mutableStateOf(true) }
    val splashProgress = remember { mutableStateOf<Float?>(null) }
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    val progress = remember { mutableStateOf(0) }
    val phase = remember { mutableStateOf("") }
    val rootFocus = remember { FocusRequester() }
    val updateFocus = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        launch(Dispatchers.IO) { registerDevice(ctx, token) }
        launch { update = withContext(Dispatchers.IO) { runCatching { checkUpdate(ctx) }.getOrNull() } }
        withContext(Dispatchers.IO) { freshChannels(ctx, token) }?.let { channels = it }
    }
    // Splash while the logos that are not on disk yet are loaded; later lists load behind the player.
    LaunchedEffect(channels) {
        val urls = channels.mapNotNull { it.logoUrl }
        if (withContext(Dispatchers.IO) { bajar(ctx, urls) } > 0) {
            loadSplashImages(urls, Semaphore(4), Ref.IntRef(), System.currentTimeMillis(), ctx, splashProgress)
        }
        splash = false
    }

    val player = remember { ExoPlayer.Builder(ctx).build().apply { playWhenReady = true } }
    DisposableEffect(player) { PlayerReleaseDisposable(player) }
    DisposableEffect(player) {
        val listener = PlayerListener(ready, attempts, denied, retryTick)
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
            if (event == Lifecycle.Event.ON_START) player.play()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    val channel = channels[current.coerceIn(channels.indices)]
    LaunchedEffect(channel.url, retryTick.value) {
        // A failed stream is prepared again after a pause, not in a tight loop.
        if (attempts.value > 0) delay(3_000)
        player.setMediaItem(MediaItem.fromUri(channel.url))
        player.prepare()
    }
    LaunchedEffect(listOpen, update) { if (!listOpen && update == null) focusAfterDelay(rootFocus) }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(rootFocus)
            .onKeyEvent { e ->
                val ke = e.nativeKeyEvent
                if (listOpen || update != null || ke.action != AndroidKeyEvent.ACTION_DOWN) return@onKeyEvent false
                when (ke.keyCode) {
                    AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER -> listOpen = true
                    AndroidKeyEvent.KEYCODE_DPAD_UP -> current = (current + 1) % channels.size
                    AndroidKeyEvent.KEYCODE_DPAD_DOWN -> current = (current - 1 + channels.size) % channels.size
                    else -> return@onKeyEvent false
                }
                true
            }
            .focusable()
    ) {
        AndroidView(
            factory = { c ->
                (LayoutInflater.from(c).inflate(R.layout.player_view, null) as PlayerView).apply {
                    this.player = player
                    useController = false
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        if (denied.value) {
            BasicText(
                "Este canal no está habilitado para este TV",
                Modifier.align(Alignment.Center).background(Color(0xCC000000)).padding(16.dp), texto,
            )
        }
        if (listOpen) {
            AndroidView(
                factory = { c ->
                    ChannelListView(c).apply {
                        bind(channels, { ready.value }, { idx -> current = idx; listOpen = false }, { listOpen = false })
                        reveal(current)
                    }
                },
                modifier = Modifier.fillMaxHeight().width(420.dp),
            )
        }
        update?.let { info ->
            Column(
                Modifier.align(Alignment.Center).background(Color(0xEE202020)).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BasicText("Nueva versión ${info.versionName}", style = texto)
                when (phase.value) {
                    "" -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Boton("Actualizar", Modifier.focusRequester(updateFocus)) {
                            phase.value = "descargando"
                            scope.launch {
                                installUpdate(ctx, info, progress, phase)
                                // The installer has taken over unless the download failed.
                                if (phase.value != "error") update = null
                            }
                        }
                        Boton("Ahora no") { update = null }
                    }
                    "error" -> Boton("No se pudo descargar. Cerrar", Modifier.focusRequester(updateFocus)) { update = null }
                    else -> BasicText("Descargando ${progress.value}%", style = texto)
                }
                LaunchedEffect(phase.value) { focusAfterDelay(updateFocus) }
            }
        }
        if (splash) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                Image(painterResource(R.drawable.logo), "Cyvaren", Modifier.align(Alignment.Center))
                splashProgress.value?.let {
                    BasicText("Cargando logos ${(it * 100).toInt()}%", Modifier.align(Alignment.BottomCenter).padding(32.dp), texto)
                }
            }
        }
    }
}

@Composable
internal fun Boton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    BasicText(
        label,
        modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF1565C0) else Color(0xFF424242))
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        texto,
    )
}
