/*
 * Turns chapter Markdown into a complete HTML reading page whose scripts talk to a host object
 * exposed as `window.bridge`. renderBody splits the text into blank-line blocks and turns them
 * into headings, quotes, notes and paragraphs. As it does so, it tags each block with a mood
 * attribute, a foreshadowing label and clickable person names taken from an optional Immersive.
 * buildPage then wraps that body with palette CSS, the optional immersive CSS, HTML and script, a
 * chapter-end block and the scroll script. Pass the same Immersive to both calls so the
 * `data-mood` attributes match the script's mood table.
 */
package com.tortaria.reader

/**
 * 轻量 Markdown 正文渲染：三主题配色，外加可选的沉浸层
 * （卷背景、按段情绪色调、人物/伏笔热区、章末抉择与卷终卡）。
 *
 * 排版全在 CSS：两端对齐 + 首行缩进 2em。
 */
object MarkdownRenderer {

    /**
     * Keys of moodByPara and fsByPara are renderBody's block counter: zero-based, counting every
     * non-empty block, including a `# ` title block that produces no output. The choice block
     * appears only when choiceQ is set and choiceOpts is non-empty. volEnd is used only when
     * buildPage also gets a non-null nextTitle. A null bgPath yields `url('')`. ink has two hex
     * alpha digits appended in CSS (for example `ink + "59"`), so it needs to be a six-digit hex
     * colour.
     */
    data class Immersive(
        val volumeName: String,
        val chapterTitle: String,
        val bgPath: String?,            // 卷背景图路径，null=无
        val ink: String,                // 本卷墨色
        val moodByPara: Map<Int, String>, // 正文段落序号 → 情绪标签
        val showCap: Boolean,
        val nameAliases: List<Pair<String, String>> = emptyList(), // 别名 → 人物 id
        val fsByPara: Map<Int, String> = emptyMap(),   // 段序号 → 伏笔 id
        val fsLabels: Map<String, String> = emptyMap(), // 伏笔 id → 短标
        val echoLine: String? = null,                   // 章末回响句
        val choiceQ: String? = null,                    // 章末抉择题；选完即化（不存状态，不改正文）
        val choiceOpts: List<InteractStore.ChoiceOpt> = emptyList(),
        val volEnd: VolEnd? = null                      // 非 null 且有下一章时，以卷终卡替换普通下一章钩
    )

    /** 卷终卡数据。 */
    data class VolEnd(
        val head: String,
        val chapters: Int, val days: Int,
        val quote: String?,                             // 卷内摘句
        val persons: List<Pair<String, Int>>,           // 出场人物名 → 计数
        val nextEmblem: String?,                        // 下一卷印章资源
        val nextCn: String?,                            // 下一卷卷号
    )

    /**
     * One colour set per theme, chosen by palette(). scheme feeds CSS `color-scheme`, and the
     * value "dark" also switches immersiveCss to a lower default image opacity and an inverting
     * filter. accent, noteEdge and similar fields are inserted raw. Some have two alpha hex digits
     * appended (for example `noteEdge + "88"`), so those must stay six-digit hex colours.
     */
    private data class Palette(
        val bg: String, val ink: String, val title: String, val accent: String,
        val grain: String,
        val quoteBg: String, val noteBg: String, val noteInk: String, val noteEdge: String,
        val scheme: String,
    )

    /** 情绪 → (背景图不透明度, 色调)；未知情绪用默认值 */
    private fun moodCss(mood: String): Pair<String, String> = when (mood) {   // → (--bgA, --tint)
        "sword" -> "0.19" to "#1F5C66"
        "fire"  -> "0.15" to "#9C2B2B"
        "snow"  -> "0.17" to "#46587A"
        "deep"  -> "0.07" to "#2E4756"
        "bell"  -> "0.14" to "#6B5138"
        else    -> "0.12" to "transparent"
    }

    /**
     * Returns an empty string without an Immersive, so buildPage's style block gets no immersive
     * rules. Otherwise it produces the rules for the background layers, caption, hot zones, choice
     * box and volume-end card, with palette and volume ink colours interpolated.
     */
    private fun immersiveCss(im: Immersive?, p: Palette): String {
        if (im == null) return ""
        // This is only the fallback inside `var(--bgA, …)`. Once the mood script sets `--bgA`, the
        // mood value wins. When the script sets it to '' (no known mood), the property is removed
        // and this fallback applies again.
        val bgA = if (p.scheme == "dark") "0.09" else "0.13"
        // dark 主题下把卷背景图反相并压暗、降饱和
        val invert = if (p.scheme == "dark")
            "filter: invert(1) hue-rotate(185deg) brightness(.86) saturate(.7);" else ""
        // `.chcap` starts invisible; `capin` runs after 0.25s and holds opacity .94 through
        // `forwards`. Adding `gone` cancels the animation and forces opacity 0, which the 0.9s
        // transition turns into a fade. `.volbg`/`.voltint` are fixed layers behind the content
        // (z-index -2/-1), and both ignore touches. `.pname`, `.fsmark` and `.chchoice-opt` are
        // exactly the selectors the touch script treats as hot zones.
        return """
  .volbg { position: fixed; inset: 0; z-index: -2; pointer-events: none;
    background: url('${im.bgPath ?: ""}') center 22%/cover no-repeat;
    opacity: var(--bgA, $bgA); transition: opacity 1.6s ease; $invert }
  .voltint { position: fixed; inset: 0; z-index: -1; pointer-events: none;
    background: var(--tint, transparent); opacity: var(--tintA, 0);
    transition: opacity 1.6s ease, background 1.6s ease; }
  .chcap { position: fixed; left: 0; right: 0; top: 34%; z-index: 3; pointer-events: none;
    text-align: center; opacity: 0; animation: capin 1s ease .25s forwards;
    transition: opacity .9s ease;
    text-shadow: 0 0 14px ${p.bg}, 0 0 14px ${p.bg}, 0 0 22px ${p.bg}; }
  .chcap.gone { opacity: 0 !important; animation: none; }
  .chcap-v { display: block; font-size: .78em; letter-spacing: .5em; text-indent: .5em; color: ${im.ink}; opacity: .8; }
  .chcap-t { display: block; margin-top: 12px; font-size: 1.25em; font-weight: 700; letter-spacing: .18em; text-indent: .18em; color: ${p.ink}; }
  .chcap-rule { width: 88px; height: 1px; margin: 14px auto 0; background: linear-gradient(90deg, transparent, ${im.ink}, transparent); }
  @keyframes capin { from { opacity: 0; transform: translateY(8px); } to { opacity: .94; transform: none; } }
  .pname { border-bottom: 1px dashed ${p.noteEdge}88; -webkit-tap-highlight-color: rgba(156,43,43,0.10); }
  .fsmark {
    display: inline-block; margin: 0 0 10px 2em; padding: 2px 10px;
    font-size: .62em; letter-spacing: .14em; text-indent: 0;
    color: ${p.noteEdge}; border: 1px solid ${p.noteEdge}59; border-radius: 3px;
    background: ${p.noteBg}; -webkit-tap-highlight-color: rgba(156,43,43,0.12); cursor: pointer;
  }
  .chend-echo { margin-top: 14px; font-size: .74em; letter-spacing: .1em; color: ${p.noteEdge}; opacity: .85; text-indent: 0; }
  .chchoice { margin: 0 auto 30px; max-width: 22em; }
  .chchoice-q { font-size: .82em; letter-spacing: .12em; color: ${p.noteEdge}; text-indent: 0; text-align: center; margin-bottom: 12px; }
  .chchoice-opt { display: block; margin: 8px 0; padding: 10px 14px; font-size: .84em; text-indent: 0;
    color: ${p.ink}; border: 1px solid ${p.noteEdge}4d; border-radius: 4px; background: ${p.noteBg};
    -webkit-tap-highlight-color: rgba(156,43,43,0.12); cursor: pointer; }
  .chchoice-done { margin: 0 auto 30px; max-width: 24em; text-align: center; }
  .chchoice-sel { font-size: .78em; color: ${p.ink}; opacity: .7; text-indent: 0; }
  .chchoice-ans { margin-top: 10px; padding-left: 12px; text-align: left; font-size: .86em; line-height: 1.9;
    color: ${p.noteEdge}; border-left: 2px solid ${p.noteEdge}; text-indent: 0; letter-spacing: .04em; }
  .volend { margin: 6px auto 0; padding: 18px 16px 16px; max-width: 24em; text-align: center;
    border: 1px solid ${im.ink}59; border-radius: 8px; background: ${p.quoteBg}; cursor: pointer;
    -webkit-tap-highlight-color: rgba(0,0,0,0.06); }
  .volend-fig { display: flex; justify-content: center; gap: 26px; margin-top: 14px; }
  .volend-n { font-size: 1.25em; font-weight: 700; color: ${im.ink}; line-height: 1.2; }
  .volend-k { font-size: .58em; letter-spacing: .28em; text-indent: .28em; color: ${p.ink}; opacity: .55; margin-top: 4px; }
  .volend-quote { margin: 15px auto 0; max-width: 20em; font-size: .8em; line-height: 1.9; color: ${p.ink};
    opacity: .85; text-indent: 0; letter-spacing: .04em; }
  .volend-persons { margin-top: 13px; font-size: .68em; color: ${im.ink}; opacity: .9; text-indent: 0; letter-spacing: .03em; }
  .volend-next { display: flex; align-items: center; justify-content: center; gap: 10px; margin-top: 15px; }
  .volend-seal { width: 34px; height: 34px; border-radius: 50%; background: url('${im.volEnd?.nextEmblem ?: ""}') center/contain no-repeat;
    border: 1px solid ${im.ink}4d; }
  .volend-seal-fallback { display: flex; align-items: center; justify-content: center;
    font-size: .8em; font-weight: 700; color: ${im.ink}; background: ${p.noteBg}; }
  .volend-next-txt { text-align: left; }
  .volend-next-cap { font-size: .6em; letter-spacing: .3em; color: ${p.accent}; opacity: .75; text-indent: 0; }
  .volend-next-name { margin-top: 3px; font-size: .92em; font-weight: 700; letter-spacing: .14em; color: ${p.ink}; opacity: .8; text-indent: 0; }
        """.trimIndent()
    }

    /**
     * Emits the two fixed background layers and, if showCap is set, the caption. Its `id="chcap"`
     * is what the script looks up. Without it, fadeCap finds nothing and does nothing.
     */
    private fun immersiveHtml(im: Immersive?): String {
        if (im == null) return ""
        // Volume and chapter names are escaped because they land in HTML text.
        val cap = if (im.showCap) """
<div class="chcap" id="chcap">
  <span class="chcap-v">${escape(im.volumeName)}</span>
  <span class="chcap-t">${escape(im.chapterTitle)}</span>
  <div class="chcap-rule"></div>
</div>
""" else ""
        return """
<div class="volbg"></div>
<div class="voltint"></div>
$cap
        """.trimIndent()
    }

    /**
     * Builds the page script: caption fade-out, mood switching on scroll, and touch handling for
     * hot zones, long-press quotes and the chapter-end choice. Returns an empty string without an
     * Immersive.
     */
    private fun immersiveJs(im: Immersive?): String {
        if (im == null) return ""
        // 本章用到的情绪 → 颜色表（scroll 切换）
        val moods = im.moodByPara.values.distinct()
        // Each mood becomes a `"mood":["bgA","tint"]` entry from moodCss. For example, moods fire
        // and rain give `"fire":["0.15","#9C2B2B"],"rain":["0.12","transparent"]`, since unknown
        // moods take the default pair.
        val moodsJson = moods.joinToString(",") {
            val c = moodCss(it); "\"$it\":[\"${c.first}\",\"${c.second}\"]"
        }
        // The caption fades at 3.2s, or on the first scroll after 1s. applyMood walks
        // `[data-mood]` elements in document order and keeps the last one whose top is above
        // mid-viewport, stopping at the first below it; it runs 120ms after scrolling stops. On
        // touchstart, a hot zone calls the bridge at once; otherwise a paragraph of at least 8
        // characters arms a 550ms long press. Movement over 12px cancels the long press. touchend
        // swallows the tap after a long press or on the same unmoved hot zone, and replaces the
        // choice box with the pick and its answer.
        return """
(function(){
  var cap = document.getElementById('chcap');
  function fadeCap(){ if (cap) { cap.classList.add('gone'); window.removeEventListener('scroll', fadeCap); } }
  // 进章的进度恢复滚动是程序化事件，不能拿它当"读者开始读"——延迟 1s 才挂滚动退场监听
  setTimeout(function(){ window.addEventListener('scroll', fadeCap, {passive:true}); }, 1000);
  setTimeout(fadeCap, 3200);
  var MOODS = { $moodsJson };
  var els = [].slice.call(document.querySelectorAll('[data-mood]'));
  var cur = null;
  function applyMood(){
    if (!els.length) return;
    var mid = window.innerHeight * 0.5, m = '';
    for (var i = 0; i < els.length; i++) {
      if (els[i].getBoundingClientRect().top < mid) m = els[i].getAttribute('data-mood'); else break;
    }
    if (m === cur) return; cur = m;
    var s = MOODS[m]; var root = document.documentElement.style;
    root.setProperty('--bgA', s ? s[0] : '');
    root.setProperty('--tint', s ? s[1] : 'transparent');
    root.setProperty('--tintA', s ? '0.05' : '0');
  }
  var mt; window.addEventListener('scroll', function(){ clearTimeout(mt); mt = setTimeout(applyMood, 120); }, {passive:true});
  // 人物即点即卡 / 伏笔朱印 / 章末朱批：用 touchend 而非 click——click 在真机上可能晚于 native 80ms 分区判定，
  // 被翻页滚动吞掉；touchend 随 ACTION_UP 同步派发（位移阈值防滑动误触）。
  // 另在 touchstart 命中热区时提前调 bridge 落 jsNavTs：桥调用单程可能 >80ms，UP 后才通知赶不上判定窗
  var sx = null, sy = null, pending = null, lpTimer = null, lpFired = false;
  function hot(e){
    var el = document.elementFromPoint(e.clientX, e.clientY);
    return el && el.closest ? el.closest('.pname,.fsmark,.chchoice-opt') : null;
  }
  // 金句卡长按目标：正文段落 <p>（非热区、有足够字数），长按 550ms 弹鎏金卡
  function para(e){
    var el = document.elementFromPoint(e.clientX, e.clientY);
    el = el && el.closest ? el.closest('p') : null;
    if (!el) return null;
    var txt = (el.innerText || '').trim();
    return txt.length >= 8 ? txt : null;
  }
  function clearLp(){ if (lpTimer) { clearTimeout(lpTimer); lpTimer = null; } }
  document.addEventListener('touchstart', function(e){
    if (e.touches.length !== 1) return;
    var t = e.touches[0]; sx = t.clientX; sy = t.clientY; lpFired = false;
    pending = hot(t);
    if (pending && window.bridge) {
      try {
        if (pending.classList.contains('pname')) window.bridge.personTap(pending.getAttribute('data-p'));
        else if (pending.classList.contains('fsmark')) window.bridge.fsTap(pending.getAttribute('data-fid'));
        else window.bridge.choiceTap();
      } catch(x){}
    } else if (window.bridge) {
      var q = para(t);
      if (q) { lpTimer = setTimeout(function(){ lpFired = true; try { window.bridge.quoteTap(q); } catch(x){} }, 550); }
    }
  }, {passive:true});
  document.addEventListener('touchmove', function(e){
    if (sx === null || !e.touches.length) return;
    var t = e.touches[0];
    if (Math.abs(t.clientX - sx) > 12 || Math.abs(t.clientY - sy) > 12) clearLp();
  }, {passive:true});
  document.addEventListener('touchend', function(e){
    clearLp();
    if (sx === null || !e.changedTouches.length) return;
    var t = e.changedTouches[0];
    var moved = Math.abs(t.clientX - sx) > 12 || Math.abs(t.clientY - sy) > 12;
    sx = null;
    if (lpFired) { pending = null; e.preventDefault(); return; }  // 长按已开卡，吞掉随后的分区 tap
    if (moved) { pending = null; return; }
    var el = hot(t);
    var same = el && el === pending;
    pending = null;
    if (!same || !window.bridge) return;
    e.preventDefault();
    if (el.classList.contains('chchoice-opt')) {
      // 选完即化：只换 DOM，不存状态不改正文
      var box = document.getElementById('chchoice');
      if (box) {
        var d = document.createElement('div'); d.className = 'chchoice-done';
        var s = document.createElement('div'); s.className = 'chchoice-sel';
        s.textContent = '你选了 · ' + el.getAttribute('data-t');
        var a = document.createElement('div'); a.className = 'chchoice-ans';
        a.textContent = '执笔者朱批：' + el.getAttribute('data-a');
        d.appendChild(s); d.appendChild(a);
        box.parentNode.replaceChild(d, box);
      }
    }
    // pname/fsmark 的弹卡已在 touchstart 完成，这里只需吞掉分区 tap
  });
})();
        """.trimIndent()
    }

    /** 从 # 一级标题提取章名；没有就用兜底 */
    fun extractTitle(markdown: String, fallback: String): String {
        // Lines are trimmed, and the first one starting with `# ` wins. For example, `  # 第一章  `
        // gives `第一章`. `## x` and `#x` do not match, so subheadings and a hash without a space
        // never count as the title.
        for (raw in markdown.lineSequence()) {
            val line = raw.trim()
            if (line.startsWith("# ")) return line.removePrefix("# ").trim()
        }
        return fallback
    }

    /**
     * `&` is replaced first; otherwise the `&` inside the entities added by the later replacements
     * would be escaped again.
     */
    private fun escape(text: String): String = text
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Escaping comes before the regexes, so the tags they insert are not escaped and any markup in
     * the source shows as text.
     */
    private fun inline(text: String): String {
        var s = escape(text)
        // Bold runs first so `**` pairs are consumed before the single-star rule sees them.
        // Non-greedy matching pairs the nearest markers: `**a** b **c**` gives two strong spans.
        s = s.replace(Regex("\\*\\*(.+?)\\*\\*")) { "<strong>${it.groupValues[1]}</strong>" }
        // The lookarounds stop a lone `*` from pairing with half of a leftover `**`. `*b*` becomes
        // `<em>b</em>`, and an unpaired `*` stays literal.
        s = s.replace(Regex("(?<!\\*)\\*(?!\\*)(.+?)(?<!\\*)\\*(?!\\*)")) { "<em>${it.groupValues[1]}</em>" }
        return s
    }

    /**
     * Returns only the body fragment; buildPage adds everything around it.
     */
    fun renderBody(markdown: String, immersive: Immersive? = null): String {
        // A blank line, even one holding spaces or `\r`, separates blocks. Single newlines inside
        // a block become `<br>`.
        val blocks = markdown.split(Regex("\\n\\s*\\n"))
        val sb = StringBuilder()
        // Starts at -1 so the first non-empty block gets index 0. Title, headings and notes all
        // advance it, which keeps it aligned with moodByPara and fsByPara keys.
        var paraIdx = -1
        // Shared by every paragraph in this call, so each person id is marked at most once per
        // chapter.
        val done = HashSet<String>()
        for (block in blocks) {
            val trimmed = block.trim()
            if (trimmed.isEmpty()) continue
            paraIdx++
            val mood = immersive?.moodByPara?.get(paraIdx)?.let { " data-mood=\"$it\"" } ?: ""
            val fid = immersive?.fsByPara?.get(paraIdx)
            // The label is emitted only by the blockquote and paragraph branches. A foreshadowing
            // id on a heading, title or note block is dropped. A missing label falls back to the
            // default text.
            val fs = if (immersive != null && fid != null) {
                // 该段挂有伏笔 → 段前加朱印标签
                val label = immersive.fsLabels[fid] ?: "伏笔回响"
                "<div class=\"fsmark\" data-fid=\"$fid\">${escape(label)}</div>\n"
            } else ""
            when {
                // The title block still consumed an index above, but it gets no output, mood or
                // label.
                trimmed.startsWith("# ") -> Unit      // 一级标题不进正文
                trimmed.startsWith("### ") ->
                    sb.append("<h3$mood>").append(inline(trimmed.removePrefix("### ")))
                        .append("</h3>\n")
                trimmed.startsWith("## ") ->
                    sb.append("<h2$mood>").append(inline(trimmed.removePrefix("## ")))
                        .append("</h2>\n")
                trimmed.startsWith(">") -> {
                    // Each line loses one leading `>` and surrounding spaces; lines without `>`
                    // stay as they are. Names are not marked inside quotes.
                    val content = trimmed.lines().joinToString("<br>") { inline(it.trim().removePrefix(">").trim()) }
                    sb.append(fs).append("<blockquote$mood>").append(content).append("</blockquote>\n")
                }
                // Rendered as `.note`, which buildPage hides through CSS unless showNotes is set;
                // the text stays in the DOM. Lines keep their indentation and get no name marking.
                trimmed.startsWith("【同构注记") -> {
                    sb.append("<div class=\"note\"$mood>")
                        .append(trimmed.split("\n").joinToString("<br>") { inline(it) }).append("</div>\n")
                }
                else -> {
                    // markNames searches the already escaped and formatted line, so an alias
                    // containing `&`, `<`, `>` or `"` cannot match. Each line marks at most one
                    // new person; a second new name on the same line can be marked on a later
                    // line.
                    val content = trimmed.split("\n").joinToString("<br>") { markNames(inline(it), immersive, done) }
                    sb.append(fs).append("<p$mood>").append(content).append("</p>\n")
                }
            }
        }
        return sb.toString()
    }

    /**
     * 人物点名：每个人物在一章内只标记一次。
     * 取本行中最靠前、且其人物尚未标记过的别名，包成可点的 span。
     */
    private fun markNames(s: String, im: Immersive?, done: MutableSet<String>): String {
        // Without aliases the line passes through and done is not touched.
        if (im == null || im.nameAliases.isEmpty()) return s
        var best: Triple<Int, String, String>? = null   // (位置, id, 写出片段)
        for ((cand, id) in im.nameAliases) {
            // Aliases whose person was already marked are skipped, including other aliases of that
            // same person.
            if (id in done) continue
            val at = s.indexOf(cand)
            // The earliest position wins. On a tie the alias listed first is kept, because the
            // comparison is strict: with ("林","l") before ("林远","l"), `林远说` marks only `林`. So
            // longer aliases sharing a start should come first.
            if (at >= 0 && (best == null || at < best.first)) best = Triple(at, id, cand)
        }
        // No alias found: the line comes back unchanged and no id is recorded.
        val (at, id, cand) = best ?: return s
        done.add(id)
        // The alias text is spliced back exactly as found; `data-p` carries the id the touch
        // script sends to `personTap`.
        return s.substring(0, at) + "<span class=\"pname\" data-p=\"$id\">$cand</span>" +
            s.substring(at + cand.length)
    }

    /** 组装完整阅读页 HTML：主题样式、沉浸层、正文、章末区块与脚本 */
    fun buildPage(
        bodyHtml: String,
        theme: ReaderTheme,
        fontSp: Int,
        showNotes: Boolean,
        lineHeight: Float,
        nextTitle: String?,
        immersive: Immersive? = null,
    ): String {
        // Palette, note visibility and the three immersive parts are computed first, because the
        // page template below only interpolates them.
        val p = palette(theme)
        // Notes are only hidden by CSS, so changing showNotes needs a rebuilt page, not a new
        // renderBody.
        val noteDisplay = if (showNotes) "block" else "none"
        val im = immersiveCss(immersive, p)
        val imH = immersiveHtml(immersive)
        val imJ = immersiveJs(immersive)

        // The echo and choice blocks are built here, but the last-chapter branch of endBlock
        // leaves both out.
        val echo = if (immersive?.echoLine != null)
            "  <div class=\"chend-echo\">${escape(immersive.echoLine)}</div>\n" else ""
        // 章末抉择题：选完即化（touchend → choiceTap；选项带答案字段 data-a）
        val choiceBlock = if (immersive?.choiceQ != null && immersive.choiceOpts.isNotEmpty()) {
            // `data-t` feeds the "you chose" line and `data-a` the answer that replaces the box on
            // touchend. Both are escaped because they sit in attributes.
            val opts = immersive.choiceOpts.joinToString("\n") {
                "    <div class=\"chchoice-opt\" data-t=\"${escape(it.text)}\" " +
                    "data-a=\"${escape(it.answer)}\">${escape(it.text)}</div>"
            }
            "  <div class=\"chchoice\" id=\"chchoice\">\n" +
                "    <div class=\"chchoice-q\">${escape(immersive.choiceQ)}</div>\n$opts\n  </div>\n"
        } else ""
        // 卷末用卷终卡替换普通下一章钩，整卡可点续读
        val nextBlock = if (immersive?.volEnd != null && nextTitle != null) {
            // The volume-end card replaces the usual next-chapter hook only when a next chapter
            // exists. Both versions call `bridge.nextChapter()` on click.
            volEndHtml(immersive.volEnd)
        } else {
            """<div class="chend-next" onclick="if(window.bridge)bridge.nextChapter()">
    <div class="chend-cap">下一章</div>
    <div class="chend-title">${escape(nextTitle ?: "")}</div>
    <div class="chend-go">点击阅读 →</div>
  </div>
"""
        }
        // A null nextTitle marks the last chapter: echo, choice and next-chapter blocks are all
        // dropped for the end-of-book line.
        val endBlock = if (nextTitle != null) {
            """
<div class="chend">
  <div class="chend-rule"><span>章 完</span></div>
$echo  $choiceBlock$nextBlock</div>
            """.trimIndent()
        } else {
            """
<div class="chend">
  <div class="chend-rule"><span>章 完</span></div>
  <div class="chend-final">全 书 完</div>
</div>
            """.trimIndent()
        }

        // Order matters: immersive rules come after the base CSS, and the immersive layers come
        // before the body. The page script is defined before `$imJ`, so the immersive code runs
        // after the scroll helpers exist. notifyScroll reports a fraction clamped to 0..1.
        // onBottom fires once above 0.985 and re-arms only below 0.94: f=0.99 fires, 0.96 does
        // nothing, 0.93 re-arms. scrollByPage moves 92% of a screen. Font and line setters
        // re-report because the page height changes.
        return """
<!DOCTYPE html>
<html lang="zh">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
<style>
  :root { color-scheme: ${p.scheme}; }
  html { background: ${p.bg}; background-image: ${p.grain}; scrollbar-width: none; }
  ::-webkit-scrollbar { width: 0; height: 0; display: none; }
  body {
    margin: 0;
    color: ${p.ink};
    font-family: "Noto Serif CJK SC", "Source Han Serif SC", "STSong", "SimSun", serif;
    font-size: ${fontSp}px;
    line-height: $lineHeight;
    padding: 26px 20px 16vh 20px;
    max-width: 46rem;
    margin-left: auto; margin-right: auto;
    -webkit-font-smoothing: antialiased;
    -webkit-text-size-adjust: 100%;
    -webkit-user-select: none; user-select: none; -webkit-touch-callout: none;
    letter-spacing: .02em;
  }
  p { margin: 0 0 1.15em 0; text-indent: 2em; text-align: justify; }
  h2 { font-size: 1.22em; margin: 1.3em 0 .8em; text-indent: 0; color: ${p.accent}; }
  h3 { font-size: 1.1em; margin: 1.1em 0 .6em; text-indent: 0; color: ${p.accent}; }
  strong { color: ${p.accent}; font-weight: 700; }
  em { font-style: italic; opacity: .92; }
  blockquote {
    margin: 1.2em 0; padding: .7em 1.1em; text-indent: 0;
    border-left: 3px solid ${p.accent}; background: ${p.quoteBg};
    font-style: italic; color: ${p.ink};
  }
  .note {
    display: $noteDisplay; position: relative;
    margin: 2em 0 0; padding: 14px 16px 12px;
    font-size: .74em; line-height: 1.8; text-indent: 0;
    background: ${p.noteBg}; color: ${p.noteInk};
    border-left: 4px solid ${p.noteEdge}; border-radius: 3px;
    font-family: "Noto Sans CJK SC", sans-serif; letter-spacing: 0;
  }
  .note::before {
    content: "朱批 · 编读往来"; display: block; margin-bottom: 8px;
    font-weight: 700; letter-spacing: .12em; color: ${p.noteEdge};
  }
  .chend { margin-top: 16vh; text-align: center; }
  .chend-rule {
    display: flex; align-items: center; gap: 14px;
    color: ${p.accent}; opacity: .78;
    font-size: .86em; letter-spacing: .5em; text-indent: 0;
  }
  .chend-rule::before, .chend-rule::after {
    content: ""; flex: 1; height: 1px;
    background: linear-gradient(90deg, transparent, ${p.accent});
  }
  .chend-rule::after { background: linear-gradient(90deg, ${p.accent}, transparent); }
  .chend-next {
    margin: 22px auto 0; padding: 15px 18px 13px; max-width: 22em;
    border: 1px solid ${p.accent}59; border-radius: 6px; background: ${p.quoteBg};
    -webkit-tap-highlight-color: rgba(255,255,255,0.12); cursor: pointer;
  }
  .chend-cap { font-size: .72em; letter-spacing: .3em; color: ${p.accent}; opacity: .9; text-indent: 0; }
  .chend-title { margin: 7px 0 5px; font-size: 1.06em; font-weight: 700; color: ${p.ink}; text-indent: 0; }
  .chend-go { font-size: .76em; color: ${p.accent}; opacity: .82; text-indent: 0; }
  .chend-final { margin-top: 20px; font-size: .95em; letter-spacing: .35em; color: ${p.accent}; opacity: .85; text-indent: 0; }
$im
</style>
</head>
<body>
$imH
$bodyHtml
$endBlock
<script>
  function notifyScroll() {
    var max = document.body.scrollHeight - window.innerHeight;
    var f = max > 0 ? (window.scrollY / max) : 0;
    f = Math.max(0, Math.min(1, f));
    if (window.bridge) { try { window.bridge.report(f); } catch(e){} }
    // 触底一次性上报：native 弹「下一章」浮条，离底后重置
    if (f > 0.985 && !window._botF) { window._botF = 1; try { window.bridge.onBottom(); } catch(e){} }
    else if (f < 0.94) { window._botF = 0; }
  }
  var t;
  window.addEventListener('scroll', function() { clearTimeout(t); t = setTimeout(notifyScroll, 200); });
  window.addEventListener('load', notifyScroll);
  function scrollToFraction(f) {
    var max = document.body.scrollHeight - window.innerHeight;
    window.scrollTo(0, Math.max(0, max * f));
  }
  // 翻页：整屏平滑滚动（dir = ±1）
  function scrollByPage(dir) {
    window.scrollBy({ top: dir * window.innerHeight * 0.92, behavior: 'smooth' });
  }
  // 字号/行距即时生效，避免整页重加载
  function setFontPx(px) { document.body.style.fontSize = px + 'px'; notifyScroll(); }
  function setLine(v) { document.body.style.lineHeight = v; notifyScroll(); }
$imJ
</script>
</body>
</html>
        """.trimIndent()
    }

    /** 卷终卡：替换普通下一章钩，整卡可点续读；无印章图时印位显卷号或「？」。 */
    private fun volEndHtml(ve: VolEnd): String {
        // Chapter and day counts are plain integers, so they need no escaping.
        val figs = """<div class="volend-fig">
    <div><div class="volend-n">${ve.chapters}</div><div class="volend-k">本章</div></div>
    <div><div class="volend-n">${ve.days}</div><div class="volend-k">已读天</div></div>
  </div>
"""
        // A null or empty quote omits the quote line entirely.
        val quote = ve.quote?.takeIf { it.isNotEmpty() }?.let {
            "  <div class=\"volend-quote\">「${escape(it)}」</div>\n"
        } ?: ""
        // For example, [("林远",12),("阿青",3)] renders `出场 · 林远12、阿青3`. Names are escaped; counts are
        // appended directly.
        val persons = if (ve.persons.isEmpty()) "" else
            "  <div class=\"volend-persons\">出场 · " +
                ve.persons.joinToString("、") { "${escape(it.first)}${it.second}" } + "</div>\n"
        // With an emblem, the image comes from the `.volend-seal` background set in immersiveCss.
        // Without one, the seal shows nextCn, or `？` when that is also null.
        val seal = if (ve.nextEmblem != null)
            "<div class=\"volend-seal\"></div>"
        else
            "<div class=\"volend-seal volend-seal-fallback\">${escape(ve.nextCn ?: "？")}</div>"
        // The next-volume row appears only if nextCn or nextEmblem is set. The name line uses
        // nextCn, or `？`.
        val next = if (ve.nextCn != null || ve.nextEmblem != null) """<div class="volend-next">
    $seal
    <div class="volend-next-txt">
      <div class="volend-next-cap">下一卷</div>
      <div class="volend-next-name">卷${escape(ve.nextCn ?: "？")} · ？</div>
    </div>
  </div>
""" else ""
        // The whole card is tappable and leads on through `bridge.nextChapter()`. It reuses the
        // chend caption and "go" styles with inline spacing tweaks.
        return """<div class="volend" onclick="if(window.bridge)bridge.nextChapter()">
  <div class="chend-cap" style="letter-spacing:.3em">${escape(ve.head)}</div>
  $figs$quote$persons$next  <div class="chend-go" style="margin-top:12px">点按续读 →</div>
</div>
"""
    }

    /**
     * Image paths in grain are relative, so they resolve against the page's base URL.
     */
    private fun palette(theme: ReaderTheme): Palette = when (theme) {
        ReaderTheme.DAY -> Palette(
            bg = "#f3ecd8", ink = "#2e2a20", title = "#8a6a2f", accent = "#3f6f6d",
            grain = "url('theme/paper_day.jpg')",
            quoteBg = "rgba(63,111,109,0.07)", noteBg = "rgba(156,43,43,0.07)",
            noteInk = "#6d3636", noteEdge = "#9c2b2b", scheme = "light",
        )
        ReaderTheme.SEPIA -> Palette(
            bg = "#e7d7b0", ink = "#3f3116", title = "#7a5220", accent = "#5f7d4f",
            grain = "url('theme/paper_sepia.jpg')",
            quoteBg = "rgba(95,125,79,0.10)", noteBg = "rgba(140,43,43,0.09)",
            noteInk = "#5f3434", noteEdge = "#93282a", scheme = "light",
        )
        // The only palette here with scheme "dark", so it alone gets the inverted, dimmed volume
        // background and the 0.09 default image opacity.
        ReaderTheme.NIGHT -> Palette(
            bg = "#12181b", ink = "#b4c2be", title = "#7fae9f", accent = "#6fae9f",
            grain = "radial-gradient(rgba(255,255,255,0.02) 1px, transparent 1px)",
            quoteBg = "rgba(111,174,159,0.10)", noteBg = "rgba(180,90,90,0.12)",
            noteInk = "#c39a9a", noteEdge = "#c46b6b", scheme = "dark",
        )
    }
}
