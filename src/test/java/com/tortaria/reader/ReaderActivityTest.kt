package com.tortaria.reader

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReaderActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = ReadSettings(app)

    @Before
    fun menuHintSeen() {
        settings.menuHintShown = true
    }

    private fun reader(intent: Intent): ReaderActivity =
        Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get().also { idle() }

    private fun reader(id: String) = reader(Intent(app, ReaderActivity::class.java).putExtra("chapter_id", id))

    // Robolectric's WebView takes no size from layout, so the tests give it the screen's.
    private val ReaderActivity.web: TapWebView
        get() {
            val root = findViewById<View>(R.id.readerRoot)
            return findViewById<TapWebView>(R.id.webview).apply {
                right = root.width
                bottom = root.height
            }
        }
    private fun ReaderActivity.page() = shadowOf(web).lastLoadDataWithBaseURL
    private fun ReaderActivity.bridge() = shadowOf(web).getJavascriptInterface("bridge") as ReaderActivity.Bridge
    private fun ReaderActivity.loaded() = shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/")
    private fun ReaderActivity.lastJs() = shadowOf(web).lastEvaluatedJavascript

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A tap, apart from the last gesture so that it is no double tap; [during] runs while the finger is down. */
    private fun ReaderActivity.tap(x: Float, during: () -> Unit = {}) {
        idle(400)
        val t = SystemClock.uptimeMillis()
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200f, 0))
        during()
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, 200f, 0))
    }

    /** A gesture from (x0, y0) to (x1, y1) in 20 ms: a fling of about 50 times the distance per second. */
    private fun ReaderActivity.fling(x0: Float, y0: Float, x1: Float, y1: Float) {
        idle(400)
        val t = SystemClock.uptimeMillis()
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        for (i in 1..4) {
            val x = x0 + (x1 - x0) * i / 4
            val y = y0 + (y1 - y0) * i / 4
            web.dispatchTouchEvent(MotionEvent.obtain(t, t + 5L * i, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0))
    }

    private fun openFromList(position: Int): ReaderActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rv = main.findViewById<RecyclerView>(R.id.chapterList)
        while (rv.adapter!!.itemCount == 0) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val vh = rv.adapter!!.createViewHolder(rv, rv.adapter!!.getItemViewType(position))
        rv.adapter!!.bindViewHolder(vh, position)
        vh.itemView.performClick()
        return reader(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun readsTheChapterInTheSavedLayoutAndKeepsProgress() {
        settings.theme = ReaderTheme.SEPIA
        settings.fontSizeSp = 26
        settings.lineHeight = 2.4f
        val reader = openFromList(1) // 第一章
        val page = reader.page()
        assertEquals("file:///android_asset/", page.baseUrl)
        assertTrue(page.data.contains("<strong>只要一碗热汤</strong>"))
        assertTrue(page.data.contains("theme/paper_sepia.jpg"))
        assertTrue(page.data.contains("font-size: 26px;"))
        assertTrue(page.data.contains("line-height: 2.4;"))
        assertTrue(page.data.contains("<div class=\"chend-title\">第二章 雪下的铃</div>"))
        assertEquals("第1章.md", settings.lastChapterId)

        // The page's load report comes before the scroll back and is dropped.
        reader.bridge().report(0f)
        reader.loaded()
        assertEquals("scrollToFraction(0.0)", reader.lastJs())
        reader.bridge().report(0.5f)
        assertEquals(0.5f, settings.progressOf("第1章.md"))
        assertEquals(1, settings.readingDays())

        val again = reader("第1章.md")
        again.bridge().report(0f)
        again.loaded()
        assertEquals("scrollToFraction(0.5)", again.lastJs())
    }

    @Test
    fun zonesTurnPagesAndToggleTheMenu() {
        val reader = reader("第1章.md")
        val w = reader.web.width.toFloat()
        reader.tap(w * 0.1f)
        idle()
        assertEquals("scrollByPage(-1)", reader.lastJs())
        reader.tap(w * 0.9f)
        idle()
        assertEquals("scrollByPage(1)", reader.lastJs())
        reader.tap(w * 0.5f)
        idle()
        assertTrue(reader.findViewById<View>(R.id.menuContainer).isShown)
        reader.tap(w * 0.5f)
        idle()
        assertFalse(reader.findViewById<View>(R.id.menuContainer).isShown)
    }

    @Test
    fun aTapOnAMarkedSpotIsNoZoneTap() {
        val reader = reader("第1章.md")
        val w = reader.web.width.toFloat()
        // The page stamps on touchstart, before the tap ends.
        reader.tap(w * 0.9f) { reader.bridge().choiceTap() }
        idle()
        assertNotEquals("scrollByPage(1)", reader.lastJs())
        // A stamp that comes while the zone tap waits also wins.
        reader.tap(w * 0.9f)
        idle(40)
        reader.bridge().choiceTap()
        idle()
        assertNotEquals("scrollByPage(1)", reader.lastJs())
    }

    @Test
    fun everyWayChangesChapterWithinTheBook() {
        val reader = reader("第1章.md")
        val w = reader.web.width.toFloat()
        fun current() = settings.lastChapterId

        reader.bridge().nextChapter()
        assertEquals("第2章.md", current())
        reader.fling(w * 0.8f, 200f, w * 0.3f, 200f) // to the left: next
        assertEquals("第3章.md", current())
        reader.fling(w * 0.3f, 200f, w * 0.7f, 200f) // to the right: previous
        assertEquals("第2章.md", current())

        // Swipes change chapter only at the page's bottom or top.
        reader.loaded()
        reader.bridge().report(0.5f)
        reader.fling(w / 2, 400f, w / 2, 100f)
        assertEquals("第2章.md", current())
        reader.bridge().report(1f)
        reader.fling(w / 2, 400f, w / 2, 100f)
        assertEquals("第3章.md", current())
        reader.fling(w / 2, 100f, w / 2, 400f) // fresh chapter, at the top
        assertEquals("第2章.md", current())

        // The strip at the bottom names the next chapter and opens it.
        reader.bridge().onBottom()
        val hint = reader.findViewById<View>(R.id.nextHint)
        assertTrue(hint.isShown)
        assertEquals("下一章 · 第三章 灯市", reader.findViewById<TextView>(R.id.nextHintText).text.toString())
        hint.performClick()
        assertEquals("第3章.md", current())
        assertFalse(hint.isShown)

        reader.bridge().nextChapter()
        assertEquals("第4章.md", current())
        reader.bridge().onBottom()
        assertFalse(hint.isShown)
        reader.bridge().nextChapter()
        reader.fling(w * 0.8f, 200f, w * 0.3f, 200f)
        assertEquals("第4章.md", current())
        assertTrue(reader.page().data.contains("全 书 完"))

        val first = reader("第1章.md")
        first.fling(w * 0.3f, 200f, w * 0.7f, 200f)
        first.fling(w / 2, 100f, w / 2, 400f)
        assertEquals("第1章.md", current())
    }

    @Test
    fun slowOrSteepFlingsTurnNoChapter() {
        val reader = reader("第2章.md")
        val w = reader.web.width.toFloat()
        reader.fling(w * 0.6f, 200f, w * 0.5f, 200f) // 100 px in 20 ms: under 2000 px/s
        reader.fling(w * 0.8f, 100f, w * 0.3f, 400f) // not 2.5 times as wide as high
        reader.loaded()
        reader.bridge().report(1f)
        reader.fling(w / 2, 400f, w / 2, 350f) // upward, but under 3000 px/s
        assertEquals("第2章.md", settings.lastChapterId)
    }
}
