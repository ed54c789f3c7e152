/*
 * Orders pairs by their Int second value, largest first; equal values compare as 0.
 */
package com.tortaria.reader

import kotlin.comparisons.compareValues

/** 按第二个值降序排序（最大值在前）。 */
internal class LargestSecondFirst<T> : Comparator<Pair<T, Int>> {
    /**
     * Passing b before a reverses compareValues, so (x, 5) sorts ahead of (y, 2).
     */
    override fun compare(
        a: Pair<T, Int>,
        b: Pair<T, Int>,
    ): Int = compareValues(
        b.second,
        a.second,
    )
}
