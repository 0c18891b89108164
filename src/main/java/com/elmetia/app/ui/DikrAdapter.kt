/*
 * Binds dhikr items to item_dikr card rows: the text, its source line, the taawwudh line for Quran
 * passages, and a badge with the item's category (when titles are given), a favourite mark and its
 * repeat count. A row tap reports onOpen and the share button reports onShare.
 */
package com.elmetia.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.elmetia.app.data.Dikr
import com.elmetia.app.databinding.ItemDikrBinding
import com.elmetia.app.share.ShareHelper

class DikrAdapter(
    private val items: List<Dikr>,
    private val categoryTitles: Map<String, String> = emptyMap(),
    private val showFavorite: Boolean = false,
    private val onOpen: (Dikr) -> Unit,
    private val onShare: (Dikr) -> Unit,
) : RecyclerView.Adapter<DikrAdapter.VH>() {

    class VH(val b: ItemDikrBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemDikrBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            .also { applyChosenFont(it.itemView) }

    override fun onBindViewHolder(h: VH, position: Int) {
        val d = items[position]
        h.b.dikrText.text = d.text
        SourceLine.apply(h.b.dikrRef, d.ref)
        h.b.dikrTaawwudh.visibility = if (d.ref.startsWith("سورة")) View.VISIBLE else View.GONE
        val badge = listOfNotNull(
            if (showFavorite) "★" else null,
            categoryTitles[d.catId],
            if (d.count > 1) ShareHelper.arabicCount(d.count) else null,
        ).joinToString(" • ")
        h.b.dikrBadge.text = badge
        h.b.dikrBadge.visibility = if (badge.isEmpty()) View.GONE else View.VISIBLE
        h.itemView.setOnClickListener { onOpen(d) }
        h.b.dikrShare.setOnClickListener { onShare(d) }
    }

    override fun getItemCount() = items.size
}
