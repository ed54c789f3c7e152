/*
 * Orders pairs by the length of their String first value, longest title first.
 */
package com.tortaria.reader

import kotlin.comparisons.compareValues

/** 按标题长度降序（长标题在前）。 */
internal class LongestTitleFirst<T> : Comparator<Pair<String, T>> {
    /**
     * Swapping b and a reverses the order, so a 12-character title precedes a 4-character one.
     */
    override fun compare(
        a: Pair<String, T>,
        b: Pair<String, T>,
    ): Int = compareValues(
        b.first.length,
        a.first.length,
    )
}
