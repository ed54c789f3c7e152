/*
 * Formats a chapter number as a label, e.g. 3 becomes 第3章.
 */
package com.tortaria.reader

/** 章节显示序号："第N章" */
internal object ChapterLabel : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence = "第${i}章"
}
