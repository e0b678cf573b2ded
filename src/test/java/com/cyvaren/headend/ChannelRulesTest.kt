package com.cyvaren.headend

import android.app.*
import android.content.*
import android.view.*
import android.widget.*
import com.cyvaren.headend.ui.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class ChannelRulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: TestPanel

    @After fun tearDown() = cleanUp()

    private fun save(raw: String) =
        ctx.getSharedPreferences("cyvaren_tv", Context.MODE_PRIVATE).edit().putString("grilla_json", raw).commit()

    @Test fun cachedGridTurnsBlankFieldsToNullAndAsksForTheLogoWidth() {
        panel = TestPanel { json("") }
        save("""[{"nombre":"A","url":"u","numero":7,"logo_url":"/logo?id=5","idioma":" ","pais":null},
                 {"nombre":"B","url":"v","numero":8,"logo_url":""}]""")
        val (a, b) = ChannelRepo.cached(ctx)!!
        assertEquals(Channel("A", "u", 7, logoUrl = "${panel.base}/logo?id=5&w=96"), a)
        assertNull(b.logoUrl)
        save("[]")
        assertNull(ChannelRepo.cached(ctx))
    }

    @Test fun fetchKeepsTheCacheOnAnEmptyGridAndFailsOnHttpErrors() {
        var reply = json("""[{"nombre":"A","url":"u","numero":1}]""")
        panel = TestPanel { if (it.getHeader("X-Device-Token") == "t") reply else json("", 401) }
        assertEquals("A", ChannelRepo.fetch(ctx, "t").single().name)
        reply = json("[]")
        assertEquals(emptyList<Channel>(), ChannelRepo.fetch(ctx, "t"))
        reply = json("", 500)
        assertThrows(RuntimeException::class.java) { ChannelRepo.fetch(ctx, "t") }
        assertEquals("A", ChannelRepo.cached(ctx)!!.single().name)
    }

    @Test fun channelListLoadsVisibleLogosFirstThenBelowThenAbove() {
        panel = TestPanel { MockResponse().setResponseCode(404) }
        val channels = (0 until 12).map { Channel("c$it", "u", it, logoUrl = "${panel.base}/logo?id=$it&w=96") }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = ChannelListView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(list, ViewGroup.LayoutParams(300, 240)) })
        // Held back until the list has scrolled, so the first batch is chosen at that position.
        var playing = false
        list.bind(channels, { playing }, {}, {})
        list.reveal(6)
        waitFor { list.scrollY == 240 }
        playing = true
        waitFor { panel.requests.size == 12 }
        val order = panel.requests.map { it.path!!.substringAfter("id=").substringBefore("&").toInt() }
        // Rows are 60 px high and the view shows 240..480; rows touching an edge count as visible.
        assertEquals(setOf(3, 4, 5, 6), order.take(4).toSet())
        assertEquals(setOf(7, 8, 9, 10), order.subList(4, 8).toSet())
        assertEquals(setOf(11, 0, 1, 2), order.drop(8).toSet())
    }
}
