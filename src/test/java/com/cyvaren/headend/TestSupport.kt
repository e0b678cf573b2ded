package com.cyvaren.headend

import android.app.*
import android.os.*
import android.view.*
import android.widget.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.semantics.*
import java.time.*
import java.util.concurrent.*
import okhttp3.mockwebserver.*
import org.robolectric.*
import org.robolectric.Shadows.*
import org.robolectric.android.controller.*

/**
 * A panel on this machine for tests: answers each request with [route] and keeps its request lines.
 * It is also the JVM's HTTP proxy, so a URL naming another host (the fallback channels) lands here.
 */
class TestPanel(route: (RecordedRequest) -> MockResponse) {
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request).also { requests += request }
        }
        start()
    }
    val base = server.url("/").toString().trimEnd('/')

    init {
        panels += this
        System.setProperty("headend.base_url", base)
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
    }

    fun saw(part: String) = requests.any { part in it.requestLine }

    fun close() = server.shutdown()
}

private val panels = mutableListOf<TestPanel>()

fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

fun grid(base: String, vararg names: String) = names.mapIndexed { i, n ->
    """{"nombre":"$n","url":"$base/$n/index.m3u8","numero":${i + 1},"logo_url":"/logo?id=$i"}"""
}.joinToString(",", "[", "]")

private val shown = mutableListOf<ActivityController<out Activity>>()

/** Starts [screen] as the system would, kept for [step] and [endScreens]. */
fun <T : Activity> show(screen: Class<T>): T = Robolectric.buildActivity(screen).setup().also { shown += it }.get()

/**
 * After a test: ends the screens and runs the main looper dry (a Compose dispatch still queued when
 * Robolectric clears the looper would leave later tests' screens without recomposition), then the panels.
 */
fun cleanUp() {
    endScreens()
    panels.forEach { it.close() }
    panels.clear()
}

fun View.views(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()

/** One step of the main looper; a device lays Compose out in its draw pass, which Robolectric skips. */
@OptIn(ExperimentalComposeUiApi::class)
fun step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    shown.forEach { s -> s.get().window.decorView.views().filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() } }
    Thread.sleep(20)
}

/** Runs the main looper (and so Compose and ExoPlayer) until [done] holds. */
fun waitFor(seconds: Long = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        step()
    }
}

fun endScreens() {
    shown.forEach { it.pause().stop().destroy() }
    shown.clear()
    repeat(5) { step() }
}

/** Settles the screen (focus is requested after a real-time delay), then sends one key event. */
fun Activity.press(keyCode: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) {
    repeat(3) { step() }
    dispatchKeyEvent(KeyEvent(0, 0, action, keyCode, repeat))
}

/** The texts the screen shows: Compose semantics and Android TextViews. */
fun Activity.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun node(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach(::node)
    }
    for (v in window.decorView.views()) {
        if (v is ViewRootForTest) node(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is TextView && v.isShown) out += v.text.toString()
    }
    return out
}
