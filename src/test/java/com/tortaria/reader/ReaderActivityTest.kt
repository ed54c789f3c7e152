package com.tortaria.reader

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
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
        rows(rv)[position].first.performClick()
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
        reader.bridge().personTap("林照")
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

    private fun ReaderActivity.seek(id: Int, progress: Int) {
        val bar = findViewById<SeekBar>(id)
        bar.progress = progress
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, progress, true)
    }

    private fun ReaderActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun menuShowsOnceByItselfAndEveryChoiceHolds() {
        settings.menuHintShown = false
        val reader = reader("第1章.md")
        assertTrue(reader.findViewById<View>(R.id.menuPanel).isShown)

        reader.seek(R.id.progressSeek, 500)
        assertEquals("scrollToFraction(0.5)", reader.lastJs())
        assertEquals("50%", reader.text(R.id.progressText))
        reader.seek(R.id.fontSeek, 10)
        assertEquals("setFontPx(${ReadSettings.MIN_FONT + 10})", reader.lastJs())
        reader.findViewById<View>(R.id.btnLsLoose).performClick()
        assertEquals("setLine(2.4)", reader.lastJs())
        reader.findViewById<View>(R.id.btnThemeNight).performClick()
        assertTrue(reader.page().data.contains("background: #12181b"))
        reader.findViewById<View>(R.id.btnNotes).performClick()
        assertTrue(reader.page().data.contains("display: block;"))
        reader.findViewById<View>(R.id.btnImmersive).performClick()
        assertFalse(reader.page().data.contains("class=\"volbg\""))
        reader.seek(R.id.brightSeek, 40)
        assertEquals(0.4f, reader.window.attributes.screenBrightness)
        reader.findViewById<View>(R.id.btnNext).performClick()
        assertEquals("第2章.md", settings.lastChapterId)
        reader.findViewById<View>(R.id.btnPrev).performClick()
        assertEquals("第1章.md", settings.lastChapterId)

        val again = reader("第1章.md")
        assertNotNull(again.findViewById(R.id.menuStub)) // the menu showed by itself only once
        val page = again.page().data
        assertTrue(page.contains("background: #12181b"))
        assertTrue(page.contains("font-size: ${ReadSettings.MIN_FONT + 10}px;"))
        assertTrue(page.contains("line-height: 2.4;"))
        assertTrue(page.contains("display: block;"))
        assertFalse(page.contains("class=\"volbg\""))
        assertEquals(0.4f, again.window.attributes.screenBrightness)
        again.tap(again.web.width / 2f)
        idle()
        assertTrue(again.findViewById<View>(R.id.btnThemeNight).isSelected)
        assertFalse(again.findViewById<View>(R.id.btnThemeDay).isSelected)
        assertTrue(again.findViewById<View>(R.id.btnLsLoose).isSelected)
        assertEquals(10, again.findViewById<SeekBar>(R.id.fontSeek).progress)
        assertEquals("朱批：开", again.text(R.id.btnNotes))
        assertEquals("沉浸：关", again.text(R.id.btnImmersive))
        assertEquals("亮度 · 40%", again.text(R.id.brightnessLabel))
        assertFalse(again.findViewById<View>(R.id.btnPrev).isEnabled)
    }

    @Test
    fun fontStaysInBoundsAndBrightnessZeroFollowsTheSystem() {
        val reader = reader("第1章.md")
        reader.tap(reader.web.width / 2f)
        idle()
        val font = reader.findViewById<SeekBar>(R.id.fontSeek)
        reader.seek(R.id.fontSeek, font.max)
        assertEquals(ReadSettings.MAX_FONT, settings.fontSizeSp)
        reader.seek(R.id.fontSeek, 0)
        assertEquals("setFontPx(${ReadSettings.MIN_FONT})", reader.lastJs())
        reader.seek(R.id.brightSeek, 70)
        reader.seek(R.id.brightSeek, 0)
        assertEquals(-1f, settings.brightness)
        assertEquals(-1f, reader.window.attributes.screenBrightness)
        assertEquals("亮度 · 跟随系统", reader.text(R.id.brightnessLabel))
    }

    @Test
    fun contentsListBothVolumesMarksTheCurrentAndOpensATappedChapter() {
        settings.menuHintShown = false
        val reader = reader("第3章.md")
        reader.findViewById<View>(R.id.btnToc).performClick()
        val overlay = reader.findViewById<View>(R.id.tocOverlay)
        assertTrue(overlay.isShown)
        assertFalse(reader.findViewById<View>(R.id.menuPanel).isShown)
        assertEquals("3 / 4", reader.text(R.id.tocCounter))
        val rows = rows(reader.findViewById(R.id.tocList))
        assertEquals(
            listOf(
                listOf("雪夜卷"), listOf("第1章", "第一章 雪夜来客"), listOf("第2章", "第二章 雪下的铃"),
                listOf("灯市卷"), listOf("第3章 · 在读", "第三章 灯市"), listOf("第4章", "第四章 回信"),
            ),
            rows.map { it.second },
        )
        rows[2].first.performClick()
        assertFalse(overlay.isShown)
        assertEquals("第2章.md", settings.lastChapterId)

        reader.findViewById<View>(R.id.btnToc).performClick()
        reader.findViewById<View>(R.id.tocClose).performClick()
        assertFalse(overlay.isShown)
        reader.findViewById<View>(R.id.btnToc).performClick()
        reader.findViewById<View>(R.id.tocScrim).performClick()
        assertFalse(overlay.isShown)
    }

    @Test
    fun immersiveLayerCarriesVolumeMoodsNamesMarksChoiceAndVolumeEnd() {
        settings.saveProgress("第1章.md", 0.2f)
        val reader = reader("第1章.md")
        var page = reader.page().data
        assertTrue(page.contains("url('theme/vol1_bg.jpg')"))
        assertTrue(page.contains("color: #3F6F6D;"))
        assertTrue(page.contains("<span class=\"chcap-v\">雪夜卷</span>\n  <span class=\"chcap-t\">第一章 雪夜来客</span>"))
        assertTrue(page.contains("<p data-mood=\"snow\">北岭"))
        assertTrue(page.contains("<span class=\"pname\" data-p=\"林照\">林照</span>把"))
        assertTrue(page.contains("看了沈先生一眼")) // 沈砚 is marked once, in the paragraph before
        assertTrue(page.contains("<div class=\"fsmark\" data-fid=\"f1\">伏笔回响</div>\n<p>林照注意到"))
        assertTrue(page.contains("<div class=\"chchoice-q\">门外有人叩门，你开不开？</div>"))

        reader.bridge().nextChapter()
        page = reader.page().data
        assertTrue(page.contains("<span class=\"pname\" data-p=\"林照\">阿照</span>"))
        assertFalse(page.contains("class=\"chend-next\""))
        for (part in listOf(
            "雪夜卷 · 卷终", "<div class=\"volend-n\">2</div><div class=\"volend-k\">本章</div>",
            "<div class=\"volend-n\">1</div><div class=\"volend-k\">已读天</div>",
            "「雪埋不住路，只埋得住回头的人。」", "出场 · 林照2、沈砚2、苏婆婆1",
            "url('theme/emblem_2.png')", "卷二 · ？",
        )) assertTrue(part, page.contains(part))

        // A theme change renders again without the caption; no card where the volume goes on.
        reader.bridge().nextChapter()
        reader.tap(reader.web.width / 2f)
        idle()
        reader.findViewById<View>(R.id.btnThemeSepia).performClick()
        page = reader.page().data
        assertTrue(page.contains("url('theme/vol2_bg.jpg')"))
        assertFalse(page.contains("id=\"chcap\""))
        assertFalse(page.contains("class=\"volend\""))
        assertTrue(page.contains("<div class=\"chend-title\">第四章 回信</div>"))
    }

    @Test
    fun bridgeCallsGiveTheirCards() {
        val bridge = reader("第3章.md").bridge()
        fun card(): Pair<String, String> {
            val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            return d.title.toString() to d.message.toString()
        }
        bridge.personTap("沈砚")
        assertEquals(
            "沈砚" to "送信人\n雪夜来的客人\n又名：沈先生\n初登场：第1章 第一章 雪夜来客\n出场 4 章",
            card(),
        )
        bridge.fsTap("f2")
        assertEquals("雪下的铜铃" to "埋：第2章 林照在雪下扫出一只铜铃\n收：第3章、第4章", card())
        bridge.quoteTap("灯是给看得见的人点的。")
        assertEquals("" to "灯是给看得见的人点的。", card())
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        bridge.choiceTap()
        bridge.personTap("无名")
        assertTrue(shown === ShadowAlertDialog.getLatestAlertDialog())
    }
}
