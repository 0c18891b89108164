/*
 * Provides an owner screen that downloads the wallpaper index, edits it in memory and publishes it
 * back as a whole. The index is one JSONObject held in index, with a "categories" array, an
 * "items" array and an optional global "watermark" object. Every dialog and button changes that
 * object in place, sets dirty and calls draw, which rebuilds the whole view list from it. Image
 * uploads go to the server at once, but the new item only reaches devices after the publish button
 * sends the full index through OwnerPublish.setWallpapers.
 */
package com.elmetia.app.ui

import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.elmetia.app.R
import com.elmetia.app.data.Activation
import com.elmetia.app.remote.OwnerPublish
import com.elmetia.app.util.CrashGuard
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONArray
import org.json.JSONObject

/** لوحة مالك لإدارة الخلفيات: أقسام (إظهار/إخفاء + علامة مائية خاصة)، علامة مائية عامة، رفع/حذف صور. */
class WallpaperAdminActivity : AppCompatActivity() {
    private lateinit var box: LinearLayout
    private lateinit var result: TextView
    /**
     * Stays null until the first load finishes, so draw and every dialog return early before then.
     */
    private var index: JSONObject? = null
    /**
     * Set by every edit and cleared only by a successful publish; draw reads it to choose the
     * publish button label.
     */
    private var dirty = false
    /**
     * True while a publish request is running; draw reads it so a rebuilt publish button stays
     * disabled until that request ends.
     */
    private var publishing = false
    /**
     * Category id chosen by a category's add button just before the picker opens; empty means no
     * upload is waiting for a category.
     */
    private var pendingCat = ""
    /**
     * Registered as a property initializer so the launcher exists before the activity starts. The
     * result handler reads the picked image, checks its size, uploads it and appends an item for
     * the waiting category.
     */
    private val pickImage: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null || pendingCat.isEmpty()) return@registerForActivityResult
        val cat = pendingCat
        // Cleared before the worker starts, so a later result cannot reuse this category.
        pendingCat = ""
        result.text = "جارٍ رفع الصورة…"
        // File reading and the upload run off the main thread; all view changes go back through ui
        // or runOnUiThread.
        Thread {
            // أي خطأ في القراءة يُعامل كصورة غير مقروءة
            val bytes = try { contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (e: Throwable) { null }
            if (bytes == null) { ui("تعذّر قراءة الصورة"); return@Thread }
            // فحص حجم العميل قبل الرفع.
            if (bytes.size < 2_000) { ui("الصورة صغيرة جدًا"); return@Thread }
            // The limit is 3 × 1024 × 1024 = 3,145,728 bytes.
            if (bytes.size > 3 * 1024 * 1024) { ui("الصورة أكبر من ٣ ميجابايت — صغّرها وحاول مجددًا"); return@Thread }
            // Builds the upload id from the clock in base 36; for example 1000 ms gives "rs", so
            // the id is "wrs".
            val id = "w" + System.currentTimeMillis().toString(36)
            // The server returns the stored filename, and that name, not the id, becomes the
            // item's img.
            val (res, filename) = OwnerPublish.uploadWallpaper(id, bytes)
            if (!res.ok || filename == null) { ui("تعذّر الرفع: ${res.detail}"); return@Thread }
            runOnUiThread {
                // Uses the loaded index when present, otherwise an empty skeleton with both arrays.
                val idx = index ?: JSONObject().put("categories", JSONArray()).put("items", JSONArray())
                // The item id swaps the first "w" for "w_", so upload id "wrs" becomes item id "w_rs".
                val newItem = JSONObject().put("id", id.replaceFirst("w", "w_")).put("cat", cat).put("img", filename)
                idx.getJSONArray("items").put(newItem)
                index = idx
                dirty = true
                // The activity may have closed while the upload ran; no view is touched then.
                if (isFinishing) return@runOnUiThread
                result.text = "رُفعت الصورة وأُضيفت للقسم. اضغط «نشر التغييرات»."
                draw()
            }
        }.start()
    }

    /**
     * Lets worker threads post a status message, skipping it once the activity is finishing.
     */
    private fun ui(t: String) {
        runOnUiThread { if (!isFinishing) result.text = t }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pendingCat", pendingCat)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashGuard.install(this)
        applyAppFont(this)
        super.onCreate(savedInstanceState)
        pendingCat = savedInstanceState?.getString("pendingCat") ?: ""
        // Without this activation the activity closes before any view exists, so box and result
        // are never set.
        if (!Activation.has(this, "all")) { finish(); return }
        val d = resources.displayMetrics.density
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding((24*d).toInt(),(24*d).toInt(),(24*d).toInt(),(24*d).toInt()) }
        setContentView(ScrollView(this).apply { addView(box) })
        BottomNavHelper.attach(this)
        box.addView(TextView(this).apply { text = "إدارة الخلفيات"; textSize = 22f; setTypeface(typeface, android.graphics.Typeface.BOLD); tag = "keep_font" })
        // Created here but added to box only by draw, so the status line appears once the index
        // has loaded.
        result = TextView(this).apply { textSize = 15f; tag = "keep_font" }
        Thread {
            val idx = OwnerPublish.getWallpapers()
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // A null download is treated as "nothing published yet" and replaced by an empty
                // index that can still be edited and published.
                index = idx ?: JSONObject().put("categories", JSONArray()).put("items", JSONArray())
                result.text = if (idx == null) "لا يوجد قسم منشور بعد — أنشئ الأقسام ثم انشر." else ""
                draw()
            }
        }.start()
    }

    private fun draw() {
        val d = resources.displayMetrics.density
        // Every redraw starts from an empty box, so the heading is added again each time.
        box.removeAllViews()
        box.addView(TextView(this).apply { text = "إدارة الخلفيات"; textSize = 22f; setTypeface(typeface, android.graphics.Typeface.BOLD); tag = "keep_font" })
        // Before the index loads, only the heading is shown.
        val idx = index ?: return
        // العلامة المائية العامة
        val gwm = idx.optJSONObject("watermark")
        box.addView(TextView(this).apply {
            val gw = gwm
            // The defaults shown here (on, "be", 12, 25) are the same ones wmDialog fills in and
            // saves.
            text = if (gw == null) "العلامة المائية العامة: الافتراضية (خفيفة، أسفل اليمين)"
                   else "العلامة المائية العامة: ${if (gw.optBoolean("on", true)) "مفعّلة" else "متوقفة"} · موضع ${gw.optString("position","be")} · حجم ${gw.optInt("size",12)}٪ · وضوح ${gw.optInt("opacity",25)}٪"
            textSize = 15f; setPadding(0,(8*d).toInt(),0,0); tag = "keep_font"
        })
        box.addView(GlassButton(this).apply { text = "تعديل العلامة العامة"; setOnClickListener { wmDialog(null) } })
        // الأقسام
        val cats = idx.getJSONArray("categories")
        for (ci in 0 until cats.length()) {
            val c = cats.optJSONObject(ci) ?: continue
            val cid = c.optString("id")
            // Counts items whose cat equals this id; for items with cats [a, b, a], category a
            // shows 2.
            val count = (0 until idx.getJSONArray("items").length()).count { idx.getJSONArray("items").optJSONObject(it)?.optString("cat") == cid }
            box.addView(TextView(this).apply {
                text = "${if (c.optString("icon").isNotBlank()) c.optString("icon") + " " else ""}${c.optString("title")}  ($cid) — $count خلفية"
                textSize = 17f; setTypeface(typeface, android.graphics.Typeface.BOLD); setPadding(0,(16*d).toInt(),0,0); tag = "keep_font"
            })
            box.addView(CheckBox(this).apply {
                this.text = "القسم ظاهر للمشتركين"; textSize = 16f; minHeight = (44*d).toInt()
                // A category without an "open" key counts as visible.
                isChecked = c.optBoolean("open", true)
                // Writes straight into the category object without a redraw, so the publish label
                // only shows the change at the next draw.
                setOnCheckedChangeListener { _, checked -> c.put("open", checked); dirty = true }
            })
            box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Stores the category first because the picker result arrives later in pickImage's
                // handler, which reads pendingCat.
                addView(GlassButton(this@WallpaperAdminActivity).apply { text = "إضافة خلفية"; textSize = 14f; setOnClickListener { pendingCat = cid; pickImage.launch("image/*") } })
                addView(GlassButton(this@WallpaperAdminActivity).apply { text = "علامة خاصة"; textSize = 14f; setOnClickListener { wmDialog(c) } })
                addView(GlassButton(this@WallpaperAdminActivity).apply { text = "الصور"; textSize = 14f; setOnClickListener { itemsDialog(cid) } })
                addView(GlassButton(this@WallpaperAdminActivity).apply { text = "حذف القسم"; textSize = 14f
                    setOnClickListener {
                    MaterialAlertDialogBuilder(this@WallpaperAdminActivity)
                        .setTitle("حذف القسم «${c.optString("title")}»؟")
                        .setMessage("يُحذف القسم وخلفياته من الفهرس (الصور المرفوعة تبقى على الموقع).")
                        .setPositiveButton("حذف") { _, _ ->
                            val newCats = JSONArray(); for (j in 0 until cats.length()) { val o = cats.optJSONObject(j); if (o != null && o.optString("id") != cid) newCats.put(o) }
                            val newItems = JSONArray(); val it = idx.getJSONArray("items")
                            for (j in 0 until it.length()) { val o = it.optJSONObject(j); if (o != null && o.optString("cat") != cid) newItems.put(o) }
                            idx.put("categories", newCats); idx.put("items", newItems); dirty = true; draw()
                        }
                        .setNegativeButton("إلغاء", null).show()
                } })
                })
        }
        box.addView(GlassButton(this).apply { text = "إضافة قسم جديد"; setOnClickListener { addCatDialog() } })
        box.addView(result)
        // The publish handler sends a copy of idx taken at the tap, so every edit made before
        // the tap is included.
        box.addView(GlassButton(this).apply {
            text = if (dirty) "نشر التغييرات (لديك تعديلات)" else "نشر التغييرات"
            setIconResource(R.drawable.ic_wall_apply)
            isEnabled = !publishing
            setOnClickListener {
                // Disabled during the request so a second tap cannot start a parallel publish.
                isEnabled = false; publishing = true; result.text = "جارٍ النشر…"
                val sent = idx.toString()
                Thread {
                    val r = OwnerPublish.setWallpapers(JSONObject(sent))
                    runOnUiThread {
                        if (isFinishing) return@runOnUiThread
                        isEnabled = true; publishing = false
                        // On failure dirty stays true and the edits remain in memory for another
                        // try.
                        if (r.ok) { dirty = index?.toString() != sent; result.text = "تم النشر. تصل الأجهزة مع المزامنة القادمة."; draw() }
                        else { result.text = "تعذّر النشر: ${r.detail}"; draw() }
                    }
                }.start()
            }
        })
    }

    private fun wmDialog(cat: JSONObject?) {
        val idx = index ?: return
        val d = resources.displayMetrics.density
        // Prefills from the category's own "wm", then the global watermark, then defaults; saving
        // a category therefore stores its own full copy.
        val current = cat?.optJSONObject("wm") ?: idx.optJSONObject("watermark") ?: JSONObject()
        val view = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding((24*d).toInt(),(12*d).toInt(),(24*d).toInt(),0) }
        val onBox = CheckBox(this).apply { text = "العلامة مفعّلة"; isChecked = current.optBoolean("on", true); textSize = 16f }
        val posEt = EditText(this).apply { hint = "الموضع: be (أسفل اليمين) / bl / br / bc / tl / tr"; setText(current.optString("position", "be")); textSize = 16f }
        // Empty or non-numeric text saves 12 for size and 25 for opacity; "abc" becomes 12 and
        // "40" stays 40.
        val sizeEt = EditText(this).apply { hint = "الحجم ٪ من العرض (٥–٢٥)"; setText(current.optInt("size", 12).toString()); inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        val opEt = EditText(this).apply { hint = "الوضوح ٪ (٥–٦٠)"; setText(current.optInt("opacity", 25).toString()); inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        view.addView(onBox); view.addView(posEt); view.addView(sizeEt); view.addView(opEt)
        MaterialAlertDialogBuilder(this)
            .setTitle(if (cat == null) "العلامة المائية العامة" else "علامة قسم «${cat.optString("title")}»")
            .setView(view)
            .setPositiveButton("حفظ") { _, _ ->
                val wm = JSONObject()
                    .put("on", onBox.isChecked)
                    .put("position", posEt.text.toString().trim().ifEmpty { "be" })
                    .put("size", sizeEt.text.toString().toIntOrNull() ?: 12)
                    .put("opacity", opEt.text.toString().toIntOrNull() ?: 25)
                // A null cat writes the global "watermark" key; otherwise the category's "wm" key.
                if (cat == null) idx.put("watermark", wm) else cat.put("wm", wm)
                dirty = true; draw()
            }
            .setNegativeButton("إلغاء", null).show()
    }

    /**
     * Lists one category's items and removes the tapped one from the index only; the uploaded file
     * is not deleted.
     */
    private fun itemsDialog(cid: String) {
        val idx = index ?: return
        val items = idx.getJSONArray("items")
        val mine = ArrayList<JSONObject>()
        // Items without a matching cat are skipped, so an empty category shows a toast instead of
        // a dialog.
        for (i in 0 until items.length()) items.optJSONObject(i)?.let { if (it.optString("cat") == cid) mine.add(it) }
        if (mine.isEmpty()) { android.widget.Toast.makeText(this, "لا توجد صور في هذا القسم بعد", android.widget.Toast.LENGTH_SHORT).show(); return }
        val names = mine.map { "${it.optString("id")} — ${it.optString("img")}" }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle("صور القسم (اضغط لحذف واحدة)")
            .setItems(names) { _, which ->
                val target = mine[which].optString("id")
                // Removes by id across the whole items array, so every item sharing that id is
                // dropped, whatever its category.
                val kept = JSONArray(); for (i in 0 until items.length()) { val o = items.optJSONObject(i); if (o != null && o.optString("id") != target) kept.put(o) }
                idx.put("items", kept); dirty = true; draw()
                android.widget.Toast.makeText(this, "حُذفت من الفهرس — انشر التغييرات", android.widget.Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("إغلاق", null).show()
    }

    private fun addCatDialog() {
        val idx = index ?: return
        val d = resources.displayMetrics.density
        val v = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding((24*d).toInt(),(12*d).toInt(),(24*d).toInt(),0) }
        val idEt = EditText(this).apply { hint = "معرّف لاتيني (مثال: winter)"; textSize = 16f }
        val titleEt = EditText(this).apply { hint = "الاسم الظاهر (مثال: أجواء الشتاء)"; textSize = 16f }
        val iconEt = EditText(this).apply { hint = "أيقونة إيموجي (اختياري)"; textSize = 16f }
        v.addView(idEt); v.addView(titleEt); v.addView(iconEt)
        MaterialAlertDialogBuilder(this).setTitle("قسم جديد").setView(v)
            .setPositiveButton("إضافة") { _, _ ->
                val id = idEt.text.toString().trim().lowercase()
                val title = titleEt.text.toString().trim()
                // The id needs 2 to 30 characters from a–z, 0–9 and underscore, so "w" or Arabic
                // letters are refused; the title needs at least 2 characters after trimming.
                if (!Regex("^[a-z0-9_]{2,30}$").matches(id) || title.length < 2) { android.widget.Toast.makeText(this, "المعرّف لاتيني صغير (حرفان فأكثر) والاسم مطلوب", android.widget.Toast.LENGTH_LONG).show(); return@setPositiveButton }
                val cats = idx.getJSONArray("categories")
                // Ids are already lowercase, so this match also catches case-only duplicates.
                for (i in 0 until cats.length()) if (cats.optJSONObject(i)?.optString("id") == id) { android.widget.Toast.makeText(this, "المعرّف مستخدم", android.widget.Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                // New categories start visible; an empty icon is stored as "" and draw leaves it
                // out of the heading.
                cats.put(JSONObject().put("id", id).put("title", title).put("open", true).put("icon", iconEt.text.toString().trim()))
                dirty = true; draw()
            }
            .setNegativeButton("إلغاء", null).show()
    }
}
