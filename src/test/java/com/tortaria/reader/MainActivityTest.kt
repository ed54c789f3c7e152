package com.tortaria.reader

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.chapterList)
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (rv.adapter!!.itemCount > 0 || activity.findViewById<View>(R.id.emptyHint).isShown) break
            Thread.sleep(20)
        }
        return activity
    }

    private fun rows(activity: MainActivity) = rows(activity.findViewById<RecyclerView>(R.id.chapterList))

    @Test
    fun listShowsVolumesChaptersAndProgress() {
        ReadSettings(app).saveProgress("第2章.md", 0.456f)
        val rows = rows(start()).map { it.second }
        assertEquals(listOf("雪夜卷"), rows[0])
        assertEquals(
            listOf("第一章 雪夜来客", "北岭的雪下到第三夜，山口的驿站只剩一盏灯。林照把最后一捆柴塞进炉膛，听见门外有人不紧不慢地叩了三…", ""),
            rows[1],
        )
        assertEquals(listOf("第二章 雪下的铃", "天亮时雪停了。沈砚在驿站门口站了很久，像是在数山脊上的松树。", "已读 45%"), rows[2])
        assertEquals(listOf("灯市卷"), rows[3])
        assertEquals("第四章 回信", rows[5][0])
        assertEquals(listOf("作品网站", "在浏览器中打开，看更新与设定"), rows[6])
        assertEquals(7, rows.size)
    }

    @Test
    fun emptyBookShowsHint() {
        val cache = ChapterRepository::class.java.getDeclaredField("cachedList").apply { isAccessible = true }
        cache.set(null, emptyList<Chapter>())
        try {
            val activity = start()
            assertTrue(activity.findViewById<View>(R.id.emptyHint).isShown)
            assertEquals(0, activity.findViewById<RecyclerView>(R.id.chapterList).adapter!!.itemCount)
        } finally {
            cache.set(null, null)
        }
    }

    @Test
    fun resumeRowOpensLastChapter() {
        val settings = ReadSettings(app)
        settings.lastChapterId = "第3章.md"
        settings.saveProgress("第3章.md", 0.3f)
        val activity = start()
        val (view, texts) = rows(activity)[0]
        assertEquals(listOf("继续阅读", "第三章 灯市", "读到 30%"), texts)
        view.performClick()
        assertEquals("第3章.md", shadowOf(activity).nextStartedActivity.getStringExtra("chapter_id"))
    }

    @Test
    fun resumeRowOnlyForAKnownChapterAndWithProgressLabel() {
        val settings = ReadSettings(app)
        settings.lastChapterId = "gone.md"
        assertEquals(listOf("雪夜卷"), rows(start())[0].second)
        settings.lastChapterId = "第1章.md"
        assertEquals(listOf("继续阅读", "第一章 雪夜来客"), rows(start())[0].second)
    }

    @Test
    fun tappingAChapterOpensTheReader() {
        val activity = start()
        rows(activity)[4].first.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, intent.component!!.className)
        assertEquals("第3章.md", intent.getStringExtra("chapter_id"))
    }

    @Test
    fun footerOpensSiteOrToastsWhenNothingCan() {
        val activity = start()
        val footer = rows(activity).last().first
        footer.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(app.getString(R.string.site_url), intent.dataString)
        assertNull(ShadowToast.getTextOfLatestToast())

        shadowOf(app).checkActivities(true)
        footer.performClick()
        assertEquals(app.getString(R.string.site_unavailable), ShadowToast.getTextOfLatestToast())
    }
}
