/*
 * Shows the saved favorite items in a list and rebuilds it from the repository and the favorites
 * store every time the fragment resumes, so changes made on other screens appear on return.
 * Tapping an item opens the detail screen with the item's id, and sharing goes through the share
 * helper.
 */
package com.elmetia.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.FavoritesStore
import com.elmetia.app.databinding.FragmentFavoritesBinding
import com.elmetia.app.share.ShareHelper

class FavoritesFragment : Fragment() {

    private var binding: FragmentFavoritesBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the non-null assertion throws if b is
     * used outside that window.
     */
    private val b get() = binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentFavoritesBinding.inflate(inflater, container, false)
        return b.root.also { applyChosenFont(it) }
    }

    override fun onResume() {
        super.onResume()
        // Favorites are re-read on every resume.
        val repo = ContentRepository(requireContext())
        val favIds = FavoritesStore(requireContext()).all()
        // Items keep the repository's order, not the order in which they were favorited.
        val favItems = repo.items.filter { it.id in favIds }
        val titles = repo.categories.associate { it.id to it.title }

        b.favList.layoutManager = LinearLayoutManager(requireContext())
        b.favList.adapter = DikrAdapter(
            items = favItems,
            categoryTitles = titles,
            showFavorite = true,
            onOpen = { startActivity(Intent(requireContext(), ItemDetailActivity::class.java).putExtra("item_id", it.id)) },
            onShare = { ShareHelper.shareCardAsk(requireContext(), it) },
        )
        b.emptyFav.visibility = if (favItems.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the view hierarchy be freed while the fragment instance itself
        // is kept.
        binding = null
    }
}
