/*
 * Holds one chapter's file id, title, preview and volume placement.
 */
package com.tortaria.reader

data class Chapter(
    val id: String,
    val title: String,
    val preview: String,
    val volumeNum: Int = 0,
    val volumeName: String = ""
)
