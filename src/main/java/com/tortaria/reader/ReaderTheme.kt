/*
 * Defines three reader themes with display labels and maps stored ordinals back to entries.
 */
package com.tortaria.reader

/** 阅读主题。 */
enum class ReaderTheme(
    val label: String,
) {
    DAY("日间"),
    SEPIA("护眼"),
    NIGHT("夜间"),
    ;

    companion object {
        /**
         * Any index outside the entries, such as 5 or -1, falls back to DAY.
         */
        fun of(value: Int): ReaderTheme = if (value in entries.indices) entries[value] else DAY
    }
}
