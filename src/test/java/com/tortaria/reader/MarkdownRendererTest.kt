package com.tortaria.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownRendererTest {
    private val md = "# 第一章 题\n\n甲 **重** 与 *轻* <b>&\n\n## 小节\n\n### 细目\n\n> 一行\n> 二行\n\n【同构注记：注\n二】\n\n  \n\n末段"

    private fun immersive(
        moods: Map<Int, String> = emptyMap(),
        names: List<Pair<String, String>> = emptyList(),
        fs: Map<Int, String> = emptyMap(),
        choice: String? = null,
        volEnd: MarkdownRenderer.VolEnd? = null,
    ) = MarkdownRenderer.Immersive(
        "卷", "题", null, "#3F6F6D", moods, true, names, fs,
        choiceQ = choice, choiceOpts = listOf(InteractStore.ChoiceOpt("开", "答")), volEnd = volEnd,
    )

    @Test
    fun blocksHeadingsQuotesNotesAndInline() {
        val body = MarkdownRenderer.renderBody(md)
        assertEquals(
            "<p>甲 <strong>重</strong> 与 <em>轻</em> &lt;b&gt;&amp;</p>\n" +
                "<h2>小节</h2>\n<h3>细目</h3>\n<blockquote>一行<br>二行</blockquote>\n" +
                "<div class=\"note\">【同构注记：注<br>二】</div>\n<p>末段</p>\n",
            body,
        )
        assertEquals("第一章 题", MarkdownRenderer.extractTitle(md, "x"))
        assertEquals("x", MarkdownRenderer.extractTitle("## 不是", "x"))
    }

    @Test
    fun paragraphIndexCountsTheTitleAndSkipsBlankBlocks() {
        val body = MarkdownRenderer.renderBody(md, immersive(moods = mapOf(1 to "fire", 6 to "snow")))
        assertTrue(body.contains("<p data-mood=\"fire\">甲"))
        assertTrue(body.contains("<p data-mood=\"snow\">末段"))
    }

    @Test
    fun endBlockNamesTheNextChapterOrClosesTheBook() {
        val next = MarkdownRenderer.buildPage("", ReaderTheme.NIGHT, 20, true, 2f, "第二章 <新>")
        assertTrue(next.contains("<div class=\"chend-title\">第二章 &lt;新&gt;</div>"))
        assertTrue(next.contains("bridge.nextChapter()"))
        assertTrue(next.contains("display: block;"))
        assertFalse(next.contains("全 书 完"))
        val last = MarkdownRenderer.buildPage("", ReaderTheme.DAY, 20, false, 2f, null)
        assertTrue(last.contains("全 书 完"))
        assertFalse(last.contains("class=\"chend-next\""))
        assertTrue(last.contains("display: none;"))
    }

    @Test
    fun namesAreMarkedOncePerPersonLongestAliasFirst() {
        val names = listOf("沈先生" to "沈砚", "沈砚" to "沈砚", "林" to "林照").sortedWith(LongestTitleFirst())
        val body = MarkdownRenderer.renderBody("沈先生与林。\n\n沈砚又来，林也在。", immersive(names = names))
        assertEquals(
            "<p><span class=\"pname\" data-p=\"沈砚\">沈先生</span>与林。</p>\n" +
                "<p>沈砚又来，<span class=\"pname\" data-p=\"林照\">林</span>也在。</p>\n",
            body,
        )
    }

    @Test
    fun foreshadowMarksChoiceAndVolumeEndCard() {
        val body = MarkdownRenderer.renderBody("# 题\n\n> 引\n\n段", immersive(fs = mapOf(1 to "f1", 2 to "f2")))
        assertTrue(body.startsWith("<div class=\"fsmark\" data-fid=\"f1\">伏笔回响</div>\n<blockquote>"))
        assertTrue(body.contains("<div class=\"fsmark\" data-fid=\"f2\">伏笔回响</div>\n<p>段"))

        val choice = MarkdownRenderer.buildPage("", ReaderTheme.DAY, 20, false, 2f, "下", immersive(choice = "问？"))
        assertTrue(choice.contains("<div class=\"chchoice-q\">问？</div>"))
        assertTrue(choice.contains("data-t=\"开\" data-a=\"答\""))
        assertTrue(choice.contains("class=\"chend-next\""))

        val ve = MarkdownRenderer.VolEnd("卷 · 卷终", 2, 3, "句", listOf("甲" to 2, "乙" to 1), null, "二")
        val end = MarkdownRenderer.buildPage("", ReaderTheme.DAY, 20, false, 2f, "下", immersive(volEnd = ve))
        assertFalse(end.contains("class=\"chend-next\""))
        assertTrue(end.contains("<div class=\"volend-quote\">「句」</div>"))
        assertTrue(end.contains("出场 · 甲2、乙1"))
        assertTrue(end.contains("volend-seal-fallback\">二</div>"))
        // No volume-end card past the last chapter.
        val last = MarkdownRenderer.buildPage("", ReaderTheme.DAY, 20, false, 2f, null, immersive(volEnd = ve))
        assertFalse(last.contains("class=\"volend\""))
    }

    @Test
    fun themeOfFallsBackToDay() {
        assertEquals(ReaderTheme.SEPIA, ReaderTheme.of(1))
        assertEquals(ReaderTheme.DAY, ReaderTheme.of(3))
        assertEquals(ReaderTheme.DAY, ReaderTheme.of(-1))
    }
}
