/*
 * The prayer settings screen. It shows the day's times for the resolved place (a country's city,
 * the automatic fix, or manual coordinates and time zone) with day navigation and a live
 * countdown to the next prayer; a tap on a prayer opens its sheet (adhan, vibrate, iqama and its
 * minutes, voice). Below: the adhan switch, own audio import and delete, the notice before the
 * adhan, the iqama clip, the alert look, the test adhan, the Fajr, Qiyam, Friday and night
 * sections, silent-after-prayer, and the advanced place options. Every change that moves an alarm
 * goes through changed(): scheduleAll, then render().
 */
package com.elmetia.app.ui

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.ActivityPrayerTimesBinding
import com.elmetia.app.databinding.ItemPrayerRowBinding
import com.elmetia.app.prayer.AdhanLooks
import com.elmetia.app.prayer.AdhanScheduler
import com.elmetia.app.prayer.AdhanVoices
import com.elmetia.app.prayer.DndMode
import com.elmetia.app.prayer.IqamaClips
import com.elmetia.app.prayer.LocState
import com.elmetia.app.prayer.LocationAuto
import com.elmetia.app.prayer.LocationState
import com.elmetia.app.prayer.NextPrayer
import com.elmetia.app.prayer.PrayerCalc
import com.elmetia.app.prayer.PrayerCountry
import com.elmetia.app.prayer.PrayerData
import com.elmetia.app.prayer.PrayerSilent
import com.elmetia.app.prayer.PrayerTarget
import com.elmetia.app.prayer.UserAudios
import com.elmetia.app.prayer.resolvePrayerTarget
import com.elmetia.app.remind.NightTatar
import com.elmetia.app.remind.QiyamScheduler
import com.elmetia.app.remind.Reminders
import com.elmetia.app.remind.VoiceClips
import com.elmetia.app.remind.VolumePreview
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref

class PrayerTimesActivity : AppCompatActivity() {

    internal lateinit var settings: SettingsStore
    internal lateinit var b: ActivityPrayerTimesBinding
    private lateinit var countries: List<PrayerCountry>
    private var target: PrayerTarget? = null
    /** Shown day relative to today. */
    private var dayOffset = 0
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() { renderNext(); handler.postDelayed(this, 1000L) }
    }
    /** The preview playing now, its raw name, and who relabels its buttons. */
    private var preview: MediaPlayer? = null
    private var previewRaw = ""
    private var previewLabels: (String) -> Unit = {}
    private var onLocationGranted: (() -> Unit)? = null

    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = onLocationGranted
        onLocationGranted = null
        if (result.values.any { it }) granted?.invoke() else render()
    }
    private val pickAudio = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importAudio(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAppFont(this)
        settings = SettingsStore(this)
        b = ActivityPrayerTimesBinding.inflate(layoutInflater)
        setContentView(b.root)
        title = "مواقيت الصلاة"
        forceRtl(b.root)
        countries = PrayerData.load(this)

        b.btnDayPrev.setOnClickListener { dayOffset--; render() }
        b.btnDayNext.setOnClickListener { dayOffset++; render() }

        // ===== الموقع =====
        b.btnGpsTop.setOnClickListener { askLocationWithExplainer(TurnAutoLocationOn(this)) }
        b.switchAuto.isChecked = settings.prayerAuto
        b.switchAuto.setOnCheckedChangeListener { _, on ->
            if (on == settings.prayerAuto) return@setOnCheckedChangeListener
            if (on) {
                // Stays off until the permission is there; OnCreate6_1 turns it on.
                b.switchAuto.isChecked = false
                askLocationWithExplainer(TurnAutoLocationOn(this))
            } else {
                settings.prayerAuto = false
                onCreateApplyManualUi(); changed()
            }
        }
        b.btnMyLocation.setOnClickListener { askLocationWithExplainer(UseCurrentLocation(this)) }
        b.spinnerCountry.adapter = listAdapter(countries.map { it.name })
        b.spinnerCountry.setSelection(settings.prayerCountry.coerceIn(0, countries.size - 1))
        fillCities()
        b.spinnerCountry.onItemSelectedListener = onPick { i ->
            if (i != settings.prayerCountry) {
                settings.prayerCountry = i; settings.prayerCity = 0
                fillCities(); changed()
            }
        }
        b.spinnerCity.onItemSelectedListener = onPick { i ->
            if (i != settings.prayerCity) { settings.prayerCity = i; changed() }
        }
        val methods = listOf("" to "حسب البلد") + PrayerCalc.METHOD_LABELS
        b.spinnerMethod.adapter = listAdapter(methods.map { it.second })
        b.spinnerMethod.setSelection(methods.indexOfFirst { it.first == settings.prayerMethodOverride }.coerceAtLeast(0))
        b.spinnerMethod.onItemSelectedListener = onPick { i ->
            if (methods[i].first != settings.prayerMethodOverride) { settings.prayerMethodOverride = methods[i].first; changed() }
        }
        val zones = (countries.map { it.tz } + TimeZone.getDefault().id + settings.prayerManualTz).distinct()
        b.spinnerTz.adapter = listAdapter(zones)
        b.spinnerTz.setSelection(zones.indexOf(settings.prayerManualTz))
        b.spinnerTz.onItemSelectedListener = onPick { i ->
            if (zones[i] != settings.prayerManualTz) { settings.prayerManualTz = zones[i]; changed() }
        }
        b.switchManual.setOnCheckedChangeListener { _, on ->
            if (on != settings.prayerManual) { settings.prayerManual = on; onCreateApplyManualUi(); changed() }
        }
        b.inputLat.setText(settings.prayerManualLat.toString())
        b.inputLng.setText(settings.prayerManualLng.toString())
        b.inputLat.doAfterTextChanged { t ->
            val v = t.toString().toDoubleOrNull()
            if (v != null && v in -90.0..90.0 && v != settings.prayerManualLat) { settings.prayerManualLat = v; changed() }
        }
        b.inputLng.doAfterTextChanged { t ->
            val v = t.toString().toDoubleOrNull()
            if (v != null && v in -180.0..180.0 && v != settings.prayerManualLng) { settings.prayerManualLng = v; changed() }
        }
        onCreateApplyManualUi()
        b.advancedOptions.isVisible = false
        b.btnAdvanced.setOnClickListener { b.advancedOptions.isVisible = !b.advancedOptions.isVisible }

        // ===== الأذان =====
        b.txtExactAlarmHint.setOnClickListener { openSettings("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", true) }
        b.txtFsiHint.setOnClickListener { openSettings("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", true) }
        b.switchAdhan.isChecked = settings.adhanEnabled
        b.switchAdhan.setOnCheckedChangeListener { _, on -> settings.adhanEnabled = on; changed() }
        b.adhanPlayRow.addView(previewButton("استماع للأذان", AdhanLooks.rawFor("الظهر")))
        b.btnTestAdhan.setOnClickListener {
            AdhanScheduler.scheduleTest(this)
            simpleDialog("تجربة الأذان", "سيعمل أذان تجريبي بعد دقيقة. أغلق الشاشة لترى كيف يصل.", TestAdhanOk)
        }
        // التنبيه قبل الأذان
        PRAYERS.forEach { p ->
            b.prepareContainer.addView(CheckBox(this).apply {
                text = p
                isChecked = p in settings.adhanPrepare
                setOnCheckedChangeListener { _, on -> settings.adhanPrepare = toggled(settings.adhanPrepare, p, on); changed() }
            })
        }
        b.preparePlayRow.addView(previewButton("استماع للتنبيه", AdhanLooks.prepareRawFor("الظهر")))
        // الإقامة
        b.iqamaContainer.addView(MaterialSwitch(this).apply {
            text = "تنبيه الإقامة"
            isChecked = settings.iqamaMaster
            setOnCheckedChangeListener { _, on -> settings.iqamaMaster = on; changed() }
        })
        IqamaClips.all.forEach { o ->
            b.iqamaContainer.addView(RadioButton(this).apply {
                id = View.generateViewId()
                text = o.label
                isChecked = IqamaClips.chosen(this@PrayerTimesActivity).key == o.key
                setOnClickListener { settings.iqamaSound = o.key }
            })
        }
        val iqamaNames = IqamaClips.all.withIndex().associate { (i, o) -> o.key to "استماع ${i + 1}" }
        val iqamaBtns = IqamaClips.all.map { GlassButton(this) to it.key }
        val iqamaLabels = IqamaLabelUpdater(iqamaBtns, iqamaNames)
        iqamaLabels("")
        iqamaBtns.forEach { (btn, key) ->
            btn.setOnClickListener { togglePreview(IqamaClips.all.first { it.key == key }.raw, iqamaLabels) }
            b.iqamaContainer.addView(btn)
        }
        // شكل شاشة الأذان (لكل الصلوات)
        AdhanLooks.LOOKS.forEachIndexed { i, look ->
            b.looksContainer.addView(RadioButton(this).apply {
                id = View.generateViewId()
                text = "نمط ${i + 1}"
                setTextColor(look.text)
                setBackgroundColor(look.bgStart)
                isChecked = settings.adhanLook("الفجر") == i
                setOnClickListener { PRAYERS.forEach { p -> settings.setAdhanLook(p, i) } }
            })
        }

        // ===== الفجر =====
        b.switchFajrRemind.isChecked = settings.fajrRemindEnabled
        b.switchFajrRemind.setOnCheckedChangeListener { _, on -> settings.fajrRemindEnabled = on; Reminders.ensureAll(this); render() }
        (if (settings.fajrSound == "saba") b.radioFajrSaba else b.radioFajrKuwait).isChecked = true
        b.radioFajrKuwait.setOnClickListener { settings.fajrSound = "kuwait"; Reminders.ensureAll(this) }
        b.radioFajrSaba.setOnClickListener { settings.fajrSound = "saba"; Reminders.ensureAll(this) }
        val fajrPrevBtns = listOf(b.prevFajr1 to "fajr_1", b.prevFajr2 to "fajr_saba")
        val fajrNames = fajrPrevBtns.associate { (btn, _) -> btn to btn.text.toString() }
        val fajrLabels = FajrPreviewLabels(fajrPrevBtns, fajrNames)
        fajrPrevBtns.forEach { (btn, raw) -> btn.setOnClickListener { togglePreview(raw, fajrLabels) } }
        // ===== قيام الليل والجمعة والليل =====
        b.switchQiyam.isChecked = settings.qiyamEnabled
        b.switchQiyam.setOnCheckedChangeListener { _, on -> settings.qiyamEnabled = on; QiyamScheduler.ensure(this); render() }
        b.switchFriday.isChecked = settings.fridayEnabled
        b.switchFriday.setOnCheckedChangeListener { _, on -> settings.fridayEnabled = on; Reminders.ensureAll(this) }
        listOf(b.prevQiyam to "qiyam_1", b.prevFriday to "friday_1", b.prevTatar to NightTatar.FALLBACK_RES).forEach { (btn, raw) ->
            val name = btn.text.toString()
            btn.setOnClickListener { togglePreview(raw) { playing -> btn.text = if (playing == raw) "إيقاف" else name } }
        }
        listOf(Triple(b.volFajr, "fajr", "fajr_1"), Triple(b.volQiyam, "qiyam", "qiyam_1"), Triple(b.volFriday, "friday", "friday_1"))
            .forEach { (slider, kind, raw) ->
                val key = VoiceClips.volumeKey(kind)
                slider.value = settings.volume(key)
                slider.addOnChangeListener { _, v, fromUser -> if (fromUser) settings.setVolume(key, v) }
                wireVolumePreview(slider, raw)
            }

        // ===== الصامت بعد الصلاة =====
        b.switchPrayerSilent.isChecked = settings.prayerSilentEnabled
        b.switchPrayerSilent.setOnCheckedChangeListener { _, on ->
            settings.prayerSilentEnabled = on
            if (on && !DndMode.hasPolicyAccess(this)) openSettings("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", false)
            render()
        }
        b.txtPrayerSilentHint.setOnClickListener { openSettings("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", false) }
        (if (settings.prayerSilentMode == 1) b.radioPsVibrate else b.radioPsSilent).isChecked = true
        b.radioPsSilent.setOnClickListener { settings.prayerSilentMode = 0 }
        b.radioPsVibrate.setOnClickListener { settings.prayerSilentMode = 1 }

        renderUserAudios()
    }

    override fun onResume() {
        super.onResume()
        render()
        handler.post(tick)
    }

    override fun onPause() {
        handler.removeCallbacks(tick)
        stopPreview()
        VolumePreview.stop()
        super.onPause()
    }

    /** Reschedules the alarms after a change, then redraws. */
    internal fun changed() {
        runCatching { AdhanScheduler.scheduleAll(this) }
            .onFailure { Toast.makeText(this, "تعذّر ضبط منبّهات الأذان، حاول مرة أخرى.", Toast.LENGTH_LONG).show() }
        render()
    }

    internal fun onCreateApplyManualUi() {
        val manual = settings.prayerManual
        b.switchManual.isChecked = manual
        b.manualContainer.isVisible = manual
        b.spinnerTz.isVisible = manual
        b.spinnerCity.isEnabled = !manual && !settings.prayerAuto
    }

    internal fun render() {
        val t = resolvePrayerTarget(this, settings)
        target = t
        val tz = TimeZone.getTimeZone(t.tz)
        val cal = Calendar.getInstance(tz).apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
        val day = PrayerCalc.compute(t.lat, t.lng, t.tz, t.method, false,
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        val friday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
        val dayName = when (dayOffset) { 0 -> "اليوم، "; 1 -> "غدًا، "; -1 -> "أمس، "; else -> "" }
        b.txtDayTitle.text = dayName + SimpleDateFormat("EEEE d MMMM", Locale("ar")).apply { timeZone = tz }.format(cal.time) +
            "\n" + t.label
        b.timesContainer.removeAllViews()
        for ((rowName, at) in day.rows()) {
            val name = if (rowName == "الظهر" && friday) "الجمعة" else rowName
            val row = ItemPrayerRowBinding.inflate(layoutInflater, b.timesContainer, true)
            row.prayerName.text = name
            row.prayerTime.text = day.format(at)
            if (rowName == "الشروق") continue
            val on = settings.adhanEnabled &&
                (if (name == "الجمعة") AdhanScheduler.jumuaEnabled(settings) else name in settings.adhanPrayers)
            row.prayerBell.setImageResource(R.drawable.ic_nav_alarm)
            row.prayerBell.alpha = if (on) 1f else 0.25f
            row.root.setOnClickListener { showPrayerSheet(name) }
        }
        b.txtLocationState.text = LocationState.label(LocationState.current(this))
        b.txtExactAlarmHint.isVisible = !AdhanScheduler.canScheduleExact(this)
        b.txtExactAlarmHint.text = "المنبّهات الدقيقة غير مسموحة، فقد يتأخر الأذان. اضغط للسماح."
        b.txtFsiHint.isVisible = Build.VERSION.SDK_INT >= 34 &&
            !(getSystemService(NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()
        b.txtFsiHint.text = "شاشة الأذان الكاملة غير مسموحة. اضغط للسماح."
        b.txtPrayerSilentHint.isVisible = settings.prayerSilentEnabled && !DndMode.hasPolicyAccess(this)
        b.txtPrayerSilentHint.text = "يلزم إذن «عدم الإزعاج» ليضبط التطبيق الصامت ويعيده. اضغط للسماح."
        b.txtPrayerSilentActive.text = if (PrayerSilent.active(this))
            "الهاتف صامت الآن حتى " + SimpleDateFormat("h:mm a", Locale("ar")).format(Date(PrayerSilent.until(this))) else ""
        b.prayerSilentMinutes.removeAllViews()
        PRAYERS.dropLast(1).forEach { p ->
            b.prayerSilentMinutes.addView(GlassButton(this).apply {
                text = "$p: ${settings.silentMinutes(p)} دقيقة"
                setOnClickListener { minutesDialog(1, p) }
            })
        }
        b.fajrAlarmState.text = if (settings.fajrRemindEnabled) "منبّه الفجر يعمل" else "منبّه الفجر متوقف"
        b.qiyamAlarmState.text = if (runCatching { QiyamScheduler.isScheduled(this) }.getOrDefault(false))
            "منبّه قيام الليل مضبوط على منتصف الليل" else "منبّه قيام الليل غير مضبوط"
        b.tatarState.text = if (NightTatar.isReady(this)) "صوت الليل جاهز" else "صوت الليل لم يُحمَّل بعد، ويعمل الصوت المدمج"
        renderNext()
    }

    private fun renderNext() {
        val t = target ?: return
        val next = NextPrayer.compute(t.lat, t.lng, t.tz, t.method, Date()) ?: return
        b.txtNext.text = "${next.name} بعد ${NextPrayer.format(next.at.time - System.currentTimeMillis())}"
    }

    /** Enables automatic location: takes the device's last fix into the stored auto position. */
    internal fun useCurrentLocation() {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        val fix = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { p -> try { lm.getLastKnownLocation(p) } catch (_: SecurityException) { null } }
            .maxByOrNull { it.time }
        if (fix == null) {
            b.txtGpsStatus.text = "لا يوجد موقع معروف على الجهاز بعد. شغّل الموقع ثم أعد المحاولة."
            return
        }
        settings.prayerManualLat = fix.latitude
        settings.prayerManualLng = fix.longitude
        settings.prayerManualTz = TimeZone.getDefault().id
        settings.prayerManualLabel = "موقعي"
        settings.prayerManual = true
        b.inputLat.setText(fix.latitude.toString())
        b.inputLng.setText(fix.longitude.toString())
        b.txtGpsStatus.text = "تم أخذ موقعك: %.4f، %.4f".format(Locale.US, fix.latitude, fix.longitude)
        onCreateApplyManualUi()
        changed()
    }

    private fun askLocationWithExplainer(onGranted: () -> Unit) {
        val granted = LocationGranted(onGranted)
        if (LocationAuto.hasPermission(this)) { granted(); return }
        if (LocationState.current(this) == LocState.DENIED_PERMANENT) {
            simpleDialog("إذن الموقع", "إذن الموقع مرفوض. اسمح به من إعدادات التطبيق.") {
                openSettings("android.settings.APPLICATION_DETAILS_SETTINGS", true)
            }
            return
        }
        simpleDialog("تحديد موقعك", "نستخدم موقعك لحساب مواقيت الصلاة على هاتفك فقط، ولا يُرسَل إلى أي مكان.") {
            LocationState.markAsked(this)
            onLocationGranted = granted
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    private fun simpleDialog(title: String, message: String, onOk: () -> Unit = NoAction) {
        val d = MaterialAlertDialogBuilder(this).setTitle(title).setMessage(message)
            .setPositiveButton("حسنًا") { _, _ -> onOk() }
        if (onOk !== NoAction && onOk !== TestAdhanOk) d.setNegativeButton("إلغاء", null)
        d.show()
    }

    /** One prayer's sheet: adhan, vibrate only, iqama and its minutes, and the voice. */
    private fun showPrayerSheet(name: String) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val p = (20 * resources.displayMetrics.density).toInt()
            setPadding(p, p / 2, p, 0)
        }
        fun switch(label: String, on: Boolean, set: (Boolean) -> Unit) = box.addView(MaterialSwitch(this).apply {
            text = label
            isChecked = on
            setOnCheckedChangeListener { _, v -> set(v); changed() }
        })
        if (name == "الجمعة") switch("أذان الجمعة", AdhanScheduler.jumuaEnabled(settings)) { settings.adhanJumuaMode = if (it) 1 else 2 }
        else switch("الأذان", name in settings.adhanPrayers) { settings.adhanPrayers = toggled(settings.adhanPrayers, name, it) }
        switch("اهتزاز فقط", name in settings.adhanVibrate) { settings.adhanVibrate = toggled(settings.adhanVibrate, name, it) }
        if (AdhanScheduler.iqamaLeadMinutes(name, settings) != null) {
            switch("تنبيه الإقامة", name in settings.iqamaPrayers) { settings.iqamaPrayers = toggled(settings.iqamaPrayers, name, it) }
            box.addView(GlassButton(this).apply { text = "وقت الإقامة بعد الأذان"; setOnClickListener { minutesDialog(0, name) } })
        }
        val vb = GlassButton(this)
        showPrayerSheetVoiceText(this, name, vb)
        vb.setOnClickListener { pickVoice(name, ShowChosenVoice(this, name, vb)) }
        box.addView(vb)
        MaterialAlertDialogBuilder(this).setTitle("صلاة $name").setView(box).setPositiveButton("تم", null).show()
    }

    private fun pickVoice(name: String, onPicked: () -> Unit) {
        val voices = AdhanVoices.forPrayer(this, name)
        val ids = listOf("", AdhanVoices.SYSTEM_SOUND) + voices.map { it.id }
        val labels = listOf("الأذان العادي", "صوت تنبيه الهاتف") + voices.map { it.label }
        val current = if (settings.hasAdhanVoiceChoice(name)) settings.adhanVoice(name) else AdhanVoices.defaultIdFor(this, name)
        MaterialAlertDialogBuilder(this).setTitle("صوت أذان $name")
            .setSingleChoiceItems(labels.toTypedArray(), ids.indexOf(current)) { d, i ->
                settings.setAdhanVoice(name, ids[i]); d.dismiss(); onPicked(); changed()
            }
            .setNeutralButton("تطبيق الحالي على كل الصلوات") { _, _ ->
                AdhanVoices.applyToAll(settings, current, name); changed()
            }
            .show()
    }

    /** List dialog of minutes: [index] 0 = iqama, 1 = silent-after-prayer. */
    private fun minutesDialog(index: Int, prayer: String) {
        val base = if (index == 0) 5 else 10
        val step = base
        val items = (0 until 9).map { "${base + it * step} دقيقة" }
        val cur = if (index == 0) settings.iqamaMinutes(prayer) else settings.silentMinutes(prayer)
        val selected = Ref.IntRef().apply { element = items.indices.firstOrNull { base + it * step == cur } ?: -1 }
        MaterialAlertDialogBuilder(this).setTitle(if (index == 0) "الإقامة بعد أذان $prayer" else "مدة الصامت بعد $prayer")
            .setSingleChoiceItems(items.toTypedArray(), selected.element,
                MinutesChoiceClick(index, this, base, step, prayer, selected, items))
            .show()
    }

    private fun renderUserAudios() {
        b.voiceContainer.removeAllViews()
        b.voiceContainer.addView(GlassButton(this).apply {
            text = "إضافة صوت من الهاتف"
            setOnClickListener { pickAudio.launch("audio/*") }
        })
        UserAudios.voices(this).forEach { v ->
            b.voiceContainer.addView(GlassButton(this).apply {
                text = "حذف «${v.label}»"
                setOnClickListener {
                    simpleDialog("حذف الصوت", "يُحذف «${v.label}»، وتعود الصلوات التي تستخدمه إلى الأذان العادي.") {
                        UserAudios.delete(this@PrayerTimesActivity, v.id); renderUserAudios(); changed()
                    }
                }
            })
        }
    }

    /** Copies the picked file off the main thread; the new voice is then offered in every voice list. */
    private fun importAudio(uri: Uri) {
        val name = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
        val app = applicationContext
        Thread {
            val r = UserAudios.import(app, uri, name)
            runOnUiThread {
                val msg = if (r is UserAudios.ImportResult.Fail) r.reason else "أُضيف الصوت، واختره من صوت الصلاة"
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                renderUserAudios()
            }
        }.start()
    }

    private fun previewButton(label: String, raw: String) = GlassButton(this).apply {
        text = label
        setOnClickListener { togglePreview(raw) { playing -> text = if (playing == raw) "إيقاف" else label } }
    }

    /** Plays [raw]; a second tap on the same clip stops it. [labels] gets the playing name, "" at the end. */
    private fun togglePreview(raw: String, labels: (String) -> Unit) {
        val was = previewRaw
        stopPreview()
        if (was == raw) return
        val id = resources.getIdentifier(raw, "raw", packageName)
        val mp = (if (id == 0) null else runCatching { MediaPlayer.create(this, id) }.getOrNull()) ?: return
        preview = mp.apply { setOnCompletionListener { stopPreview() }; start() }
        previewRaw = raw
        previewLabels = labels
        labels(raw)
    }

    private fun stopPreview() {
        runCatching { preview?.release() }
        preview = null
        val labels = previewLabels
        previewRaw = ""
        previewLabels = {}
        labels("")
    }

    private fun wireVolumePreview(slider: Slider, rawName: String) {
        val pending = Ref.ObjectRef<Runnable?>()
        slider.addOnChangeListener { s, v, fromUser ->
            if (!fromUser) return@addOnChangeListener
            pending.element?.let { s.removeCallbacks(it) }
            val r = Runnable { VolumePreview.play(applicationContext, rawName, v) }
            pending.element = r
            s.postDelayed(r, 280)
        }
        slider.addOnSliderTouchListener(VolumePreviewOnRelease(pending, applicationContext, rawName))
    }

    private fun fillCities() {
        val country = countries.getOrElse(settings.prayerCountry) { countries[0] }
        b.spinnerCity.adapter = listAdapter(country.cities.map { it.name })
        b.spinnerCity.setSelection(settings.prayerCity.coerceIn(0, country.cities.size - 1))
    }

    private fun listAdapter(items: List<String>) =
        ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)

    private fun onPick(pick: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = pick(position)
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private fun openSettings(action: String, withPackage: Boolean) {
        try {
            startActivity(if (withPackage) Intent(action, Uri.parse("package:$packageName")) else Intent(action))
        } catch (_: Throwable) {}
    }

    companion object {
        private val PRAYERS = listOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء", "الجمعة")

        private fun toggled(set: Set<String>, name: String, on: Boolean) = if (on) set + name else set - name

        /** A minutes choice from the list dialog: [index] 0 = iqama, 1 = silent; item i is baseValue + i × extraValue. */
        fun handleDialogClick(index: Int, activity: PrayerTimesActivity, baseValue: Int, extraValue: Int, label: String,
                              selected: Ref.IntRef, items: List<*>, dialog: DialogInterface, which: Int) {
            if (which !in items.indices) return
            selected.element = which
            val minutes = baseValue + which * extraValue
            if (index == 0) activity.settings.setIqamaMinutes(label, minutes)
            else {
                activity.settings.setSilentMinutes(label, minutes)
                PrayerSilent.onDurationChanged(activity)
            }
            dialog.dismiss()
            activity.changed()
        }

        /** A Fajr preview button's text: "إيقاف" while its own clip plays, else its name. */
        fun onCreateFajrText(fajrNames: Map<GlassButton, String>, btn: GlassButton, prevName: String, fajrName: String): CharSequence =
            if (prevName == fajrName) "إيقاف" else fajrNames[btn] ?: prevName

        /** Writes the prayer's chosen voice onto its sheet's voice button. */
        fun showPrayerSheetVoiceText(activity: PrayerTimesActivity, name: String, vb: GlassButton) {
            val label = if (AdhanVoices.isSystemSound(activity, name)) "صوت تنبيه الهاتف"
                else AdhanVoices.chosen(activity, name)?.label ?: "الأذان العادي"
            vb.text = "الصوت: $label"
        }
    }
}
