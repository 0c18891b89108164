/*
 * Runs the reminder settings screen. refreshState copies SettingsStore values into the view
 * binding: the enable switch, interval, order, category boxes, item summary and quiet hours. The
 * item and hour dialogs write their result back to settings, then call refreshState so the screen
 * matches. Audio plays on two paths: playClip keeps one MediaPlayer in a field, while the preview
 * dialog keeps its own player in holders that its rows and stopAll share. onDestroyView releases
 * both players, closes the OwnerGate session and drops the binding, so binding reads go through
 * the nullable _binding.
 */
package com.elmetia.app.ui

import android.media.MediaPlayer
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.OwnerGate
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.FragmentRemindersBinding
import com.elmetia.app.remind.ClipPreview
import com.elmetia.app.remind.VoiceClips
import com.elmetia.app.remote.RemoteAudios
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlin.jvm.internal.Ref

class RemindersFragment : Fragment() {

    /**
     * Nulled in onDestroyView; code that may run after that reads it and returns early when null.
     */
    private var _binding: FragmentRemindersBinding? = null
    /**
     * Must be assigned before refreshState or either picker runs, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settings: SettingsStore

    /** مرجع مربعات «الفئات» — مفتاح→مربع وقائمة كل المفاتيح. */
    private val catViews = HashMap<String, CheckBox>()
    private var allCatIds: List<String> = emptyList()
    private var player: MediaPlayer? = null
    private var clipPreview: ClipPreview? = null
    /**
     * Releases any previous player first, so at most one clip from this path plays at a time.
     */
    private fun playClip(rawName: String) {
        try { player?.stop(); player?.release() } catch (_: Exception) {}
        player = null
        // getIdentifier returns 0 when no raw resource has this name; then nothing plays and
        // player stays null.
        val id = resources.getIdentifier(rawName, "raw", requireContext().packageName)
        if (id != 0) try {
            player = MediaPlayer.create(requireContext(), id)
            // The per-clip volume is applied equally to the left and right channels.
            VoiceClips.volumeFor(requireContext(), rawName)
                .let { player?.setVolume(it, it) }
            player?.start()
        } catch (_: Exception) {}
    }

    fun refreshState() {
        val b = _binding ?: return
        b.switchEnable.isChecked = settings.remindersEnabled
        // أخفِ مجموعة الخيارات
        b.optionsGroup.visibility = View.GONE
        // Only these four values select a radio; any other stored interval leaves the radios as
        // they were.
        when (settings.reminderIntervalMinutes) {
            60 -> b.radio60.isChecked = true
            120 -> b.radio120.isChecked = true
            180 -> b.radio180.isChecked = true
            360 -> b.radio360.isChecked = true
        }
        b.radioRandom.isChecked = settings.reminderRandom
        b.radioSequence.isChecked = !settings.reminderRandom
        // رصد كل المربعات من الحالة المحفوظة.
        val enabled = settings.enabledCategories(allCatIds)
        // Every box is set, so boxes for disabled categories are unchecked rather than left stale.
        catViews.forEach { (id, cb) -> cb.isChecked = id in enabled }

        // ملخّص التذكيرات المفردة والساعات الهادئة
        val sel = settings.selectedItemIds.size
        // A non-empty item selection overrides the category choices, as the summary text says.
        b.txtPickSummary.text = if (sel > 0)
            "سيتناوب التذكير على $sel من الأذكار المختارة فقط (يتجاهل اختيار المجموعات)"
        else "لم تختر أذكارًا بعينها — يتبع اختيار المجموعات بالأعلى"
        // Locale.US keeps ASCII digits; for example, hour 7 shows as "07:00".
        b.quietFrom.text = "من الساعة " + String.format(Locale.US, "%02d:00", settings.quietStartHour)
        b.quietTo.text = "إلى الساعة " + String.format(Locale.US, "%02d:00", settings.quietEndHour)
    }

    /** مختار الأذكار بعينها — يعمل على كل الأذكار دون اعتبار تفعيل الفئة. */
    private fun showItemPicker(repo: ContentRepository) {
        // Maps category id to title; an item whose category is not found gets an empty prefix.
        val cats = repo.categories.associate { it.id to it.title }
        val items = repo.items
        // Each label is the category title plus at most 45 characters of the item text, always
        // followed by an ellipsis.
        val labels = items.map { "${cats[it.catId] ?: ""}: ${it.text.take(45)}…" }.toTypedArray()
        // The listener changes this array, and it is read only on the positive button, so
        // cancelling discards the changes.
        val checked = BooleanArray(items.size) { items[it].id in settings.selectedItemIds }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("اختر الأذكار التي يتناوب عليها التذكير")
            .setMultiChoiceItems(labels, checked) { _, w, on -> checked[w] = on }
            .setPositiveButton("تم") { _, _ ->
                settings.selectedItemIds =
                    items.indices.filter { checked[it] }.map { items[it].id }.toSet()
                refreshState()
            }
            .setNeutralButton("مسح الاختيار") { _, _ ->
                settings.selectedItemIds = emptySet(); refreshState()
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    /** اختيار ساعة من ٠٠–٢٣ (نظام ٢٤ ساعة). */
    private fun pickHour(current: Int, onPick: (Int) -> Unit) {
        val picker = NumberPicker(requireContext()).apply {
            minValue = 0; maxValue = 23
            // Out-of-range values are clamped; for example, 25 shows as 23 and -1 shows as 0.
            value = current.coerceIn(0, 23)
            wrapSelectorWheel = true
            setFormatter { String.format(Locale.US, "%02d:00", it) }
        }
        val wrap = FrameLayout(requireContext()).apply {
            addView(picker, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            setPadding(0, (16 * resources.displayMetrics.density).toInt(), 0,
                (8 * resources.displayMetrics.density).toInt())
        }
        // clearFocus applies any value being typed into the picker's field before value is read.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("اختر الساعة (نظام ٢٤ ساعة)")
            .setView(wrap)
            .setPositiveButton("تم") { _, _ -> picker.clearFocus(); onPick(picker.value) }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    override fun onDestroyView() {
        // Failures are swallowed so teardown always goes on to release the other player and clear
        // the binding.
        try { clipPreview?.stop() } catch (_: Throwable) {}
        clipPreview = null
        try { player?.stop(); player?.release() } catch (_: Exception) {}
        player = null
        // إغلاق الجلسة عند مغادرة الصفحة.
        OwnerGate.sessionOpen = false
        super.onDestroyView()
        // Cleared after super; later refreshState calls then return early.
        _binding = null
    }

    /** موضع عنصر نسبة إلى الحاوية التمريرية. */
    private fun topOf(v: View?): Int {
        // Adds each ancestor's top offset up to the scroll container; if v is outside it, the loop
        // runs up to the root.
        var y = 0; var cur: View? = v
        while (cur != null && cur != binding_scroll()) { y += cur.top; cur = cur.parent as? View }
        return y
    }

    private fun binding_scroll(): View? = _binding?.settingsScroll

    /** قائمة المعاينة الصوتية — كل التذكيرات المحلية + التذكيرات المنزّلة
     *  (ما لم يصل ملفّه بعد يظهر أمامه أنّه يُنزَّل مع أول فحص). يفرغ المشغّل عند الإغلاق. */
    private fun showVoicePreviews() {
        val ctx = requireContext()
        val dp = resources.displayMetrics.density
        val panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * dp).toInt(), (8 * dp).toInt(), (16 * dp).toInt(), (8 * dp).toInt())
        }
        val rawClips = VoiceClips.all + VoiceClips.special
        val remoteClips = VoiceClips.remoteClips(ctx)
        // Mutable holders let every row callback and stopAll share and replace the current player
        // and the key now playing.
        val mp = Ref.ObjectRef<MediaPlayer?>()
        val playing = Ref.ObjectRef<String?>()
        val rows = HashMap<String, MaterialButton>()

        rawClips.forEach { clip ->
            val resourceId = ctx.resources.getIdentifier(clip.resName, "raw", ctx.packageName)
            // A bundled clip with no raw resource gets no row.
            if (resourceId != 0) {
                addRow(ctx, rows, panel, playing, mp, dp, clip.key, clip.text) {
                    MediaPlayer.create(ctx, resourceId)
                }
            }
        }
        // Remote keys carry a "remote_" prefix, which is stripped to look up the audio record.
        // Only a downloaded file that exists gets a playable row; otherwise a plain text line is
        // shown.
        remoteClips.forEach { clip ->
            val audio = RemoteAudios.byId(ctx, clip.key.removePrefix("remote_"))
            val file = audio?.file
            if (file != null && file.isFile) {
                addRow(ctx, rows, panel, playing, mp, dp, clip.key, clip.text) {
                    // prepare() is synchronous, so the player is ready when the factory returns.
                    MediaPlayer().apply { setDataSource(file.absolutePath); prepare() }
                }
            } else {
                panel.addView(TextView(ctx).apply {
                    text = "• ${clip.text} (هيتنزّل مع أول فحص)"
                    textSize = 13f
                    setPadding(0, (4 * dp).toInt(), 0, (6 * dp).toInt())
                })
            }
        }

        // Both the button and dismissal call stopAll; the second call finds the player already
        // null.
        AlertDialog.Builder(ctx)
            .setTitle("استمع لأصوات التذكير")
            .setView(ScrollView(ctx).apply { addView(panel) })
            .setPositiveButton("تم") { _, _ -> stopAll(mp, playing, rows) }
            .setOnDismissListener { stopAll(mp, playing, rows) }
            .show()
    }

    /** يحرّر مشغّل المعاينة ويعيد نصوص أزرار الاستماع. */
    private fun stopAll(
        mp: Ref.ObjectRef<MediaPlayer?>,
        playing: Ref.ObjectRef<String?>,
        rows: HashMap<String, MaterialButton>
    ) {
        // Release errors are ignored so the state reset below always runs.
        try { mp.element?.release() } catch (_: Throwable) {}
        mp.element = null
        playing.element = null
        for ((_, button) in rows) {
            // Each button gets back the label kept in its tag, or the default listen label when
            // the tag holds no string.
            button.text = (button.tag as? String) ?: "استماع"
        }
    }
}
