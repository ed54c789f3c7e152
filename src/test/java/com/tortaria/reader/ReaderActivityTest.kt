/*
 * Drives ReaderActivity under Robolectric by building it from a chapter_id intent, then acting
 * both as the user and as the page. Touches go through the WebView, seek bars through their
 * listeners, and page-side events through the registered bridge object, which the tests call
 * directly. Results are read back from the last HTML loaded into the WebView, the last JavaScript
 * evaluated, the views, and ReadSettings. The settings persist across activities within one test,
 * so a second reader shows what the first one saved. The main looper is advanced by hand, so
 * delayed tap actions only take effect after idle runs.
 */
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
    /**
     * These are the same stored settings the activity reads. Writes made before building a reader
     * decide how it renders, and the chapter and progress checks read them afterwards.
     */
    private val settings = ReadSettings(app)

    /**
     * Marks the one-time menu hint as seen so the menu doesn't open by itself on launch. Tests
     * that need the menu panel open set it back to false first.
     */
    @Before
    fun menuHintSeen() {
        settings.menuHintShown = true
    }

    /**
     * Runs create through resume, then advances the main looper 100 ms so work the activity posted
     * on start has run before the test looks.
     */
    private fun reader(intent: Intent): ReaderActivity =
        Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get().also { idle() }

    private fun reader(id: String) = reader(Intent(app, ReaderActivity::class.java).putExtra("chapter_id", id))

    // Robolectric's WebView takes no size from layout, so the tests give it the screen's.
    private val ReaderActivity.web: TapWebView
        get() {
            val root = findViewById<View>(R.id.readerRoot)
            // Width and height come out equal to the root's only while left and top stay at zero.
            return findViewById<TapWebView>(R.id.webview).apply {
                right = root.width
                bottom = root.height
            }
        }
    private fun ReaderActivity.page() = shadowOf(web).lastLoadDataWithBaseURL.data
    /**
     * This is the object the activity registered under the name the page uses, and calling it
     * stands in for the page's JavaScript.
     */
    private fun ReaderActivity.bridge() = shadowOf(web).getJavascriptInterface("bridge") as ReaderActivity.Bridge
    /**
     * Tells the activity the page has finished loading, which it answers by scrolling to the saved
     * fraction.
     */
    private fun ReaderActivity.loaded() = shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/")
    private fun ReaderActivity.lastJs() = shadowOf(web).lastEvaluatedJavascript
    private fun ReaderActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ReaderActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Chapter changes are checked through the saved last chapter id, not through the views.
     */
    private fun current() = settings.lastChapterId

    /**
     * Moves the paused looper's clock forward by 100 ms unless told otherwise, running delayed
     * tasks that fall due.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A touch from ([x0], [y0]) to ([x1], [y1]) in 20 ms, apart from the last; [during] runs while it is down. */
    private fun ReaderActivity.touch(x0: Float, y0: Float, x1: Float = x0, y1: Float = y0, during: () -> Unit = {}) {
        // Lets 400 ms pass first, so the previous touch and any delayed work from it are done
        // before this one starts.
        idle(400)
        val t = SystemClock.uptimeMillis()
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        during()
        // Equal ends make a plain tap of down then up. Otherwise four moves at 5 ms steps cover
        // equal quarters: from 0.8w to 0.3w, the second move is at 0.55w at t+10.
        if (x1 != x0 || y1 != y0) for (i in 1..4) {
            web.dispatchTouchEvent(MotionEvent.obtain(t, t + 5L * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0))
        }
        // Up comes at t+20, so the speed in px/s is 50 times the distance in px.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0))
    }

    private fun ReaderActivity.seek(id: Int, progress: Int) {
        val bar = findViewById<SeekBar>(id)
        // Only the listener is called, as a user drag with fromUser true; the bar's own progress
        // stays as it was.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, progress, true)
    }

    @Test
    fun readsTheChapterFromTheListInTheSavedLayoutAndKeepsProgress() {
        settings.theme = ReaderTheme.SEPIA
        settings.fontSizeSp = 26
        settings.lineHeight = 2.4f
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.chapterList)
        // The adapter may still be empty right after setup, so the looper is run until it has
        // rows.
        while (list.adapter!!.itemCount == 0) shadowOf(Looper.getMainLooper()).idle()
        // Row 1 is the one that opens 第1章.md, as the assertion below confirms.
        rows(list)[1].first.performClick()
        val reader = reader(shadowOf(main).nextStartedActivity)
        assertEquals("file:///android_asset/", shadowOf(reader.web).lastLoadDataWithBaseURL.baseUrl)
        // The saved theme, font size and line height show in the page's CSS, and the chapter's end
        // names the next chapter.
        for (part in listOf(
            "<strong>只要一碗热汤</strong>", "theme/paper_sepia.jpg", "font-size: 26px;", "line-height: 2.4;",
            "<div class=\"chend-title\">第二章 雪下的铃</div>",
        )) assertTrue(part, reader.page().contains(part))
        assertEquals("第1章.md", current())

        reader.bridge().report(0f) // the page's load report, before the scroll back: dropped
        // No progress is saved yet, so the finished load scrolls to 0.
        reader.loaded()
        assertEquals("scrollToFraction(0.0)", reader.lastJs())
        reader.bridge().report(0.5f)
        assertEquals(0.5f, settings.progressOf("第1章.md"))
        // Saving progress also counts today as one reading day.
        assertEquals(1, settings.readingDays())
        // A second reader restores the saved 0.5, and its own early 0 report is dropped rather
        // than overwriting it.
        reader("第1章.md").apply { bridge().report(0f); loaded() }.let { assertEquals("scrollToFraction(0.5)", it.lastJs()) }
    }

    @Test
    fun zonesTurnPagesAndToggleTheMenuUnlessTheTouchWasOnAMarkedSpot() {
        val reader = reader("第1章.md")
        val w = reader.web.width.toFloat()
        // The left tenth turns back a page. The action waits, so idle() is needed before checking.
        reader.touch(w * 0.1f, 200f)
        idle()
        assertEquals("scrollByPage(-1)", reader.lastJs())
        // A tap in the middle opens the menu, and a second middle tap closes it.
        reader.touch(w * 0.5f, 200f)
        idle()
        assertTrue(reader.findViewById<View>(R.id.menuContainer).isShown)
        reader.touch(w * 0.5f, 200f)
        idle()
        assertFalse(reader.findViewById<View>(R.id.menuContainer).isShown)

        // The page stamps on touchstart, before the tap ends, or while the zone tap waits.
        reader.touch(w * 0.9f, 200f) { reader.bridge().choiceTap() }
        idle()
        assertNotEquals("scrollByPage(1)", reader.lastJs())
        // A mark reported 40 ms after the tap still cancels the pending page turn.
        reader.touch(w * 0.9f, 200f)
        idle(40)
        reader.bridge().fsTap("f1")
        idle()
        assertNotEquals("scrollByPage(1)", reader.lastJs())
        // With nothing marked, a tap on the right side turns forward.
        reader.touch(w * 0.9f, 200f)
        idle()
        assertEquals("scrollByPage(1)", reader.lastJs())
    }

    @Test
    fun everyWayChangesChapterWithinTheBook() {
        val reader = reader("第1章.md")
        val w = reader.web.width.toFloat()
        // nextChapter from the page, a left fling and a right fling each move exactly one chapter.
        reader.bridge().nextChapter()
        assertEquals("第2章.md", current())
        reader.touch(w * 0.8f, 200f, w * 0.3f) // a fling to the left: next
        assertEquals("第3章.md", current())
        reader.touch(w * 0.3f, 200f, w * 0.7f) // to the right: previous
        assertEquals("第2章.md", current())
        // Swipes change chapter only at the page's bottom or top.
        reader.loaded()
        // Mid-page, an upward swipe of 300 px does nothing; once progress reaches 1 the same swipe
        // opens the next chapter.
        reader.bridge().report(0.5f)
        reader.touch(w / 2, 400f, w / 2, 100f)
        assertEquals("第2章.md", current())
        reader.bridge().report(1f)
        reader.touch(w / 2, 400f, w / 2, 100f)
        assertEquals("第3章.md", current())
        // The newly opened chapter counts as at its top, so a downward swipe goes back.
        reader.touch(w / 2, 100f, w / 2, 400f)
        assertEquals("第2章.md", current())

        // Reaching the bottom shows a hint naming the next chapter. Clicking it opens that chapter
        // and hides the hint.
        reader.bridge().onBottom()
        assertEquals("下一章 · 第三章 灯市", reader.text(R.id.nextHintText))
        reader.click(R.id.nextHint)
        assertEquals("第3章.md", current())
        assertFalse(reader.findViewById<View>(R.id.nextHint).isShown)
        // On the last chapter the bottom shows no hint, and neither nextChapter nor a fling goes
        // past 第4章.
        reader.bridge().nextChapter()
        reader.bridge().onBottom()
        assertFalse(reader.findViewById<View>(R.id.nextHint).isShown)
        reader.bridge().nextChapter()
        reader.touch(w * 0.8f, 200f, w * 0.3f)
        assertEquals("第4章.md", current())
        // The last chapter's page carries the book-end text.
        assertTrue(reader.page().contains("全 书 完"))
        // On the first chapter a right fling stays put. The w from the first reader is reused
        // because the screen is the same.
        reader("第1章.md").apply { touch(w * 0.3f, 200f, w * 0.7f) }
        assertEquals("第1章.md", current())
    }

    @Test
    fun slowOrSteepFlingsTurnNoChapter() {
        val reader = reader("第2章.md")
        val w = reader.web.width.toFloat()
        // 0.1w in 20 ms is 5w px/s.
        reader.touch(w * 0.6f, 200f, w * 0.5f) // under 2000 px/s
        // Here dx is 0.5w and dy is 300 px.
        reader.touch(w * 0.8f, 100f, w * 0.3f, 400f) // not 2.5 times as wide as high
        reader.loaded()
        reader.bridge().report(1f)
        // 50 px in 20 ms is 2500 px/s.
        reader.touch(w / 2, 400f, w / 2, 350f) // upward at the bottom, but under 3000 px/s
        assertEquals("第2章.md", current())
    }

    @Test
    fun menuShowsOnceByItselfAndEveryChoiceHolds() {
        settings.menuHintShown = false
        val reader = reader("第1章.md")
        assertTrue(reader.findViewById<View>(R.id.menuPanel).isShown)
        // The progress bar works in thousandths: 500 scrolls to 0.5 and reads 50%.
        reader.seek(R.id.progressSeek, 500)
        assertEquals("scrollToFraction(0.5)", reader.lastJs())
        assertEquals("50%", reader.text(R.id.progressText))
        reader.seek(R.id.fontSeek, 10)
        assertEquals("setFontPx(26)", reader.lastJs())
        reader.click(R.id.btnLsLoose)
        assertEquals("setLine(2.4)", reader.lastJs())
        // The remaining choices are made here and checked on a fresh reader, which shows they were
        // saved.
        reader.click(R.id.btnThemeNight)
        reader.click(R.id.btnNotes)
        reader.click(R.id.btnImmersive)
        reader.seek(R.id.brightSeek, 40)
        // Next then previous lands back on 第1章.md.
        reader.click(R.id.btnNext)
        reader.click(R.id.btnPrev)
        assertEquals("第1章.md", current())

        val again = reader("第1章.md")
        // Brightness 40 becomes a window brightness of 0.4.
        assertEquals(0.4f, again.window.attributes.screenBrightness)
        for (part in listOf("background: #12181b", "font-size: 26px;", "line-height: 2.4;", "display: block;"))
            assertTrue(part, again.page().contains(part))
        // Immersive was turned off, so the volume background layer is gone.
        assertFalse(again.page().contains("class=\"volbg\""))
        again.touch(again.web.width / 2f, 200f) // the menu didn't show by itself again
        idle()
        assertTrue(again.findViewById<View>(R.id.btnThemeNight).isSelected)
        assertFalse(again.findViewById<View>(R.id.btnThemeDay).isSelected)
        assertTrue(again.findViewById<View>(R.id.btnLsLoose).isSelected)
        assertEquals(10, again.findViewById<SeekBar>(R.id.fontSeek).progress)
        assertEquals("朱批：开", again.text(R.id.btnNotes))
        assertEquals("沉浸：关", again.text(R.id.btnImmersive))
        assertEquals("亮度 · 40%", again.text(R.id.brightnessLabel))
        // Previous is disabled on the first chapter.
        assertFalse(again.findViewById<View>(R.id.btnPrev).isEnabled)
    }

    @Test
    fun fontStaysInBoundsAndBrightnessZeroFollowsTheSystem() {
        settings.menuHintShown = false
        val reader = reader("第1章.md")
        // Pushing the bar to either end gives exactly MAX_FONT and MIN_FONT, never past them.
        reader.seek(R.id.fontSeek, reader.findViewById<SeekBar>(R.id.fontSeek).max)
        assertEquals(ReadSettings.MAX_FONT, settings.fontSizeSp)
        reader.seek(R.id.fontSeek, 0)
        assertEquals("setFontPx(${ReadSettings.MIN_FONT})", reader.lastJs())
        // Brightness is set to 70 first so that 0 is a change from an explicit value. The 0 then
        // sets the window value to -1, the platform's value for following the system level.
        reader.seek(R.id.brightSeek, 70)
        reader.seek(R.id.brightSeek, 0)
        assertEquals(-1f, reader.window.attributes.screenBrightness)
        assertEquals("亮度 · 跟随系统", reader.text(R.id.brightnessLabel))
    }

    @Test
    fun contentsListBothVolumesMarksTheCurrentAndOpensATappedChapter() {
        settings.menuHintShown = false
        val reader = reader("第3章.md")
        reader.click(R.id.btnToc)
        val overlay = reader.findViewById<View>(R.id.tocOverlay)
        assertTrue(overlay.isShown)
        // Opening the contents hides the menu panel, and the counter shows the current chapter's
        // place out of four.
        assertFalse(reader.findViewById<View>(R.id.menuPanel).isShown)
        assertEquals("3 / 4", reader.text(R.id.tocCounter))
        val rows = rows(reader.findViewById(R.id.tocList))
        // Volume headers appear as one-text rows between chapters, and the current chapter's row
        // adds 在读.
        assertEquals(
            listOf(
                listOf("雪夜卷"), listOf("第1章", "第一章 雪夜来客"), listOf("第2章", "第二章 雪下的铃"),
                listOf("灯市卷"), listOf("第3章 · 在读", "第三章 灯市"), listOf("第4章", "第四章 回信"),
            ),
            rows.map { it.second },
        )
        // Row 2 is 第2章; tapping it closes the overlay and opens that chapter.
        rows[2].first.performClick()
        assertFalse(overlay.isShown)
        assertEquals("第2章.md", current())
        reader.click(R.id.btnToc)
        // Tapping the scrim also closes the contents.
        reader.click(R.id.tocScrim)
        assertFalse(overlay.isShown)
    }

    @Test
    fun immersiveLayerCarriesVolumeMoodsNamesMarksChoiceAndVolumeEnd() {
        settings.saveProgress("第1章.md", 0.2f)
        val reader = reader("第1章.md")
        // The page includes the first volume's background and colour, the chapter caption, mood
        // tags, marked names, the foreshadowing mark and the choice question.
        for (part in listOf(
            "url('theme/vol1_bg.jpg')", "color: #3F6F6D;", "<span class=\"chcap-t\">第一章 雪夜来客</span>",
            "<p data-mood=\"snow\">北岭", "<span class=\"pname\" data-p=\"林照\">林照</span>把",
            "看了沈先生一眼", // 沈砚 is marked once, a paragraph before
            "<div class=\"fsmark\" data-fid=\"f1\">伏笔回响</div>\n<p>林照注意到",
            "<div class=\"chchoice-q\">门外有人叩门，你开不开？</div>",
        )) assertTrue(part, reader.page().contains(part))

        // 第2章 ends the first volume, so it gets the volume-end card instead of a next-chapter
        // card. The card shows two chapters, one day read, a quote, appearance counts and the next
        // volume's emblem.
        reader.bridge().nextChapter()
        assertFalse(reader.page().contains("class=\"chend-next\""))
        for (part in listOf(
            "雪夜卷 · 卷终", "<div class=\"volend-n\">2</div><div class=\"volend-k\">本章</div>",
            "<div class=\"volend-n\">1</div><div class=\"volend-k\">已读天</div>",
            "「雪埋不住路，只埋得住回头的人。」", "出场 · 林照2、沈砚2、苏婆婆1", "url('theme/emblem_2.png')", "卷二 · ？",
        )) assertTrue(part, reader.page().contains(part))

        // A theme change renders again without the caption; no card where the volume goes on.
        reader.bridge().nextChapter()
        // The middle tap opens the menu so the theme button can be clicked.
        reader.touch(reader.web.width / 2f, 200f)
        idle()
        reader.click(R.id.btnThemeSepia)
        assertTrue(reader.page().contains("url('theme/vol2_bg.jpg')"))
        assertFalse(reader.page().contains("id=\"chcap\""))
        // 第3章 is not a volume end, so its end names 第四章 回信.
        assertTrue(reader.page().contains("<div class=\"chend-title\">第四章 回信</div>"))
    }

    @Test
    fun bridgeCallsGiveTheirCards() {
        val bridge = reader("第3章.md").bridge()
        // Returns the title and message of the latest dialog, joined with a |.
        fun card() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).run { "$title|$message" }
        bridge.personTap("沈砚")
        assertEquals("沈砚|送信人\n雪夜来的客人\n又名：沈先生\n初登场：第1章 第一章 雪夜来客\n出场 4 章", card())
        bridge.fsTap("f2")
        assertEquals("雪下的铜铃|埋：第2章 林照在雪下扫出一只铜铃\n收：第3章、第4章", card())
        bridge.quoteTap("灯是给看得见的人点的。")
        // A quote card has no title.
        assertEquals("|灯是给看得见的人点的。", card())
        // An unknown name opens no card, so the latest dialog is still the quote's.
        bridge.personTap("无名")
        assertEquals("|灯是给看得见的人点的。", card())
    }
}
