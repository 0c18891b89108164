/*
 * Shows the items of the category whose id arrives under EXTRA_CAT_ID as a vertical list, with a
 * button into the reader and per-item detail and share actions. onCreate resolves the id through
 * ContentRepository and closes the screen if the id or the category is missing. onPause saves the
 * first visible row and its pixel offset to SettingsStore, and a later onCreate for the same
 * category scrolls back there.
 */
package com.elmetia.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.ActivityCategoryBinding
import com.elmetia.app.share.ShareHelper
import com.elmetia.app.util.Arabic
import com.elmetia.app.util.CrashGuard

class CategoryActivity : AppCompatActivity() {

    companion object { const val EXTRA_CAT_ID = "cat_id" }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Arabic.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // CrashGuard and applyAppFont run before super.onCreate, while applyChosenFont must follow
        // setContentView because it is handed the inflated root view.
        CrashGuard.install(this); CrashGuard.markStart(this)
        applyAppFont(this)
        super.onCreate(savedInstanceState)
        val binding = ActivityCategoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        BottomNavHelper.attach(this)
        applyChosenFont(binding.root)

        val repo = ContentRepository(this)
        // A missing extra or an unknown id ends the screen at once; finish() returns Unit, so it
        // can serve as the value of the elvis return.
        val catId = intent.getStringExtra(EXTRA_CAT_ID) ?: return finish()
        val cat = repo.category(catId) ?: return finish()

        binding.toolbar.title = cat.title
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.btnReadMode.setOnClickListener {
            startActivity(Intent(this, ReaderActivity::class.java)
                .putExtra(EXTRA_CAT_ID, catId))
        }

        val adapter = DikrAdapter(
            items = repo.itemsIn(catId),
            onOpen = { dikr ->
                startActivity(Intent(this, ItemDetailActivity::class.java)
                    .putExtra("item_id", dikr.id))
            },
            onShare = { dikr -> ShareHelper.shareCardAsk(this, dikr) }
        )
        // Empty-state when a category has no items yet.
        if (repo.itemsIn(catId).isEmpty()) {
            // With no items, the reader button and the list are hidden and a message view is added
            // to the list's parent; setPadding takes raw pixels, not dp.
            binding.btnReadMode.visibility = android.view.View.GONE
            binding.itemsList.visibility = android.view.View.GONE
            (binding.itemsList.parent as android.view.ViewGroup).addView(
                android.widget.TextView(this).apply {
                    text = "لا توجد أدعية هنا بعد. ستُضاف قريبًا بإذن الله عند توفّر تحديثات المحتوى."
                    textSize = 18f
                    setPadding(48, 48, 48, 48)
                    tag = "empty_state"
                }
            )
        }
        binding.itemsList.layoutManager = LinearLayoutManager(this)
        binding.itemsList.adapter = adapter

        // Gentle return: if we were last reading THIS category, restore position.
        val store = SettingsStore(this)
        // Restores only when the saved list belonged to this category and was past the first row;
        // post defers the scroll until after onCreate, when the list has its adapter and layout
        // manager.
        if (store.lastListCat == catId && store.lastListPos > 0) {
            val pos = store.lastListPos
            val off = store.lastListOffset
            binding.itemsList.post {
                (binding.itemsList.layoutManager as? LinearLayoutManager)
                    ?.scrollToPositionWithOffset(pos, off)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves the first visible row and how far its top sits from the list's top, e.g. row 5
        // scrolled up by 30 px gives pos 5 and offset -30, which scrollToPositionWithOffset
        // replays. An empty list yields NO_POSITION and leaves the previous record untouched.
        val catId = intent.getStringExtra(EXTRA_CAT_ID) ?: return
        val list = findViewById<androidx.recyclerview.widget.RecyclerView>(
            com.elmetia.app.R.id.items_list) ?: return
        val lm = list.layoutManager as? LinearLayoutManager ?: return
        val pos = lm.findFirstVisibleItemPosition()
        if (pos == RecyclerView.NO_POSITION) return
        val offset = lm.findViewByPosition(pos)?.top ?: 0
        SettingsStore(this).apply {
            lastListCat = catId
            lastListPos = pos
            lastListOffset = offset
        }
    }
}
