/*
 * Builds the chapter list from the .md files in the assets "chapters" folder, taking each title
 * and preview from only the first 40 lines of each file. A tab-separated manifest.txt assigns each
 * file name a volume number and a volume name. The companion's chapters() builds the list on its
 * first call and returns the cached list after that. loadMarkdown() reads a whole chapter when it
 * is needed. Read failures produce empty results instead of exceptions.
 */
package com.tortaria.reader

import android.content.Context
import android.content.res.AssetManager

class ChapterRepository(context: Context) {

    private val assets: AssetManager = context.assets

    companion object {
        @Volatile
        private var cachedList: List<Chapter>? = null

        private val CHAPTER_NUM_RE = Regex("""第(\d+)章""")

        /** list() 内部会读 manifest.txt 和每章前 40 行 markdown，结果只读取一次并缓存 */
        fun chapters(context: Context): List<Chapter> {
            cachedList?.let { return it }
            // Double-checked locking lets callers skip the lock once the list is cached. The
            // second check stops two threads from both building the list, and @Volatile makes the
            // stored list visible to every thread.
            synchronized(this) {
                cachedList?.let { return it }
                // Only the context from the first call is used. An empty list is cached as well.
                val list = ChapterRepository(context).list()
                cachedList = list
                return list
            }
        }
    }

    fun list(): List<Chapter> {
        val manifest = loadManifest()
        val files = try {
            assets.list("chapters")?.toList() ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
        // Files sort by chapter number, then by name. Files with no number sort last.
        return files
            .filter { it.endsWith(".md", ignoreCase = true) }
            .sortedWith(compareBy({ chapterNum(it) }, { it }))
            .map { fileName ->
                val head = loadHead(fileName)
                // Files missing from the manifest get volume 0 and an empty volume name.
                val v = manifest[fileName] ?: Pair(0, "")
                Chapter(
                    id = fileName,
                    title = MarkdownRenderer.extractTitle(
                        head,
                        fileName.removeSuffix(".md")
                    ),
                    preview = buildPreview(head),
                    volumeNum = v.first,
                    volumeName = v.second
                )
            }
    }

    /** 返回 { 文件名 to (volumeNum, volumeName) } */
    private fun loadManifest(): Map<String, Pair<Int, String>> {
        return try {
            val text = assets.open("chapters/manifest.txt")
                .bufferedReader().use { it.readText() }
            val map = HashMap<String, Pair<Int, String>>()
            for (line in text.lineSequence()) {
                val parts = line.split('\t')
                // Lines with fewer than three tab fields are skipped. A non-numeric volume becomes
                // 0, and a repeated file name keeps its last line.
                if (parts.size >= 3) {
                    map[parts[0].trim()] = Pair(parts[1].trim().toIntOrNull() ?: 0, parts[2].trim())
                }
            }
            map
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Returns an empty string if the file cannot be read.
     */
    fun loadMarkdown(fileName: String): String {
        return try {
            assets.open("chapters/$fileName").bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            ""
        }
    }

    /** 只读前 40 行用来取标题和预览 */
    private fun loadHead(fileName: String): String {
        return try {
            val sb = StringBuilder()
            assets.open("chapters/$fileName").bufferedReader().use { reader ->
                for (n in 0 until 40) {
                    val line = reader.readLine() ?: break
                    sb.appendLine(line)
                }
            }
            sb.toString()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * A name whose match captures "12" sorts as 12. No match, or digits too large for an Int,
     * gives Int.MAX_VALUE.
     */
    private fun chapterNum(name: String): Int =
        CHAPTER_NUM_RE.find(name)?.groupValues?.get(1)?.toIntOrNull() ?: Int.MAX_VALUE

    private fun buildPreview(md: String): String {
        for (raw in md.lines()) {
            val line = raw.trim()
            // Blank lines, headings and lines starting with 【 cannot be the preview.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("【")) continue
            val clean = line.replace("**", "").replace("*", "")
            // The first remaining line loses its asterisks and is cut to 48 characters. For
            // example, a 60-character line becomes 48 characters plus "…".
            return if (clean.length <= 48) clean else clean.substring(0, 48) + "…"
        }
        // If no line qualifies, the preview is empty.
        return ""
    }
}
