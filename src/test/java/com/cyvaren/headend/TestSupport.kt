package com.cyvaren.headend

import android.app.*
import android.os.*
import android.view.*
import android.widget.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.semantics.*
import java.time.*
import java.util.concurrent.*
import okhttp3.mockwebserver.*
import org.robolectric.Shadows.*

/**
 * A panel on this machine for tests: answers each request with [route] and keeps its request lines.
 * It is also the JVM's HTTP proxy, so a URL naming another host (the fallback channels) lands here.
 */
class TestPanel(route: (RecordedRequest) -> MockResponse) : AutoCloseable {
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request).also { requests += request }
        }
        start()
    }
    val base = server.url("/").toString().trimEnd('/')

    init {
        System.setProperty("headend.base_url", base)
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
    }

    fun saw(part: String) = requests.any { part in it.requestLine }

    override fun close() = server.shutdown()
}

fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

fun grid(base: String, vararg names: String) = names.mapIndexed { i, n ->
    """{"nombre":"$n","url":"$base/$n/index.m3u8","numero":${i + 1},"logo_url":"/logo?id=$i"}"""
}.joinToString(",", "[", "]")

/** Runs the main looper (and so Compose and ExoPlayer) until [done] holds. */
fun waitFor(seconds: Long = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

fun Activity.press(keyCode: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) {
    dispatchKeyEvent(KeyEvent(0, 0, action, keyCode, repeat))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** The texts the screen shows: Compose semantics and Android TextViews. */
fun Activity.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun node(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach(::node)
    }
    fun view(v: View) {
        if (v is ViewRootForTest) node(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is TextView && v.isShown) out += v.text.toString()
        if (v is ViewGroup) (0 until v.childCount).forEach { view(v.getChildAt(it)) }
    }
    view(window.decorView)
    return out
}
