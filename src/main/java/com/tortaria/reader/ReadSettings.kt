/*
 * Persists reader state in one private SharedPreferences file: typography preferences, per-chapter
 * progress, the distinct days with saved progress, the last chapter and a menu-hint flag. Each
 * getter reads straight from prefs with a default, and each setter writes asynchronously through
 * apply(). saveProgress is the only path that records a reading day, so readingDays counts days on
 * which at least one progress value was saved.
 */
package com.tortaria.reader

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 本地持久化：阅读进度（按章）、排版偏好、阅读天数统计、上次阅读章节。
 */
class ReadSettings(context: Context) {
    /**
     * Every key in the companion object lives in this single file named tortaria_reader.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("tortaria_reader", Context.MODE_PRIVATE)

    // ── 排版偏好 ──
    var fontSizeSp: Int
        get() = prefs.getInt(KEY_FONT, 22)
        set(v) = prefs.edit().putInt(KEY_FONT, v.coerceIn(MIN_FONT, MAX_FONT)).apply()

    /**
     * Stored as the enum ordinal and mapped back through ReaderTheme.of, so reordering the enum
     * entries changes which theme a saved value selects.
     */
    var theme: ReaderTheme
        get() = ReaderTheme.of(prefs.getInt(KEY_THEME, ReaderTheme.DAY.ordinal))
        set(v) = prefs.edit().putInt(KEY_THEME, v.ordinal).apply()

    var showNotes: Boolean
        get() = prefs.getBoolean(KEY_NOTES, false)
        set(v) = prefs.edit().putBoolean(KEY_NOTES, v).apply()

    var immersive: Boolean
        get() = prefs.getBoolean(KEY_IMMERSIVE, true)
        set(v) = prefs.edit().putBoolean(KEY_IMMERSIVE, v).apply()

    /** 行高倍数 */
    var lineHeight: Float
        get() = prefs.getFloat(KEY_LINE, 2.05f)
        set(v) = prefs.edit().putFloat(KEY_LINE, v).apply()

    /** 屏内亮度，默认 -1 */
    var brightness: Float
        get() = prefs.getFloat(KEY_BRIGHT, -1f)
        set(v) = prefs.edit().putFloat(KEY_BRIGHT, v).apply()

    // ── 阅读进度 ──
    fun progressOf(chapterId: String): Float = prefs.getFloat(KEY_PROGRESS + chapterId, 0f)

    /**
     * Stores the fraction under the progress_ prefix plus the chapter id, clamped to 0..1, so 1.3
     * is saved as 1.0; it then records today as a reading day.
     */
    fun saveProgress(chapterId: String, fraction: Float) {
        prefs.edit().putFloat(KEY_PROGRESS + chapterId, fraction.coerceIn(0f, 1f)).apply()
        markReadingDay()
    }

    // ── 阅读天数（不重复的日期数）──
    private fun markReadingDay() {
        // Locale.US keeps the date string in ASCII digits on any device; day boundaries follow the
        // default time zone.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val set = prefs.getString(KEY_READ_DAYS, "")!!.split("\u0001").filter { it.isNotEmpty() }.toHashSet()
        // add returns false for a date already stored, so repeated saves on the same day skip the
        // write.
        if (set.add(today)) {
            prefs.edit().putString(KEY_READ_DAYS, set.joinToString("\u0001")).apply()
        }
    }

    /**
     * Counts the non-empty pieces of the joined string, so two stored dates give 2.
     */
    fun readingDays(): Int =
        prefs.getString(KEY_READ_DAYS, "")!!.split("\u0001").count { it.isNotEmpty() }

    // ── 上次阅读 ──
    var lastChapterId: String?
        get() = prefs.getString(KEY_LAST, null)
        set(v) = prefs.edit().putString(KEY_LAST, v).apply()

    /**
     * Defaults to false and changes only when a caller assigns it.
     */
    var menuHintShown: Boolean
        get() = prefs.getBoolean(KEY_HINT, false)
        set(v) = prefs.edit().putBoolean(KEY_HINT, v).apply()

    companion object {
        // Bounds enforced by the fontSizeSp setter, so assigning 40 stores 34 and assigning 10
        // stores 16; the default 22 lies inside them.
        const val MIN_FONT = 16
        const val MAX_FONT = 34
        private const val KEY_FONT = "font_size"
        private const val KEY_THEME = "theme"
        private const val KEY_NOTES = "show_notes"
        private const val KEY_IMMERSIVE = "immersive"
        private const val KEY_LINE = "line_height"
        private const val KEY_BRIGHT = "brightness"
        // Prefix only: each chapter gets its own key, formed by appending the chapter id.
        private const val KEY_PROGRESS = "progress_"
        private const val KEY_READ_DAYS = "read_days"
        private const val KEY_LAST = "last_chapter"
        private const val KEY_HINT = "menu_hint_shown"
    }
}
