/*
 * Builds the remote-content settings screen and the owner's control panel entirely from views
 * created in code, backed by RemotePrefs, RemoteStore and OwnerPublish. bind wires the enable
 * checkbox and status line, then calls fillOwner, which clears and rebuilds the whole panel and
 * appends the publishing section through fillOwnerPublish; most actions refresh by calling
 * fillOwner again. Network work runs on plain background threads and returns to the UI thread
 * through View.post before touching any view. File pickers are started through lambdas registered
 * in bind, and their results land in object fields that outlive panel rebuilds and are read when
 * the panel is next drawn or a publish button is pressed.
 */
package com.elmetia.app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.elmetia.app.R
import com.elmetia.app.announce.AnnounceImages
import com.elmetia.app.announce.Announcement
import com.elmetia.app.announce.AnnouncementWorker
import com.elmetia.app.data.Activation
import com.elmetia.app.data.OwnerGate
import com.elmetia.app.remote.AudioLoudness
import com.elmetia.app.remote.HttpsTransport
import com.elmetia.app.remote.OwnerPublish
import com.elmetia.app.remote.RemoteAdhkar
import com.elmetia.app.remote.RemoteContent
import com.elmetia.app.remote.RemotePrefs
import com.elmetia.app.remote.RemoteStore
import com.elmetia.app.remote.RemoteSync
import com.elmetia.app.remote.RemoteTransport
import com.elmetia.app.remote.RemoteValidators
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.radiobutton.MaterialRadioButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * إعدادات المحتوى البعيد: مفتاح التفعيل ونص الحالة، ولوحة المالك
 * (تظهر فقط مع تفعيل "الكل" وفتح بوابة المالك).
 */
object RemoteSettingsUi {

    /**
     * Maps pack type keys to the Arabic labels used in the installed-pack list; a type missing
     * from the map is shown as its raw key.
     */
    private val TYPE_AR = mapOf(
        "colours" to "ألوان", "ornaments" to "زخارف",
        "backgrounds" to "خلفيات", "notices" to "إشعارات",
        "radio" to "إذاعات", "adhkar" to "أذكار",
        "audio" to "صوتيات",
    )

    /** نص حالة الجلب الظاهر تحت المفتاح: موقوف تلقائيًا > متوقف > آخر فحص. */
    fun statusText(ctx: Context): String {
        val p = RemotePrefs(ctx)
        // The first matching branch wins, so a killed flag is reported even while enabled is still
        // true. A lastFetch of 0 means nothing was fetched yet; any other value is formatted as
        // epoch milliseconds with Locale.US so the digits stay Western.
        return when {
            p.killed -> "أُوقف المحتوى البعيد تلقائيًا بعد تعطّل. يمكنك تفعيله من جديد."
            !p.enabled -> "المحتوى البعيد متوقف."
            p.lastFetch == 0L -> "لم يُجلب شيء بعد."
            else -> "آخر فحص: " + SimpleDateFormat(
                "yyyy/MM/dd HH:mm", Locale.US).format(Date(p.lastFetch))
        }
    }

    /** مشغّلا اختيار الملفات، يسجّلهما الإطار عند الربط. */
    private var pickAudio: (() -> Unit)? = null
    private var pickImage: (() -> Unit)? = null

    /**
     * Compressed bytes of the last accepted image, or null when none is picked or after a
     * successful publish clears it. doPublish sends it as imageBytes, and the attach button reads
     * it to show its size.
     */
    @Volatile private var pickedImage: ByteArray? = null
    /** رسالة خطأ آخر اختيار صورة، تظهر تحت زر الإرفاق. */
    @Volatile var pickedImageError: String = ""

    /**
     * Clears the previous error first so a good pick hides an old message. Every failing path sets
     * pickedImageError and leaves pickedImage null, so a bad pick also discards an earlier good
     * image. Exceptions from opening or reading the stream are caught and become the read error.
     */
    fun onImagePicked(ctx: Context, uri: Uri) {
        pickedImageError = ""
        pickedImage = runCatching {
            val raw = ctx.contentResolver.openInputStream(uri)
                ?.use { it.readBytes() }
            // The limit is 15 × 1024 × 1024 = 15,728,640 bytes of raw input, checked before
            // compression is attempted.
            if (raw == null || raw.size > 15 * 1024 * 1024) {
                pickedImageError = "الصورة كبيرة جدًا."
                null
            } else {
                // The compression result is stored as returned; a null result gives the prepare
                // error and leaves no image selected.
                val comp = AnnounceImages.compress(raw)
                if (comp == null) {
                    pickedImageError = "تعذّر تجهيز الصورة."
                }
                comp
            }
        }.getOrElse {
            pickedImageError = "تعذّر قراءة الصورة."
            null
        }
    }

    /**
     * Display name and raw bytes of the chosen audio file. publishAudio receives both, while
     * replaceAudio uses only the bytes.
     */
    @Volatile private var pickedAudio: Pair<String, ByteArray>? = null

    /** ملاحظة علوّ صوت الملف المختار، تظهر تحت زر الاختيار. */
    @Volatile private var pickedNote: String = ""

    /**
     * The bare returns inside runCatching leave the whole function, so a missing stream or an
     * oversized file skips the assignment and keeps the previous selection and note. An exception
     * instead becomes null through getOrNull and clears the selection.
     */
    fun onAudioPicked(ctx: Context, uri: Uri) {
        pickedAudio = runCatching {
            // Fallback name, kept when the provider has no DISPLAY_NAME column, no row, or a null
            // value.
            var name = "audio.mp3"
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && idx >= 0) name = c.getString(idx) ?: name
            }
            val raw = ctx.contentResolver.openInputStream(uri)
                ?.use { it.readBytes() } ?: return
            // أكبر من الحد: يُتجاهل ويبقى الاختيار السابق
            if (raw.size > 2_560_000) return
            // Loudness is measured on the raw bytes using the cache directory, and the note is
            // shown under the pick button only while a file is selected.
            pickedNote = AudioLoudness.noteFor(
                AudioLoudness.measure(ctx.cacheDir, raw))
            name to raw
        }.getOrNull()
    }

    /**
     * ربط الواجهة بعناصر الإطار. `owner` حاوية لوحة المالك، تُملأ
     * عند فتحها وتُخفى عند غلقها.
     */
    fun bind(
        ctx: Context,
        enabled: CheckBox,
        status: TextView,
        owner: LinearLayout,
        pickAudioLauncher: (() -> Unit)? = null,
        pickImageLauncher: (() -> Unit)? = null,
        showPanel: Boolean = true,
    ) {
        // The launchers are stored on the object so buttons built later in fillOwnerPublish can
        // start the pickers; with null, those buttons do nothing when tapped.
        pickAudio = pickAudioLauncher
        pickImage = pickImageLauncher
        val prefs = RemotePrefs(ctx)
        // The listener is removed before isChecked is set below, so restoring the saved value does
        // not trigger the change handler, a content reload or a panel rebuild.
        enabled.setOnCheckedChangeListener(null)
        // The checkbox is shown only when the "all" activation exists and the owner gate is open,
        // the same test fillOwner uses to unlock the panel.
        val on = Activation.has(ctx, "all") && OwnerGate.isOpen(ctx)
        // المفتاح لا يظهر لغير المالك، فيبقى المحتوى البعيد مفعّلًا له
        if (!on && !prefs.enabled) {
            prefs.enabled = true
        }
        // GONE rather than INVISIBLE, so the hidden checkbox takes no space in the layout.
        enabled.visibility = if (on) View.VISIBLE else View.GONE
        enabled.isChecked = prefs.enabled
        status.text = statusText(ctx)
        // Turning the switch on clears the killed flag so statusText stops reporting the automatic
        // stop; turning it off leaves killed as it is. Content is reloaded immediately and the
        // owner panel rebuilt for the new state.
        enabled.setOnCheckedChangeListener { _, v ->
            prefs.enabled = v
            if (v) {
                prefs.killed = false
            }
            RemoteContent.load(ctx)
            status.text = statusText(ctx)
            fillOwner(ctx, owner, status, showPanel)
        }
        fillOwner(ctx, owner, status, showPanel)
    }

    /**
     * Shared label factory: every label gets the keep_font tag, a default size of 16sp and 6px of
     * vertical padding.
     */
    private fun tv(ctx: Context, t: String, size: Float = 16f) =
        TextView(ctx).apply {
            text = t; textSize = size; setPadding(0, 6, 0, 6)
            tag = "keep_font"
        }

    /**
     * يملأ لوحة المالك. تُخفى إن لم يُطلب عرضها، أو إن لم تُفعَّل "الكل"
     * وتُفتح بوابة المالك.
     */
    fun fillOwner(
        ctx: Context,
        box: LinearLayout,
        status: TextView,
        showPanel: Boolean = true,
    ) {
        // With showPanel false the box is hidden without being cleared, so views from an earlier
        // fill stay attached but invisible.
        if (!showPanel) {
            box.visibility = View.GONE
            return
        }
        // The panel is always rebuilt from scratch, dropping old views and their listeners;
        // callers rely on this to refresh after pairing, unpairing, a sync or a publish failure.
        box.removeAllViews()
        val unlocked = Activation.has(ctx, "all") && OwnerGate.isOpen(ctx)
        if (!unlocked) {
            box.visibility = View.GONE
            return
        }
        box.visibility = View.VISIBLE
        val prefs = RemotePrefs(ctx)
        val store = RemoteStore(ctx)
        box.addView(tv(ctx, "لوحة المالك", 19f))

        // زر يفتح إحدى شاشات الإدارة
        fun adminBtn(label: String, iconRes: Int, cls: Class<*>) {
            val b = btn(ctx, label)
            // Icon setup sits in runCatching so a failure there still leaves a working text
            // button; a failed activity start is swallowed the same way.
            runCatching {
                b.setIconResource(iconRes)
                b.iconPadding = (8 * ctx.resources.displayMetrics.density).toInt()
            }
            b.setOnClickListener {
                runCatching { ctx.startActivity(Intent(ctx, cls)) }
            }
            box.addView(b)
        }
        adminBtn("إدارة الخلفيات", R.drawable.ic_wall_apply,
            WallpaperAdminActivity::class.java)
        adminBtn("الرسائل والجدولة", R.drawable.ic_mode_sound,
            MessagesAdminActivity::class.java)
        adminBtn("إعدادات التطبيق عن بُعد", R.drawable.ic_owner_panel,
            ConfigAdminActivity::class.java)
        adminBtn("رسائل «راسلنا»", R.drawable.ic_owner_panel,
            ContactInboxActivity::class.java)

        // Shows the current sequence number and last error from prefs; an empty error string is
        // shown as "none".
        box.addView(tv(
            ctx, "رقم التسلسل: ${prefs.seq}   ·   " +
                "آخر خطأ: ${prefs.lastError.ifEmpty { "لا يوجد" }}",
        ))

        val installed = store.installed()
        if (installed.isEmpty()) {
            box.addView(tv(ctx, "لا توجد حزم مثبّتة."))
        }
        // Packs are listed in name order through toSortedMap. Each checkbox adds the pack name to
        // disabledPacks when unchecked and removes it when checked, so a pack is disabled without
        // being deleted.
        installed.toSortedMap().forEach { (name, meta) ->
            val cb = MaterialCheckBox(ctx).apply {
                // غير المؤشَّرة = حزمة معطّلة دون حذفها
                text = "${TYPE_AR[meta.type] ?: meta.type}: $name " +
                    "(الإصدار ${meta.version})"
                textSize = 16f
                minHeight = 120
                isChecked = name !in prefs.disabledPacks
                setOnCheckedChangeListener { _, on ->
                    prefs.disabledPacks = if (on) {
                        prefs.disabledPacks - name
                    } else {
                        prefs.disabledPacks + name
                    }
                    // يُطبَّق فورًا لا بعد الفحص التالي
                    RemoteContent.load(ctx)
                }
            }
            box.addView(cb)
        }

        // Both labels start from lastDl and lastA7, so values fetched earlier survive panel
        // rebuilds; null means nothing has been fetched yet in this process.
        val dl = tv(
            ctx,
            lastDl?.let { "تنزيلات GitHub: $it" }
                ?: "تنزيلات GitHub: اضغط للتحديث",
        )
        box.addView(dl)

        val act = tv(
            ctx,
            lastA7?.let { "نشطون آخر ٧ أيام: $it (النسخ الجديدة فقط)" }
                ?: "نشطون آخر ٧ أيام: اضغط للتحديث " +
                "(يحسب النسخ الجديدة فقط)",
        )
        box.addView(act)

        // مزامنة فورية، ثم عدد التنزيلات والنشطين
        val refresh = btn(ctx, "جلب المحتوى الآن وعدد التنزيلات")
        // The button stays disabled for the whole round trip so taps cannot start overlapping
        // syncs. A forced sync runs first, then the download total and, only on a paired device,
        // the seven-day active count, all on the same background thread.
        refresh.setOnClickListener {
            refresh.isEnabled = false
            Thread {
                val r = RemoteSync.sync(
                    ctx.applicationContext,
                    AnnouncementWorker.versionCodeOf(ctx),
                    force = true)
                val c = downloads()
                // غير المربوط لا يُسأل الخادم عن النشاط
                val a7 = if (OwnerPublish.isPaired(ctx)) {
                    OwnerPublish.activeLast7()
                } else -1
                // Results are applied on the UI thread, and the sync result r is appended in
                // parentheses to the status line. lastDl and lastA7 are set before the final
                // fillOwner because the rebuilt labels read them; writing only the old labels
                // would be lost in the rebuild.
                refresh.post {
                    act.text = "نشطون آخر ٧ أيام: " +
                        (if (a7 >= 0) a7.toString() else "تعذّر الجلب") +
                        " (النسخ الجديدة فقط)"
                    refresh.isEnabled = true
                    RemoteContent.load(ctx)
                    dl.text = "تنزيلات GitHub: " +
                        (c?.toString() ?: "تعذّر الجلب")
                    status.text = statusText(ctx) + " ($r)"
                    lastDl = c?.toString() ?: "تعذّر الجلب"
                    lastA7 = if (a7 >= 0) a7.toString() else "تعذّر الجلب"
                    fillOwner(ctx, box, status)   // إعادة بناء اللوحة بالقيم الجديدة
                }
            }.start()
        }
        box.addView(refresh)

        fillOwnerPublish(ctx, box)
    }

    // آخر قيم جُلبت، تبقى طوال عمر العملية
    private var lastDl: String? = null
    private var lastA7: String? = null

    /** إجمالي تنزيلات الإصدارات، أو null عند تعذّر الجلب. */
    fun downloads(
        transport: RemoteTransport = HttpsTransport(),
    ): Int? {
        return runCatching {
            val resp = transport.get(
                "https://api.github.com/repos/example-dev/example-dev.github.io/releases",
                200_000)
            val body = resp?.body ?: return null
            val releases = JSONArray(String(body, Charsets.UTF_8))
            var sum = 0
            for (i in 0 until releases.length()) {
                val assets = releases.getJSONObject(i).optJSONArray("assets")
                    ?: continue
                for (j in 0 until assets.length()) {
                    sum += assets.getJSONObject(j).optInt("download_count", 0)
                }
            }
            sum
        }.getOrNull()
    }

    /**
     * numeric switches the keyboard to digits; the day and repeat-count fields use it, and their
     * text is still parsed leniently with toLongOrNull or toIntOrNull.
     */
    private fun field(ctx: Context, hint: String, numeric: Boolean = false) =
        EditText(ctx).apply {
            this.hint = hint
            textSize = 16f
            minHeight = 120
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER
        }

    /**
     * Every panel button is a GlassButton built with the outlined Material button style inside the
     * ActionButton theme overlay.
     */
    private fun btn(ctx: Context, label: String) = GlassButton(
        ContextThemeWrapper(ctx, R.style.ThemeOverlay_ActionButton), null,
        com.google.android.material.R.attr.materialButtonOutlinedStyle,
    ).apply { text = label }

    /** مزامنة خلفية فورية بعد نجاح الكتابة، ثم تحميل المحتوى. */
    private fun syncNow(ctx: Context) {
        // Each step has its own runCatching so a failed sync still lets the load run; neither
        // failure reaches the caller and no result is shown in the UI.
        Thread {
            runCatching {
                RemoteSync.sync(
                    ctx.applicationContext,
                    AnnouncementWorker.versionCodeOf(ctx), force = true)
            }
            runCatching {
                RemoteContent.load(ctx.applicationContext)
            }
        }.start()
    }

    /**
     * لوحة النشر: ربط الجهاز، ثم الرسائل والأدعية والألوان والأقسام
     * والمقاطع الصوتية.
     */
    private fun fillOwnerPublish(ctx: Context, box: LinearLayout) {
        box.addView(tv(ctx, "لوحة النشر", 19f))

        // Pairing state controls the whole section: an unpaired device gets only the code field
        // and pair button, and the method returns before any publishing tools are built.
        val paired = OwnerPublish.isPaired(ctx)
        val pairStatus = tv(
            ctx,
            if (paired) "هذا الجهاز مربوط للنشر ✓"
            else "هذا الجهاز غير مربوط بعد. أدخل كود الربط الذي وصلك.",
        )
        box.addView(pairStatus)

        // قبل الربط لا تظهر أدوات النشر
        if (!paired) {
            val codeField = field(ctx, "كود الربط")
            box.addView(codeField)
            val pairBtn = btn(ctx, "ربط هذا الجهاز")
            pairBtn.setOnClickListener {
                val code = codeField.text.toString().trim()
                // A blank code is ignored without any message.
                if (code.isEmpty()) return@setOnClickListener
                pairBtn.isEnabled = false
                Thread {
                    val r = OwnerPublish.pair(ctx.applicationContext, code)
                    pairBtn.post {
                        pairBtn.isEnabled = true
                        // On success the whole panel is rebuilt to show the publishing tools, with
                        // a throwaway TextView passed as status because no status line needs
                        // updating. key_mismatch gets its own message; any other failure shows the
                        // raw detail.
                        if (r.ok) {
                            fillOwner(ctx, box, tv(ctx, ""))
                        } else {
                            pairStatus.text = when (r.detail) {
                                "key_mismatch" -> "الناشر مربوط بمفتاح جهاز آخر. يلزم إعادة ضبط الربط من جهتنا."
                                else -> "تعذّر الربط: ${r.detail}"
                            }
                        }
                    }
                }.start()
            }
            box.addView(pairBtn)
            return
        }

        val unpair = btn(ctx, "إعادة ربط هذا الجهاز")
        unpair.setOnClickListener {
            // Unpairing is local and immediate, followed by a rebuild that shows the pairing form
            // again.
            OwnerPublish.unpairLocal(ctx.applicationContext)
            fillOwner(ctx, box, tv(ctx, ""))
        }
        box.addView(unpair)

        // ---------- رسالة ----------
        box.addView(tv(ctx, "رسالة", 17f))
        val titleF = field(ctx, "العنوان")
        val bodyF = field(ctx, "نص الرسالة")
        val linkF = field(ctx, "رابط (اختياري)")
        val daysF = field(ctx, "تنتهي بعد (أيام — اختياري)", true)
        // The order must match the spinner entries, because the selected position indexes back
        // into this list to get the kind key sent to the server.
        val kinds = listOf(
            "notice" to "إشعار عادي",
            "pinned" to "رسالة مثبتة في الرئيسية (تحتاج مدة)",
            "banner" to "شريط صيانة في الرئيسية (يحتاج مدة)",
            "update" to "إشعار تحديث مع زر تحميل (يحتاج رابط)",
        )
        val kindSp = Spinner(ctx)
        kindSp.adapter = ArrayAdapter(
            ctx, android.R.layout.simple_spinner_dropdown_item, kinds.map { it.second })
        val btnTextF = field(ctx, "كتابة الزر (اختياري)")
        // Snapshot taken at build time: the button text reflects it, e.g. 307,200 bytes is shown
        // as 300 KB, and it does not change until the panel is rebuilt.
        val img = pickedImage
        val imgBtn = btn(
            ctx,
            if (img == null) "إرفاق صورة (اختياري)"
            else "الصورة جاهزة (${img.size / 1024} ك.ب) - اضغط لتغييرها",
        )
        imgBtn.setOnClickListener { pickImage?.invoke() }
        val imgErr = tv(ctx, pickedImageError, 14f)
        // The error label takes no space when there is no error from the last pick.
        if (pickedImageError.isEmpty()) imgErr.visibility = View.GONE
        // Off by default, so a message goes out as a test unless the owner deliberately switches
        // it on.
        val publicSw = MaterialSwitch(ctx)
            .apply { text = "للجميع (مغلق = تجربة لا يراها المستخدمون الحاليون)"; textSize = 16f; isChecked = false }
        val testBtn = btn(ctx, "تجربة على هاتفي فقط")
        val msgBtn = btn(ctx, "نشر الرسالة")
        val msgResult = tv(ctx, "")
        val logBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        // معاينة محلية كإشعار على هذا الهاتف فقط
        testBtn.setOnClickListener {
            val t = titleF.text.toString().trim(); val b = bodyF.text.toString().trim()
            if (t.isEmpty() || b.isEmpty()) { msgResult.text = "العنوان والنص مطلوبان."; return@setOnClickListener }
            val l = linkF.text.toString().trim().takeIf { it.startsWith("https://") && !it.contains(" ") }
            val ok = AnnouncementWorker.post(
                ctx.applicationContext,
                Announcement("preview-" + System.currentTimeMillis(), t, b, l, 0L))
            msgResult.text = if (ok) "ظهرت التجربة على هاتفك فقط، لم يُرسل شيء لأحد."
                else "تعذّر عرض التجربة (تحقق من إذن الإشعارات)."
        }

        // Reads the kind and button text when it runs, not when the dialog opened, and sends
        // pickedImage as it stands at that moment. The reply's detail is parsed as JSON for an id;
        // a detail that is not JSON gives an empty id.
        fun doPublish(t: String, btxt: String, link: String, until: Long, everyone: Boolean) {
            val kind = kinds[kindSp.selectedItemPosition].first
            val bt = btnTextF.text.toString().trim()
            msgBtn.isEnabled = false
            Thread {
                val r = OwnerPublish.publishMessage(
                    t, btxt, link, until, everyone,
                    kind = kind, buttonText = bt, imageJpeg = pickedImage)
                val mid = runCatching { JSONObject(r.detail).optString("id", "") }
                    .getOrDefault("")
                msgBtn.post {
                    msgBtn.isEnabled = true
                    if (r.ok && mid.isNotEmpty()) {  // بلا معرف لا سجل ولا حذف لاحق
                        OwnerPublish.logSent(
                            ctx.applicationContext, mid, t, "message",
                            if (everyone) "public" else "test")
                    }
                    // Success clears the form and the picked image, then starts a background sync
                    // so the new item reaches this phone. An http_428 detail drops local pairing
                    // and rebuilds to the pairing form. The sent log is redrawn in every case.
                    if (r.ok) {
                        pickedImage = null; titleF.setText(""); bodyF.setText("")
                        linkF.setText(""); daysF.setText(""); publicSw.isChecked = false
                        imgBtn.text = "إرفاق صورة (اختياري)"
                        msgResult.text = if (everyone) "نُشرت للجميع ✓"
                            else "نُشرت كتجربة ✓ (لا يراها إلا من يملك نسخة التجربة)"
                        syncNow(ctx)
                    } else if (r.detail.startsWith("http_428")) {
                        // الخادم لم يعد يعترف بالربط: يُفك محليًا ويُعاد عرض شاشة الربط
                        OwnerPublish.unpairLocal(ctx.applicationContext)
                        msgResult.text = "انقطع ربط النشر. أدخل كود الربط من جديد بالأسفل."
                        fillOwner(ctx, box, tv(ctx, ""))
                    } else {
                        msgResult.text = "تعذّر النشر: ${r.detail}"
                    }
                    fillSentLog(ctx, logBox, msgResult)
                }
            }.start()
        }

        // Validation runs in order: title and body are required, pinned and banner need a positive
        // day count, and update needs an https link. Test publishes go straight through; public
        // ones must be confirmed in a dialog that repeats the title and body.
        msgBtn.setOnClickListener {
            val t = titleF.text.toString().trim(); val b = bodyF.text.toString().trim()
            if (t.isEmpty() || b.isEmpty()) { msgResult.text = "العنوان والنص مطلوبان."; return@setOnClickListener }
            val link = linkF.text.toString().trim()
            val days = daysF.text.toString().toLongOrNull() ?: 0L
            // until is in epoch seconds: 3 days gives now/1000 + 259,200. Zero, negative or
            // unparsable days give 0, which pinned and banner reject below.
            val until = if (days > 0L) System.currentTimeMillis() / 1000 + days * 86400 else 0L
            val everyone = publicSw.isChecked
            val kind = kinds[kindSp.selectedItemPosition].first
            if ((kind == "pinned" || kind == "banner") && until == 0L) {
                msgResult.text = "هذا النوع يحتاج مدة (عدد أيام)."
                return@setOnClickListener
            }
            if (kind == "update" && !link.startsWith("https://")) {
                msgResult.text = "التحديث يحتاج رابط تحميل يبدأ بـ https."
                return@setOnClickListener
            }
            if (!everyone) {
                doPublish(t, b, link, until, false)
                return@setOnClickListener
            }
            AlertDialog.Builder(ctx)
                .setTitle("نشر للجميع؟")
                .setMessage("ستصل هذه الرسالة لكل مستخدمي التطبيق:\n\n$t\n$b")
                .setPositiveButton("انشر للجميع") { _, _ -> doPublish(t, b, link, until, true) }
                .setNegativeButton("إلغاء", null).show()
        }

        // The views are added in this order, so the kind spinner appears above the text fields and
        // the day field comes last.
        for (v in listOf<View>(kindSp, titleF, bodyF, linkF, btnTextF, imgBtn, imgErr, daysF)) {
            box.addView(v)
        }
        box.addView(publicSw); box.addView(testBtn); box.addView(msgBtn); box.addView(msgResult)
        box.addView(tv(ctx, "ما نشرته من هذا الهاتف", 17f))
        box.addView(logBox)
        // First draw of the sent log; later redraws happen after each publish or delete.
        fillSentLog(ctx, logBox, msgResult)

        // ---------- الأدعية ----------
        box.addView(tv(ctx, "أدعية جديدة (لكل المستخدمين)", 17f))
        box.addView(tv(
            ctx, "تظهر تحت «أدعية عامة» مع مصدرها، ولا تظهر داخل أقسام الأحاديث. المصدر مطلوب.", 14f))
        val dList = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val dResult = tv(ctx, "")
        val dText = field(ctx, "نص الدعاء")
        val dRef = field(ctx, "المصدر (مثل: سورة البقرة ٢٠١ أو اسم الكتاب والباب)")
        val dCount = field(ctx, "عدد التكرار (اختياري، الافتراضي ١)", true)
        val dAdd = btn(ctx, "إضافة الدعاء")
        // القائمة الحالية على الخادم، null حتى تُقرأ
        val dCur = AtomicReference<JSONArray?>(null)
        box.addView(dList)
        box.addView(dText); box.addView(dRef); box.addView(dCount)
        box.addView(dAdd); box.addView(dResult)

        // Redraws from dCur and draws nothing while it is still null. Each delete builds a new
        // array without its own index from the array captured at draw time and sends the whole
        // list through setDuas; only on server success does dCur take the new array and the list
        // redraw.
        fun drawDuas() {
            dList.removeAllViews()
            val a = dCur.get() ?: return
            if (a.length() == 0) dList.addView(tv(ctx, "لا أدعية مضافة.", 14f))
            for (i in 0 until a.length()) {
                // Delete labels show at most the first 40 characters of the text.
                val label = a.getJSONObject(i).optString("text").take(40)
                val del = btn(ctx, "حذف: $label")
                // Copies i so each click handler keeps its own index.
                val idx = i
                del.setOnClickListener {
                    val n = JSONArray()
                    for (j in 0 until a.length()) if (j != idx) n.put(a.getJSONObject(j))
                    dResult.text = "جارٍ الحفظ..."
                    Thread {
                        val r = OwnerPublish.setDuas(n)
                        dList.post {
                            if (r.ok) {
                                dCur.set(n); dResult.text = "تم الحذف."
                                drawDuas(); syncNow(ctx)
                            } else dResult.text = "تعذّر: ${r.detail}"
                        }
                    }.start()
                }
                dList.addView(del)
            }
        }

        // Initial read. A null result leaves dCur null, which makes both drawing and adding do
        // nothing.
        Thread {
            val a = OwnerPublish.getDuas()
            dList.post {
                if (a == null) dResult.text = "تعذّرت قراءة الأدعية الآن."
                else { dCur.set(a); drawDuas() }
            }
        }.start()

        dAdd.setOnClickListener {
            // Adding is ignored until the current list has loaded, because the new list is the
            // loaded items plus one and is sent as a full replacement.
            val a = dCur.get() ?: return@setOnClickListener
            val t = dText.text.toString().trim()
            val r = dRef.text.toString().trim()
            // An empty or non-numeric count becomes 1.
            val c = dCount.text.toString().toIntOrNull() ?: 1
            // The id is "r_" plus the current seconds in base 36: 100 seconds gives r_2s. Two adds
            // within the same second produce the same id.
            val item = JSONObject().put("id", "r_" + (System.currentTimeMillis() / 1000).toString(36))
                .put("cat", "general").put("text", t).put("ref", r).put("count", c)
            val n = JSONArray()
            for (i in 0 until a.length()) n.put(a.getJSONObject(i))
            n.put(item)
            val newDoc = JSONObject().put("items", n).toString()
            // The candidate document {"items": [...]} is checked locally by RemoteAdhkar.validate
            // before anything is sent; a null result is treated as rejection and nothing leaves
            // the phone.
            if (RemoteAdhkar.validate(newDoc) == null) {
                dResult.text = "مرفوض: النص عربي (٥ أحرف على الأقل) والمصدر مطلوب، والحد ٣٠ دعاءً."
                return@setOnClickListener
            }
            AlertDialog.Builder(ctx)
                .setTitle("إضافة الدعاء لكل المستخدمين؟")
                .setMessage("${item.optString("text")}\n\n${item.optString("ref")}")
                .setPositiveButton("نعم") { _, _ ->
                    dResult.text = "جارٍ الحفظ..."
                    Thread {
                        // Only after the server accepts does dCur move to the new list, the fields
                        // clear and a sync run so the entry shows on this phone.
                        val r2 = OwnerPublish.setDuas(n)
                        dList.post {
                            if (r2.ok) {
                                dCur.set(n); dResult.text = "تمت الإضافة وتظهر على هاتفك الآن."
                                dText.setText(""); dRef.setText(""); dCount.setText("")
                                drawDuas(); syncNow(ctx)
                            } else dResult.text = "تعذّر: ${r2.detail}"
                        }
                    }.start()
                }
                .setNegativeButton("إلغاء", null).show()
        }

        // ---------- ألوان البطاقات ----------
        box.addView(tv(ctx, "ألوان البطاقات (لكل المستخدمين)", 17f))
        val colList = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val colResult = tv(ctx, "")
        val cLabel = field(ctx, "اسم اللون")
        val cBg1 = field(ctx, "الخلفية ١ مثل #0E3B2E")
        val cBg2 = field(ctx, "الخلفية ٢ مثل #14573F")
        val cText = field(ctx, "لون الكتابة مثل #F3EFD8")
        val cAcc = field(ctx, "لون التزيين مثل #E2BE4A")
        val cFrom = field(ctx, "يظهر من (شهر-يوم مثل 03-01، اختياري)")
        val cTo = field(ctx, "إلى (شهر-يوم مثل 04-15)")
        val cAdd = btn(ctx, "إضافة اللون")
        // Current colour list from the server; null until the first read succeeds, and adding is
        // blocked while it is null.
        val cur = AtomicReference<JSONArray?>(null)
        box.addView(colList)
        for (f in listOf(cLabel, cBg1, cBg2, cText, cAcc, cFrom, cTo)) box.addView(f)
        box.addView(cAdd); box.addView(colResult)

        // Unlike drawDuas, a still-null list shows a loading message instead of staying silent.
        fun drawCols() {
            colList.removeAllViews()
            val a = cur.get() ?: run {
                colResult.text = "جارٍ القراءة..."
                return
            }
            if (a.length() == 0) colList.addView(tv(ctx, "لا ألوان مضافة.", 14f))
            for (i in 0 until a.length()) {
                val obj = a.getJSONObject(i)
                // The date window is shown only when a from value exists.
                val win = if (obj.optString("from").isNotEmpty())
                    "  (${obj.optString("from")} إلى ${obj.optString("to")})" else ""
                val del = btn(ctx, "حذف: ${obj.optString("label")}$win")
                val idx = i
                del.setOnClickListener {
                    val n = JSONArray()
                    for (j in 0 until a.length()) if (j != idx) n.put(a.getJSONObject(j))
                    colResult.text = "جارٍ الحفظ..."
                    Thread {
                        val r2 = OwnerPublish.setColours(n)
                        colList.post {
                            if (r2.ok) {
                                // Colour deletes and adds do not call syncNow, so this phone also
                                // sees them only at the next regular check, as the success text
                                // says.
                                cur.set(n); colResult.text = "تم الحذف."; drawCols()
                            } else colResult.text = "تعذّر: ${r2.detail}"
                        }
                    }.start()
                }
                colList.addView(del)
            }
        }

        Thread {
            val a = OwnerPublish.getColours()
            colList.post {
                if (a == null) colResult.text = "تعذّرت قراءة الألوان الآن."
                else { cur.set(a); drawCols() }
            }
        }.start()

        cAdd.setOnClickListener {
            val a = cur.get() ?: return@setOnClickListener
            // The key is "rc_" plus the current seconds in base 36, built the same way as dua ids.
            val item = JSONObject().put("key", "rc_" + (System.currentTimeMillis() / 1000).toString(36))
                .put("label", cLabel.text.toString().trim())
                .put("bg1", cBg1.text.toString().trim()).put("bg2", cBg2.text.toString().trim())
                .put("text", cText.text.toString().trim()).put("accent", cAcc.text.toString().trim())
            val from = cFrom.text.toString().trim(); val to = cTo.text.toString().trim()
            // from and to are written together when either is filled, so an entry may carry one
            // empty side; RemoteValidators.colours decides whether that passes.
            if (from.isNotEmpty() || to.isNotEmpty()) item.put("from", from).put("to", to)
            val n = JSONArray()
            for (i in 0 until a.length()) n.put(a.getJSONObject(i))
            n.put(item)
            val newDoc = JSONObject().put("colours", n).toString()
            // The whole candidate {"colours": [...]} is validated locally before the confirmation
            // dialog; a null result rejects it.
            if (RemoteValidators.colours(newDoc) == null) {
                colResult.text = "اللون مرفوض: تأكد من الأكواد، وأن الكتابة واضحة على الخلفيتين (تباين كافٍ)، وأن التواريخ صحيحة."
                return@setOnClickListener
            }
            AlertDialog.Builder(ctx)
                .setTitle("إضافة لون لكل المستخدمين؟")
                .setMessage(item.optString("label"))
                .setPositiveButton("نعم") { _, _ ->
                    colResult.text = "جارٍ الحفظ..."
                    Thread {
                        val r2 = OwnerPublish.setColours(n)
                        colList.post {
                            if (r2.ok) {
                                cur.set(n); colResult.text = "تمت الإضافة. تصل الهواتف عند الفحص القادم."
                                listOf(cLabel, cBg1, cBg2, cText, cAcc, cFrom, cTo).forEach { it.setText("") }
                                drawCols()
                            } else colResult.text = "تعذّر: ${r2.detail}"
                        }
                    }.start()
                }
                .setNegativeButton("إلغاء", null).show()
        }

        // ---------- إظهار وإخفاء الأقسام ----------
        box.addView(tv(ctx, "إظهار وإخفاء الأقسام (لكل المستخدمين)", 17f))
        // The keys are sent to the server; the list's indexes line up with cbs, which is how a
        // checked box maps back to its key.
        val secs = listOf(
            "radio" to "الراديو",
            "tasbih" to "عداد التسبيح",
            "studio" to "شارك",
            "follow" to "شريط تابعنا",
        )
        // معطّلة حتى تُقرأ الحالة الحالية من الخادم
        val cbs = secs.map { (_, label) ->
            CheckBox(ctx).apply {
                text = "إخفاء: $label"
                textSize = 16f
                isEnabled = false
            }
        }
        val secResult = tv(ctx, "جارٍ قراءة الحالة...")
        val secSave = btn(ctx, "حفظ")
        secSave.isEnabled = false
        for (x in cbs) box.addView(x)
        box.addView(secSave)
        box.addView(secResult)

        Thread {
            // A null result leaves every checkbox and the save button disabled. On success each
            // box is checked when its key is hidden and then enabled; hidden keys not listed in
            // secs are not shown.
            val hidden = OwnerPublish.getHidden()
            secSave.post {
                if (hidden == null) {
                    secResult.text = "تعذّرت قراءة الحالة الآن."
                } else {
                    secs.forEachIndexed { i, (key, _) ->
                        cbs[i].isChecked = key in hidden
                        cbs[i].isEnabled = true
                    }
                    secSave.isEnabled = true
                    secResult.text = if (hidden.isEmpty()) "كل الأقسام ظاهرة."
                        else "أقسام مخفية الآن: " +
                            secs.filter { it.first in hidden }.joinToString("، ") { it.second }
                }
            }
        }.start()

        secSave.setOnClickListener {
            // Builds the full list of keys to hide from the checked boxes, so saving replaces the
            // server's whole state rather than toggling single sections.
            val hide = secs
                .filterIndexed { i, _ -> cbs[i].isChecked }
                .map { it.first }
            AlertDialog.Builder(ctx)
                .setTitle("تغيير الأقسام لكل المستخدمين؟")
                .setMessage(if (hide.isEmpty()) "ستظهر كل الأقسام."
                    else "ستختفي: " + secs
                        .filter { it.first in hide }.joinToString("، ") { it.second })
                .setPositiveButton("نعم") { _, _ ->
                    secSave.isEnabled = false
                    Thread {
                        val r = OwnerPublish.setHidden(hide)
                        secSave.post {
                            secSave.isEnabled = true
                            secResult.text = if (r.ok)
                                "تم الحفظ. تصل التغييرات للهواتف عند الفحص القادم."
                            else "تعذّر الحفظ: ${r.detail}"
                        }
                    }.start()
                }
                .setNegativeButton("إلغاء", null)
                .show()
        }

        // ---------- نشر مقطع صوتي ----------
        box.addView(tv(ctx, "نشر مقطع صوتي", 17f))
        // Snapshot of the selection when the panel is built; the pick button shows its name and
        // size in KB, e.g. 2,048,000 bytes as 2000 KB.
        val picked = pickedAudio
        val pickBtn = btn(ctx, picked
            ?.let { "المختار: ${it.first} (${it.second.size / 1024} ك.ب)" }
            ?: "اختيار ملف صوتي (mp3)")
        pickBtn.setOnClickListener { pickAudio?.invoke() }
        box.addView(pickBtn)
        // The loudness note is shown only while a file is selected and the note is non-empty.
        if (picked != null && pickedNote.isNotEmpty()) {
            box.addView(tv(ctx, pickedNote, 14f))
        }
        val labelF = field(ctx, "اسم المقطع كما يظهر للمستخدمين")
        box.addView(labelF)
        val useNotify = MaterialRadioButton(ctx)
            .apply { text = "تذكير صوتي"; textSize = 16f }
        val useAdhan = MaterialRadioButton(ctx)
            .apply { text = "أذان"; textSize = 16f }
        val useGroup = RadioGroup(ctx).apply {
            addView(useNotify); addView(useAdhan)
        }
        // Reminder is the default use, and a successful publish resets to it.
        useNotify.isChecked = true
        box.addView(useGroup)
        val fajrCb = MaterialCheckBox(ctx)
            .apply { text = "للفجر فقط"; textSize = 16f; minHeight = 120 }
        box.addView(fajrCb)
        val audioBtn = btn(ctx, "نشر المقطع")
        val audioResult = tv(ctx, "")
        audioBtn.setOnClickListener {
            val sel = pickedAudio
            val label = labelF.text.toString().trim()
            if (sel == null) { audioResult.text = "اختر ملفًا صوتيًا أولًا."; return@setOnClickListener }
            if (label.isEmpty()) { audioResult.text = "اكتب اسم المقطع."; return@setOnClickListener }
            // Only "adhan" or "notify" is sent from here; the published list can also report
            // "night", which fillAudioList labels separately.
            val use = if (useAdhan.isChecked) "adhan" else "notify"
            audioBtn.isEnabled = false
            Thread {
                // The version code is computed on the background thread and sent along with the
                // upload.
                val vc = AnnouncementWorker.versionCodeOf(ctx)
                val r = OwnerPublish.publishAudio(
                    sel.first, sel.second, label, use, fajrCb.isChecked, vc)
                val mid = runCatching { JSONObject(r.detail).optString("id", "") }
                    .getOrDefault("")
                audioBtn.post {
                    audioBtn.isEnabled = true
                    if (r.ok && mid.isNotEmpty()) {  // بلا معرف لا سجل ولا حذف لاحق
                        OwnerPublish.logSent(
                            ctx.applicationContext, mid, label, "audio", "pack")
                        fillSentLog(ctx, logBox, audioResult)
                    }
                    // After success the selection, label, fajr box and use are reset, and the pick
                    // button text returns to its empty prompt.
                    if (r.ok) {
                        pickedAudio = null; labelF.setText("")
                        fajrCb.isChecked = false; useNotify.isChecked = true
                    }
                    audioResult.text = if (r.ok) "نُشر المقطع ✓"
                    else "تعذّر النشر: ${r.detail}"
                    if (r.ok) pickBtn.text = "اختيار ملف صوتي (mp3)"
                }
            }.start()
        }
        box.addView(audioBtn)
        box.addView(audioResult)

        // ---------- المقاطع المنشورة: استبدال أو حذف ----------
        box.addView(tv(ctx, "المقاطع المنشورة", 17f))
        val listBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val listResult = tv(ctx, "")

        // Rebuilds the list from the given items. Any use other than adhan or night is labelled as
        // a reminder, and fajr items get an extra marker.
        fun fillAudioList(items: List<OwnerPublish.AudioItem>) {
            listBox.removeAllViews()
            if (items.isEmpty()) { listBox.addView(tv(ctx, "لا مقاطع منشورة.")); return }
            for (a in items) {
                val useLabel = when {
                    a.use == "adhan" -> "أذان"
                    a.use == "night" -> "ليل"
                    else -> "تذكير"
                }
                listBox.addView(tv(ctx,
                    "${a.label}  ($useLabel${if (a.fajr) "، فجر" else ""}، نسخة ${a.version})"))

                // Replacing sends only the bytes of the currently picked file under the item's id.
                // The selection is not cleared afterwards, so the same file can be used again.
                val rep = btn(ctx, "استبدال الصوت بالملف المختار")
                rep.setOnClickListener {
                    val sel = pickedAudio
                    if (sel == null) {
                        listResult.text = "اختر الملف الجديد أولًا من الأعلى."
                        return@setOnClickListener
                    }
                    rep.isEnabled = false
                    Thread {
                        val r = OwnerPublish.replaceAudio(a.id, sel.second)
                        rep.post {
                            rep.isEnabled = true
                            listResult.text = if (r.ok)
                                "تم الاستبدال ✓ (يصل للهواتف عند المزامنة القادمة)"
                            else "تعذّر الاستبدال: ${r.detail}"
                        }
                    }.start()
                }

                val del = btn(ctx, "حذف المقطع")
                // A successful delete also drops the id from the local sent log, where audio
                // publishes are logged under the same id. The button stays disabled after success,
                // and the list is not redrawn until refresh is pressed.
                del.setOnClickListener {
                    del.isEnabled = false
                    Thread {
                        val r = OwnerPublish.deleteAudio(a.id)
                        del.post {
                            listResult.text = if (r.ok) {
                                OwnerPublish.logRemove(ctx.applicationContext, a.id)
                                "تم الحذف ✓"
                            } else {
                                del.isEnabled = true; "تعذّر الحذف: ${r.detail}"
                            }
                        }
                    }.start()
                }
                listBox.addView(rep)
                listBox.addView(del)
            }
        }

        // The audio list is not loaded automatically; it is fetched only when this button is
        // pressed.
        val refresh = btn(ctx, "تحديث قائمة المقاطع")
        refresh.setOnClickListener {
            refresh.isEnabled = false
            Thread {
                val items = OwnerPublish.listAudio()
                refresh.post {
                    refresh.isEnabled = true
                    if (items == null) listResult.text = "تعذّر جلب القائمة."
                    else { listResult.text = ""; fillAudioList(items) }
                }
            }.start()
        }
        box.addView(refresh)
        box.addView(listBox)
        box.addView(listResult)
    }

    /**
     * A publish form's button (see PublishClickListener): the name and host are required and the
     * port, when given, must be 1..65535. A valid form disables the button while it is sent.
     */
    fun onPublishClick(
        nameField: EditText, hostField: EditText, statusView: TextView, portField: EditText,
        ctx: Context, view: View,
    ) {
        val name = nameField.text.toString().trim()
        val host = hostField.text.toString().trim()
        val port = portField.text.toString().trim()
        statusView.text = when {
            name.isEmpty() || host.isEmpty() -> "الاسم والعنوان مطلوبان."
            host.contains(' ') -> "العنوان لا يحتوي مسافات."
            port.isNotEmpty() && port.toIntOrNull() !in 1..65535 -> "رقم المنفذ غير صحيح."
            else -> { view.isEnabled = false; "جارٍ النشر..." }
        }
    }

    /**
     * Applies a publish outcome (see PublishResultRunnable): the button gets its label back; a
     * success shows [value], sets the switch to [enabled], clears the form and swaps it for the
     * actions; http_428 drops the pairing as the message publish does.
     */
    fun runPublishResult(
        button: GlassButton, result: OwnerPublish.Result, label: String, ctx: Context,
        value: String, enabled: Boolean, nameField: EditText, hostField: EditText,
        portField: EditText, keyField: EditText, toggle: MaterialSwitch, statusView: TextView,
        fieldsLayout: LinearLayout, actionsLayout: LinearLayout,
    ) {
        button.isEnabled = true
        button.text = label
        if (result.ok) {
            toggle.isChecked = enabled
            listOf(nameField, hostField, portField, keyField).forEach { it.setText("") }
            fieldsLayout.visibility = View.GONE
            actionsLayout.visibility = View.VISIBLE
            statusView.text = "تم النشر ✓ $value"
        } else {
            if (result.detail.startsWith("http_428")) OwnerPublish.unpairLocal(ctx.applicationContext)
            statusView.text = "تعذّر النشر: ${result.detail}"
        }
    }

    /** ما نُشر من هذا الهاتف، مع زر حذف لكل عنصر. */
    private fun fillSentLog(ctx: Context, logBox: LinearLayout, resultView: TextView) {
        logBox.removeAllViews()
        val sent = OwnerPublish.sentLog(ctx)
        if (sent.isEmpty()) { logBox.addView(tv(ctx, "لا شيء منشور من هذا الهاتف بعد.")); return }
        val fmt = SimpleDateFormat("d/M HH:mm", Locale.US)
        for (entry in sent) {
            val kind = when {
                entry.kind == "audio" -> "صوت"
                entry.mode == "public" -> "رسالة للجميع"
                else -> "رسالة تجربة"
            }
            logBox.addView(tv(ctx, "$kind: ${entry.label}  (${fmt.format(Date(entry.atMs))})"))
            val rm = btn(ctx, "حذف")
            rm.setOnClickListener {
                rm.isEnabled = false
                Thread {
                    val r = OwnerPublish.unpublish(entry.id)
                    rm.post {
                        if (r.ok || r.detail.contains("404")) {
                            // 404: العنصر غير موجود على الخادم أصلًا، فيُزال من السجل المحلي
                            OwnerPublish.logRemove(ctx.applicationContext, entry.id)
                            resultView.text = "تم الحذف ✓"
                        } else {
                            rm.isEnabled = true
                            resultView.text = "تعذّر الحذف: ${r.detail}"
                        }
                        // The log is redrawn whatever the outcome, which also replaces this button
                        // with a fresh one.
                        fillSentLog(ctx, logBox, resultView)
                    }
                }.start()
            }
            logBox.addView(rm)
        }
    }
}
