/*
 * Loads the interactive reading data bundled under assets/interact/ and keeps each parsed table in
 * memory for the life of the process. The per-chapter mood and foreshadow-mark maps are read on
 * demand from one scene file per chapter and cached by chapter id. The person, foreshadow, choice
 * and volume tables are each parsed once behind double-checked locking on this object. Every
 * loader wraps parsing in runCatching, so a missing file or bad entry ends the loop, and the
 * entries read before it become the cached result, which is never retried.
 */
package com.tortaria.reader

import android.content.Context
import org.json.JSONObject
import java.io.BufferedReader
import kotlin.text.Charsets.UTF_8

/**
 * 互动情节资产加载器。
 *
 * 资产（位于 assets/interact/）：
 *  - scene/<章 id>.scene.json  每章的情绪标签(moods)+伏笔落点(fsmarks)
 *  - choices.json              二选一互动
 *  - persons.json              人物表
 *  - foreshadow.json           伏笔清单
 *
 * 读取失败时返回空表。
 */
object InteractStore {

    // 情绪/伏笔按章加载并缓存
    private val moodCache = HashMap<String, Map<Int, String>>()      // chapterId → {para→mood}
    /**
     * Both caches key on the raw chapterId, so "c12.md" and "c12" are stored as separate entries
     * even though they read the same file.
     */
    private val fsCache = HashMap<String, Map<Int, String>>()         // chapterId → {para→fid}

    /** 当前章的 情绪标签表 {段→mood词}。 */
    fun moodsOf(context: Context, chapterId: String): Map<Int, String> =
        moodCache[chapterId] ?: HashMap<Int, String>().also { m ->
            runCatching {
                // A trailing ".md" is dropped from the id, so chapter id "c12.md" reads
                // interact/scene/c12.scene.json, and an id without the suffix is used unchanged.
                val f = "interact/scene/" + chapterId.removeSuffix(".md") + ".scene.json"
                val json = context.assets.open(f).bufferedReader(UTF_8).use(BufferedReader::readText)
                val mo = JSONObject(json).getJSONArray("moods")
                for (j in 0 until mo.length()) {
                    val o = mo.getJSONObject(j)
                    // A later entry with the same para overwrites an earlier one, so only one mood
                    // per paragraph is kept.
                    m[o.getInt("para")] = o.getString("mood")
                }
            }
            // The map is cached even when the file is absent or parsing failed, so later calls
            // return the same empty or partial map without opening assets again.
            moodCache[chapterId] = m
        }

    /** 当前章的 伏笔落点 {段→fid}。fid 需再查 [foreshadows] 取伏笔详情。 */
    fun fsOf(context: Context, chapterId: String): Map<Int, String> =
        fsCache[chapterId] ?: HashMap<Int, String>().also { m ->
            runCatching {
                // fsOf parses the same scene file separately from moodsOf and reads only the
                // fsmarks array, so the two caches fill independently of each other.
                val f = "interact/scene/" + chapterId.removeSuffix(".md") + ".scene.json"
                val json = context.assets.open(f).bufferedReader(UTF_8).use(BufferedReader::readText)
                val fs = JSONObject(json).getJSONArray("fsmarks")
                for (j in 0 until fs.length()) {
                    val o = fs.getJSONObject(j)
                    m[o.getInt("para")] = o.getString("fid")
                }
            }
            fsCache[chapterId] = m
        }

    // ── 人物 ────────────────────────────────────────────────────
    data class PersonInfo(
        val name: String, val aliases: List<String>, val role: String, val rel: String,
        val img: String?, val firstCh: Int, val firstTitle: String, val chapters: Int,
        val volChs: Map<Int, Int> = emptyMap(),   // 卷→该卷内出场章数
    )
    @Volatile private var persons: List<PersonInfo>? = null
    /**
     * The fast path reads the volatile field without locking; the second check inside
     * synchronized(this) makes only the first thread parse, and all four table loaders share this
     * one lock.
     */
    fun persons(context: Context): List<PersonInfo> = persons ?: synchronized(this) {
        persons ?: run {
            val list = ArrayList<PersonInfo>()
            runCatching {
                val root = JSONObject(context.assets.open("interact/persons.json")
                    .bufferedReader(UTF_8).use(BufferedReader::readText))
                val ps = root.getJSONArray("persons")
                for (i in 0 until ps.length()) {
                    val o = ps.getJSONObject(i)
                    // aliases is required: if an entry lacks it, getJSONArray throws, and that
                    // entry and every later one are dropped.
                    val al = o.getJSONArray("aliases"); val aliases = (0 until al.length()).map { al.getString(it) }
                    // 卷→出场章数；非数字的卷键跳过
                    val volChs = o.optJSONObject("volChs")?.let { v ->
                        v.keys().asSequence().mapNotNull { k -> k.toIntOrNull()?.let { it to v.getInt(k) } }.toMap()
                    } ?: emptyMap()
                    // name, firstCh and chapters are also required, while role, rel and firstTitle
                    // fall back to an empty string; img becomes null for a JSON null or an empty
                    // string.
                    list += PersonInfo(o.getString("name"), aliases, o.optString("role"), o.optString("rel"),
                        if (o.isNull("img")) null else o.optString("img").ifEmpty { null },
                        o.getInt("firstCh"), o.optString("firstTitle"), o.getInt("chapters"), volChs)
                }
            }
            // Assigned after runCatching returns, so a failed parse still publishes the partial
            // list.
            persons = list; list
        }
    }

    // ── 伏笔 ────────────────────────────────────────────────────
    /** 伏笔：说明文 + 埋/收锚点。 */
    data class FsInfo(
        val id: String, val line: String, val plantCh: Int, val plantVol: Int,
        val plant: String, val payChs: List<Int>,
    )
    @Volatile private var foreshadows: Map<String, FsInfo>? = null
    fun foreshadows(context: Context): Map<String, FsInfo> = foreshadows ?: synchronized(this) {
        foreshadows ?: run {
            val m = LinkedHashMap<String, FsInfo>()
            runCatching {
                val root = JSONObject(context.assets.open("interact/foreshadow.json")
                    .bufferedReader(UTF_8).use(BufferedReader::readText))
                val fs = root.getJSONArray("foreshadows")
                for (i in 0 until fs.length()) {
                    val o = fs.getJSONObject(i)
                    val pc = o.getJSONArray("payChs")
                    // plantCh and plantVol default to -1 when absent, but payChs is required. A
                    // duplicate id keeps its first position in the LinkedHashMap and takes the
                    // later entry's values.
                    m[o.getString("id")] = FsInfo(o.getString("id"), o.optString("line"), o.optInt("plantCh", -1),
                        o.optInt("plantVol", -1), o.optString("plant"), (0 until pc.length()).map { pc.getInt(it) })
                }
            }
            foreshadows = m; m
        }
    }

    // ── 二选一互动 ──────────────────────────────────────────────
    data class ChoiceOpt(val text: String, val answer: String)
    @Volatile private var choices: Map<Int, Pair<String, List<ChoiceOpt>>>? = null
    /** 章 id → (问句, 选项列表)。 */
    fun choices(context: Context): Map<Int, Pair<String, List<ChoiceOpt>>> = choices ?: synchronized(this) {
        choices ?: run {
            val m = HashMap<Int, Pair<String, List<ChoiceOpt>>>()
            runCatching {
                val root = JSONObject(context.assets.open("interact/choices.json")
                    .bufferedReader(UTF_8).use(BufferedReader::readText))
                val cs = root.getJSONObject("choices")
                cs.keys().asSequence().forEach { k ->
                    val ch = k.toIntOrNull() ?: return@forEach
                    val o = cs.getJSONObject(k); val opts = o.getJSONArray("opts")
                    // Each option requires "t" and "a"; if one is missing, the exception leaves
                    // forEach, and this chapter and any keys not yet visited are lost.
                    m[ch] = o.getString("q") to (0 until opts.length()).map {
                        val oo = opts.getJSONObject(it); ChoiceOpt(oo.getString("t"), oo.getString("a"))
                    }
                }
            }
            choices = m; m
        }
    }

    // ── 卷元数据：卷号 / 卷名 / 墨色 / 背景图 / 题引 ──
    data class VolumeInfo(val num: Int, val name: String, val ink: String, val bgPath: String?, val quote: String?)
    @Volatile private var volumes: Map<Int, VolumeInfo>? = null
    fun volumes(context: Context): Map<Int, VolumeInfo> = volumes ?: synchronized(this) {
        volumes ?: run {
            val m = HashMap<Int, VolumeInfo>()
            runCatching {
                val root = JSONObject(context.assets.open("interact/volumes.json")
                    .bufferedReader(UTF_8).use(BufferedReader::readText))
                val vs = root.getJSONArray("volumes")
                for (i in 0 until vs.length()) {
                    val o = vs.getJSONObject(i)
                    // num serves as both map key and field; a missing ink falls back to "#4A4A42",
                    // and bg and quote become null for a JSON null or an empty string.
                    m[o.getInt("num")] = VolumeInfo(
                        o.getInt("num"), o.getString("name"), o.optString("ink", "#4A4A42"),
                        if (o.isNull("bg")) null else o.optString("bg").ifEmpty { null },
                        if (o.isNull("quote")) null else o.optString("quote").ifEmpty { null },
                    )
                }
            }
            volumes = m; m
        }
    }
}
