/*
 * Binds categories to card rows showing each one's title, description and item count, styles each
 * card from its id through CategoryStyle, and reports taps through onClick.
 */
package com.elmetia.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmetia.app.R
import com.elmetia.app.data.Category
import com.google.android.material.card.MaterialCardView

class CategoryAdapter(
    private val items: List<Category>,
    private val counts: Map<String, Int>,
    private val onClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.cat_title)!!
        val desc: TextView = v.findViewById(R.id.cat_desc)!!
        val count: TextView = v.findViewById(R.id.cat_count)!!
    }

    /**
     * The chosen font is applied once per created holder, so recycled rows keep it without
     * reapplying it on bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))
            .also { applyChosenFont(it.itemView) }

    override fun onBindViewHolder(h: VH, position: Int) {
        val c = items[position]
        // Gradient backdrop + matching illustration per category.
        (h.itemView as? MaterialCardView)
            ?.let { CategoryStyle.apply(it, c.id) }
        h.title.text = c.title
        h.desc.text = c.desc
        // Categories absent from counts show 0; the click listener is reset on each bind so a
        // recycled row reports its current category.
        h.count.text = (counts[c.id] ?: 0).toString()
        h.itemView.setOnClickListener { onClick(c) }
    }

    override fun getItemCount() = items.size
}
