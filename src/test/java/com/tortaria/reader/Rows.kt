/*
 * Reads RecyclerView rows as the adapter binds them, with each row's visible texts, for tests to
 * check.
 */
package com.tortaria.reader

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Each row of [rv] as its adapter makes it for the RecyclerView: the bound view and its shown texts. */
internal fun rows(rv: RecyclerView): List<Pair<View, List<String>>> {
    val adapter = rv.adapter!!
    return (0 until adapter.itemCount).map { i ->
        val vh = adapter.createViewHolder(rv, adapter.getItemViewType(i))
        adapter.bindViewHolder(vh, i)
        vh.itemView to texts(vh.itemView)
    }
}

internal fun texts(v: View): List<String> = when {
    // Hidden subtrees give no text.
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
