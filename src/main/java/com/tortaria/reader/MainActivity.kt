/*
 * Builds the chapter list screen. onCreate attaches an empty adapter, then loads chapters from
 * ChapterRepository on a background thread. When loading finishes, bindChapters turns the chapters
 * into rows and swaps in a new ChapterAdapter: an optional resume entry first, then volume headers
 * mixed with chapters by buildRows, then a footer. The adapter gives each Row subtype its own view
 * type and holder, and reads progress and the last-read chapter from the shared ReadSettings each
 * time a row is bound. Tapping a resume or chapter row calls open, which starts ReaderActivity
 * with that chapter's id; the footer opens a site link instead.
 */
package com.tortaria.reader

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any adapter exists. Each adapter reads it on every bind, so rows
     * show settings as they are at bind time, not at list-build time.
     */
    private lateinit var settings: ReadSettings

    // 目录列表中的行：续读、卷标题、章节、页脚
    internal sealed class Row {
        class Resume(val chapter: Chapter) : Row()
        class Header(val name: String, val num: Int) : Row()
        class Item(val chapter: Chapter) : Row()
        class Footer : Row()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 在主线程空闲时预热 WebView
        Looper.myQueue().addIdleHandler {
            // The handler returns false, so it is removed after its first run and the throwaway
            // WebView is created only once. runCatching stops a failed WebView construction from
            // crashing the launch.
            runCatching { WebView(this).destroy() }
            false
        }

        settings = ReadSettings(this)

        val rv = findViewById<RecyclerView>(R.id.chapterList)
        rv.layoutManager = LinearLayoutManager(this)
        // An empty adapter is attached at once so the list has one before the background load
        // ends; bindChapters replaces it.
        rv.adapter = ChapterAdapter(emptyList(), settings) { open(it) }

        // 在后台线程加载章节目录
        thread(name = "chapters-load") {
            val chapters = ChapterRepository.chapters(this)
            runOnUiThread {
                // If the activity was destroyed while chapters loaded, binding is skipped so
                // nothing is bound to the dead activity.
                if (!isDestroyed) bindChapters(chapters)
            }
        }
    }

    private fun bindChapters(chapters: List<Chapter>) {
        val rv = findViewById<RecyclerView>(R.id.chapterList)
        val hint = findViewById<TextView>(R.id.emptyHint)

        // A saved id that matches no loaded chapter gives null, so no resume row appears.
        val last = settings.lastChapterId
            ?.let { id -> chapters.firstOrNull { it.id == id } }

        // The resume row goes first and the footer goes last, and the footer is added only when
        // chapters exist. With no chapters, last is also null, so rows is empty and only the empty
        // hint shows.
        val rows = ArrayList<Row>(chapters.size + 9).apply {
            if (last != null) add(Row.Resume(last))
            addAll(buildRows(chapters))
            if (chapters.isNotEmpty()) add(Row.Footer())
        }
        // A new adapter is built rather than updating the old one, since the adapter's rows list
        // is fixed at construction.
        rv.adapter = ChapterAdapter(rows, settings) { open(it) }
        hint.visibility = if (chapters.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun open(chapterId: String) {
        startActivity(
            Intent(this, ReaderActivity::class.java)
                .putExtra("chapter_id", chapterId)
        )
    }

    companion object {
        // Shared with the reader's table of contents.
        internal fun buildRows(chapters: List<Chapter>): List<Row> {
            val rows = ArrayList<Row>(chapters.size + 8)
            var lastVolume = -1
            for (c in chapters) {
                if (c.volumeName.isNotEmpty() && c.volumeNum != lastVolume) {
                    rows.add(Row.Header(c.volumeName, c.volumeNum))
                    lastVolume = c.volumeNum
                }
                rows.add(Row.Item(c))
            }
            return rows
        }
    }

    private class ChapterAdapter(
        val rows: List<Row>,
        val settings: ReadSettings,
        val onClick: (String) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The when has no else branch; it compiles because Row is sealed, so any new Row subtype
         * must be handled here.
         */
        override fun getItemViewType(position: Int): Int = when (rows[position]) {
            is Row.Resume -> TYPE_RESUME
            is Row.Header -> TYPE_HEADER
            is Row.Footer -> TYPE_FOOTER
            is Row.Item -> TYPE_ITEM
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Every type other than header, resume and footer falls through to the chapter layout.
            return when (viewType) {
                TYPE_HEADER -> HeaderVH(inflater.inflate(R.layout.item_volume, parent, false))
                TYPE_RESUME -> ResumeVH(inflater.inflate(R.layout.item_resume, parent, false))
                TYPE_FOOTER -> FooterVH(inflater.inflate(R.layout.item_footer, parent, false))
                else -> ItemVH(inflater.inflate(R.layout.item_chapter, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Resume -> {
                    val vh = holder as ResumeVH
                    val ctx = holder.itemView.context
                    val c = row.chapter
                    vh.title.text = c.title
                    // Progress is scaled and truncated: 0.456 gives 45. Anything below 0.01 gives
                    // 0 and hides the label.
                    val pct = (settings.progressOf(c.id) * 100).toInt()
                    vh.progress.visibility = if (pct > 0) View.VISIBLE else View.GONE
                    if (pct > 0) {
                        vh.progress.text = ctx.getString(R.string.resume_progress, pct)
                    }
                    holder.itemView.setOnClickListener { onClick(c.id) }
                }
                is Row.Header -> {
                    val vh = holder as HeaderVH
                    vh.title.text = row.name
                    // Volumes 1 to 8 map to list indices 0 to 7. Volume 0, negative volumes and
                    // volumes above 8 get 0 and hide the emblem. Both branches set visibility
                    // because holders are recycled.
                    val res = EMBLEMS.getOrElse(row.num - 1) { 0 }
                    if (res != 0) {
                        vh.emblem.setImageResource(res)
                        vh.emblem.visibility = View.VISIBLE
                    } else {
                        vh.emblem.visibility = View.GONE
                    }
                }
                is Row.Item -> {
                    val vh = holder as ItemVH
                    val c = row.chapter
                    val ctx = holder.itemView.context
                    val pct = (settings.progressOf(c.id) * 100).toInt()
                    val reading = settings.lastChapterId == c.id
                    // The last-read chapter is filled gold even at 0% progress, chapters already
                    // started get a translucent fill, and the rest are hollow.
                    val fill = when {
                        reading -> ContextCompat.getColor(ctx, R.color.gold)
                        pct > 0 -> Color.parseColor("#402E2A20")
                        else -> Color.TRANSPARENT
                    }
                    // The ring colour comes from the chapter's volume. An index out of range, such
                    // as volume 0 or 9, falls back to the last ink.
                    val volInk = Color.parseColor(
                        SEAL_INKS.getOrElse(c.volumeNum - 1) { SEAL_INKS.last() }
                    )
                    vh.dot.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(fill)
                        // The 1.5dp stroke is converted to pixels and truncated: density 2.0 gives
                        // 3px, and density 1.5 gives 2.25, which becomes 2px.
                        setStroke(
                            (1.5f * ctx.resources.displayMetrics.density).toInt(),
                            volInk,
                        )
                    }
                    vh.title.text = c.title
                    vh.title.setTextColor(
                        if (reading) ContextCompat.getColor(ctx, R.color.gold)
                        else ContextCompat.getColor(ctx, R.color.on_paper),
                    )
                    vh.preview.text = c.preview
                    // The text is cleared rather than skipped, so a recycled holder does not keep
                    // the previous row's percentage.
                    vh.progress.text = if (pct > 0) "已读 $pct%" else ""
                    holder.itemView.setOnClickListener { onClick(c.id) }
                }
                is Row.Footer -> {
                    holder.itemView.setOnClickListener {
                        val ctx = holder.itemView.context
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.site_url)))
                        // If no installed app can handle the link, startActivity throws and a
                        // toast is shown instead.
                        runCatching { ctx.startActivity(intent) }.onFailure {
                            Toast.makeText(ctx, R.string.site_unavailable, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int = rows.size

        class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.volumeTitle)
            val emblem: ImageView = v.findViewById(R.id.volumeEmblem)
        }

        class ResumeVH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.resumeTitle)
            val progress: TextView = v.findViewById(R.id.resumeProgress)
        }

        class ItemVH(v: View) : RecyclerView.ViewHolder(v) {
            val dot: View = v.findViewById(R.id.itemDot)
            val title: TextView = v.findViewById(R.id.itemTitle)
            val preview: TextView = v.findViewById(R.id.itemPreview)
            val progress: TextView = v.findViewById(R.id.itemProgress)
        }

        class FooterVH(v: View) : RecyclerView.ViewHolder(v)

        companion object {
            /**
             * These values only need to be distinct, since getItemViewType and onCreateViewHolder
             * must agree on them.
             */
            private const val TYPE_HEADER = 0
            private const val TYPE_ITEM = 1
            private const val TYPE_RESUME = 2
            private const val TYPE_FOOTER = 3
            // 8 个卷印的朱漆色，超出范围时取最后一个
            private val SEAL_INKS = listOf(
                "#3F6F6D", "#6B5138", "#46587A", "#9C2B2B",
                "#5F7D4F", "#2E4756", "#1F5C66", "#544A63",
            )
            // 卷名徽标（R.drawable.volume_emblem_1…8，依次对应第1–8卷）
            private val EMBLEMS = listOf(
                R.drawable.volume_emblem_1, R.drawable.volume_emblem_2,
                R.drawable.volume_emblem_3, R.drawable.volume_emblem_4,
                R.drawable.volume_emblem_5, R.drawable.volume_emblem_6,
                R.drawable.volume_emblem_7, R.drawable.volume_emblem_8,
            )
        }
    }
}
