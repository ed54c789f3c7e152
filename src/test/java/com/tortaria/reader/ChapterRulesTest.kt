package com.tortaria.reader

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChapterRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun repositoryOrdersByChapterNumberAndReadsManifestTitleAndPreview() {
        val list = ChapterRepository(app).list()
        assertEquals(listOf("第1章.md", "第2章.md", "第3章.md", "第4章.md"), list.map { it.id })
        assertEquals(listOf(1, 1, 2, 2), list.map { it.volumeNum })
        assertEquals("灯市卷", list[2].volumeName)
        assertEquals("第三章 灯市", list[2].title)
        // Preview: headings and 【 lines are skipped, bold marks dropped, 48 characters at most.
        assertEquals("天亮时雪停了。沈砚在驿站门口站了很久，像是在数山脊上的松树。", list[1].preview)
        assertEquals(49, list[0].preview.length)
        assertEquals("", ChapterRepository(app).loadMarkdown("missing.md"))
    }

    @Test
    fun settingsClampAndCountReadingDays() {
        val s = ReadSettings(app)
        s.fontSizeSp = 99
        assertEquals(ReadSettings.MAX_FONT, s.fontSizeSp)
        s.fontSizeSp = 1
        assertEquals(ReadSettings.MIN_FONT, s.fontSizeSp)
        s.saveProgress("a", 1.5f)
        s.saveProgress("b", -1f)
        assertEquals(1f, s.progressOf("a"))
        assertEquals(0f, s.progressOf("b"))
        // Two saves on one day count one reading day.
        assertEquals(1, s.readingDays())
    }
}
