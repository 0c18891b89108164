/*
 * Builds the app's settings screen. On view creation it copies every stored preference from the
 * SettingsStore into checkboxes, radios, switches and sliders, and attaches listeners that write
 * each change straight back to the store. Many toggles also schedule or cancel background work:
 * reminder and voice workers, voice alarms, prayer alerts, the nightly job and announcements. In
 * each of these listeners the new value is stored first and only then is the scheduler called. Two
 * blocks are built in code at run time, the four-button voice test box and the four-column
 * navigation grid, and a view tag keeps each from being inserted twice. refreshState and the
 * choice between one section and the grid run last, after every listener is attached.
 */
package com.elmetia.app.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elmetia.app.R
import com.elmetia.app.announce.AnnouncementWorker
import com.elmetia.app.data.Activation
import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.ItemPicker
import com.elmetia.app.data.OwnerGate
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.prayer.AdhanScheduler
import com.elmetia.app.remind.ClipPreview
import com.elmetia.app.remind.NightTatar
import com.elmetia.app.remind.PrayerAlerts
import com.elmetia.app.remind.ReminderWorker
import com.elmetia.app.remind.SelfTest
import com.elmetia.app.remind.VoiceAlarmScheduler
import com.elmetia.app.remind.VoiceClips
import com.elmetia.app.remind.VoiceReminderWorker
import com.elmetia.app.update.AppUpdate
import com.elmetia.app.util.FollowLinks
import com.elmetia.app.util.Num
import com.elmetia.app.util.SafeAlarm
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Keeps the preview player, the category checkboxes and the category ids alive between
 * onViewCreated and the helper methods that read them.
 */
class RemindersFragment : Fragment() {

    /**
     * Created in onViewCreated for the iqama previews. Its callback receives the key that is now
     * playing, or null, and relabels all three preview buttons.
     */
    private var clipPreview: ClipPreview? = null
    /**
     * Must be assigned before onViewCreated runs, because the first settings read there
     * (appFontKey) would otherwise throw UninitializedPropertyAccessException.
     */
    lateinit var settings: SettingsStore
    /**
     * Maps each category id to its checkbox. Every checkbox listener rebuilds the enabled set from
     * the whole map, so the stored set mirrors all checked boxes and not only the one that
     * changed.
     */
    private val catViews = HashMap<String, CheckBox>()
    /**
     * Filled from the repository's categories in onViewCreated, and empty until then.
     */
    private var allCatIds: List<String> = emptyList()
    /**
     * Registered at construction, which registerForActivityResult requires before the fragment
     * reaches the created state. The result callback is empty, so a grant or a denial changes
     * nothing here, and scheduling goes ahead either way.
     */
    private val notifPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Wires every control in one pass. Initial values are set before most listeners are attached,
     * so setting them does not trigger writes or rescheduling.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // توحيد حجم بطاقات شبكة التنقّل
        try { (b.root.getChildAt(0) as? ViewGroup)?.let { SettingsGrid.install(it) } } catch (_: Throwable) {}
        installVoicePanel()

        // Categories are loaded once per view creation, and their ids are kept in allCatIds for
        // later use.
        val repo = ContentRepository(requireContext())
        val cats = repo.categories
        allCatIds = cats.map { it.id }

        // اختيار الخط
        when (settings.appFontKey) {
            "scheherazade" -> b.radioFontScheherazade.isChecked = true
            "tajawal"      -> b.radioFontTajawal.isChecked = true
            "harmattan"    -> b.radioFontHarmattan.isChecked = true
            "plex"         -> b.radioFontPlex.isChecked = true
            "cairo"        -> b.radioFontCairo.isChecked = true
            "ruqaa"        -> b.radioFontRuqaa.isChecked = true
            else           -> b.radioFontAlmarai.isChecked = true
        }
        // Maps the checked radio id to a font key. Any id not listed falls back to "almarai",
        // which matches the default branch used when the screen is first filled in.
        b.fontGroup.setOnCheckedChangeListener { _, id ->
            val newFont = when (id) {
                R.id.radio_font_cairo        -> "cairo"
                R.id.radio_font_tajawal      -> "tajawal"
                R.id.radio_font_plex         -> "plex"
                R.id.radio_font_harmattan    -> "harmattan"
                R.id.radio_font_scheherazade -> "scheherazade"
                R.id.radio_font_ruqaa        -> "ruqaa"
                else -> "almarai"
            }
            // Picking the font that is already stored returns here, so the activity is not
            // recreated for nothing.
            if (newFont == settings.appFontKey) return@setOnCheckedChangeListener
            settings.appFontKey = newFont
            // Recreating the activity is what applies the new font, because the stored key is read
            // again when the activity is built.
            activity?.recreate()
        }

        // Each category becomes a MaterialCheckBox built in code. Its text colour comes from the
        // theme's colorOnBackground, so it follows light and dark themes.
        cats.forEach { cat ->
            val cb = MaterialCheckBox(requireContext()).apply {
                text = cat.title
                setTextColor(MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnBackground))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Filters catViews to the checked boxes and stores their ids. The map entry for a
                // box is added after the box is built, so a change event fired before that point
                // would store only the ids already in the map.
                setOnCheckedChangeListener { _, _ ->
                    val picked = catViews.filterValues { it.isChecked }.keys
                    settings.enabledCategories = picked
                }
            }
            // The box is added to the container in category order, and only then registered in
            // catViews under its id.
            b.categoriesContainer.addView(cb)
            catViews[cat.id] = cb
        }

        // Stores the flag first. On Android 13 (API 33) and newer it requests POST_NOTIFICATIONS
        // if that permission is missing. Scheduling does not wait for the answer, because the
        // launcher returns at once.
        b.switchEnable.setOnCheckedChangeListener { _, on ->
            settings.remindersEnabled = on
            if (on) {
                if (Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                // Runs right after the permission request is launched, so the worker is scheduled
                // even if the user later denies the permission.
                ReminderWorker.schedule(requireContext())
            } else {
                ReminderWorker.cancel(requireContext())
            }
            refreshState()
        }

        // Each radio is tied to a minutes value. For example, tapping radio180 stores 180.
        val intervals = mapOf(
            b.radio60 to 60,
            b.radio120 to 120,
            b.radio180 to 180,
            b.radio360 to 360
        )
        // Click listeners rather than a group listener are used, so only user taps store a value,
        // not checks made in code.
        intervals.forEach { (rb, minutes) ->
            rb.setOnClickListener {
                settings.reminderIntervalMinutes = minutes
                // The worker is rescheduled only when reminders are on. Changing the interval
                // while reminders are off never starts the worker.
                if (settings.remindersEnabled) ReminderWorker.schedule(requireContext())
                refreshState()
            }
        }

        // Switching between random and sequential order only stores the flag; no rescheduling is
        // done.
        b.radioRandom.setOnClickListener {
            settings.reminderRandom = true
            refreshState()
        }
        b.radioSequence.setOnClickListener {
            settings.reminderRandom = false
            refreshState()
        }

        // The repository built above is passed on, so the item picker uses the same content source
        // as the category list.
        b.btnPickItems.setOnClickListener { showItemPicker(repo) }

        // تشغيل الصوت فوق الوضع الصامت — إذن «عدم الإزعاج» يُطلَب عند التفعيل
        b.switchPlayOverSilent.isChecked = settings.playOverSilent
        // Turning the switch on creates both notification channels at once, then checks Do Not
        // Disturb policy access. If access is missing, a dialog offers to open the system screen.
        // Choosing "later" only dismisses the dialog and leaves the setting on.
        b.switchPlayOverSilent.setOnCheckedChangeListener { _, on ->
            settings.playOverSilent = on
            if (on) {
                // إنشاء القنوات فورًا
                AdhanScheduler.ensureChannel(requireContext())
                VoiceReminderWorker.ensureChannel(requireContext())
                // إذن «عدم الإزعاج» يلزم كي يُسمع الصوت في وضع عدم الإزعاج
                val nm = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Policy access is checked on every switch-on, so the dialog reappears until the
                // user grants access.
                if (!nm.isNotificationPolicyAccessGranted) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("إذن عدم الإزعاج")
                        .setMessage("لكي يعمل الصوت في وضع عدم الإزعاج، يحتاج النظام إلى إذن خاص. " +
                            "سنفتح لك شاشة الإعدادات، اختر «بنفكّرك» وفعّل السماح. " +
                            "وبدون الإذن سيعمل الصوت في الوضع العادي فقط.")
                        .setPositiveButton("افتح الإعدادات") { _, _ ->
                            SafeAlarm.start(requireContext(),
                                Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                            )
                        }
                        .setNegativeButton("لاحقًا", null).show()
                }
            }
        }
        // The flag is set before its listener is attached, so the initial value is not written
        // back.
        b.switchTimeMatched.isChecked = settings.autoTimeMatched
        b.switchTimeMatched.setOnCheckedChangeListener { _, on -> settings.autoTimeMatched = on }

        // قسم «تجربة الصوت» أعلى خيارات الصوت: أربعة أزرار في صفّين
        try {
            // The tag lookup keeps the test box from being inserted a second time into the same
            // view hierarchy.
            val group = b.voiceOptions as? ViewGroup
            if (group != null && group.findViewWithTag<View>("voice_test_btn") == null) {
                val testBox = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    tag = "voice_test_btn"
                }
                val row1 = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL }
                // Sizes are given in dp and converted with density. At density 2.0, the 68dp row
                // height is 136 px and the 48dp minimum height is 96 px.
                val d = resources.displayMetrics.density
                val rowHeight = (68 * d).toInt()
                // Each test button is a pill sized 14f that runs its lambda on click. The two
                // cells in each row share the row width through onViewCreatedCell.
                val testNow = pill(requireContext(), "اختبر الآن", false, 14f) { testVoiceNow() }
                val minHeight = (48 * d).toInt()
                testNow.minHeight = minHeight
                // The cell's height is replaced with the fixed row height. The second cell in each
                // row also sets marginEnd to 0, so no gap is left after the last cell.
                testNow.layoutParams = onViewCreatedCell(d).apply { height = rowHeight }
                row1.addView(testNow)
                val testAdhan = pill(requireContext(), "اختبر تنبيه الأذان", false, 14f) {
                    try {
                        // Posts a Dhuhr adhan alert right away through the same PrayerAlerts path
                        // used for real alerts. Any failure is swallowed.
                        PrayerAlerts.post(requireContext(), "adhan:الظهر")
                    } catch (_: Throwable) {}
                }
                testAdhan.minHeight = minHeight
                testAdhan.layoutParams = onViewCreatedCell(d).apply { height = rowHeight; marginEnd = 0 }
                row1.addView(testAdhan)
                testBox.addView(row1, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))

                val row2 = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL }
                val testNotify = pill(requireContext(), "اختبر إشعارًا", false, 14f) {
                    val ctx = requireContext()
                    // Requires a clip keyed "remind_dhikr_1" to exist in VoiceClips.all, because
                    // first throws NoSuchElementException when nothing matches.
                    val clip = VoiceClips.all.first { it.key == "remind_dhikr_1" }
                    val title = VoiceReminderWorker.postVoice(ctx, clip)
                    // The diagnostic check looks up the posted notification by the hashCode of the
                    // clip key.
                    val notifId = clip.key.hashCode()
                    val chId = VoiceReminderWorker.channelIdFor(ctx)
                    // فحص الإشعار بعد نشره بقليل وعرض التشخيص
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            // If the fragment is no longer added after the delay, no dialog is
                            // shown.
                            if (!isAdded) return@postDelayed
                            val posted = NotifyHealth.isPosted(ctx, notifId)
                            MaterialAlertDialogBuilder(ctx)
                                .setTitle("تجربة الإشعارات")
                                .setMessage(NotifyHealth.diag(ctx, notifId, chId, title, posted))
                                .setPositiveButton("تمام", null)
                                .setNeutralButton("إعدادات الإشعارات") { _, _ -> NotifyHealth.openSettings(ctx) }
                                .show()
                        } catch (_: Throwable) {}
                    }, 400L)
                }
                testNotify.minHeight = minHeight
                testNotify.layoutParams = onViewCreatedCell(d).apply { height = rowHeight }
                row2.addView(testNotify)
                val testAlarm = pill(requireContext(), "اختبر منبّهًا بعد دقيقة", false, 14f) {
                    // SelfTest.schedule returns the text that becomes the dialog message.
                    val result = SelfTest.schedule(requireContext())
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("تجربة المنبّه الحقيقي")
                        .setMessage(result)
                        .setPositiveButton("تمام", null)
                        .setNeutralButton("إعدادات الإشعارات") { _, _ ->
                            NotifyHealth.openSettings(requireContext())
                        }.show()
                }
                testAlarm.minHeight = minHeight
                // Passes 10f and all four buttons to fitSingleLineShared, which sets the text of
                // the whole set together.
                fitSingleLineShared(10f, testNow, testAdhan, testNotify, testAlarm)
                testAlarm.layoutParams = onViewCreatedCell(d).apply { height = rowHeight; marginEnd = 0 }
                row2.addView(testAlarm)
                testBox.addView(row2, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = (8 * d).toInt() })
                // Inserted at index 0, so the test box sits above the other voice options.
                group.addView(testBox, 0, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        } catch (_: Throwable) {}

        // التذكير الصوتي: تظهر خياراته عند تفعيله
        b.switchVoice.isChecked = settings.voiceEnabled
        // The visibility of the voice options follows the stored flag, and the switch listener
        // keeps the two in step.
        b.voiceOptions.visibility = if (settings.voiceEnabled) View.VISIBLE else View.GONE
        // Turning voice on stores the flag, requests the notification permission on API 33 and
        // newer if it is missing, starts both the voice worker and the voice alarm, and then asks
        // for the reliability permissions. Turning it off cancels both.
        b.switchVoice.setOnCheckedChangeListener { _, on ->
            settings.voiceEnabled = on
            b.voiceOptions.visibility = if (on) View.VISIBLE else View.GONE
            if (on) {
                if (android.os.Build.VERSION.SDK_INT >= 33 &&
                    androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                VoiceReminderWorker.scheduleAsync(requireContext())
                VoiceAlarmScheduler.scheduleAsync(requireContext())
                askReliabilityPermissions()
            } else {
                VoiceReminderWorker.cancelAsync(requireContext())
                VoiceAlarmScheduler.cancelAsync(requireContext())
            }
        }
        // Runs after the voice switch is wired, using the stored values set just above.
        onViewCreatedApplyVoiceMode(this)
        try {
            // NightTatar.schedule is called whether the box is turned on or off, always after the
            // new flag is stored. The state display is refreshed afterwards.
            b.checkTatarNight.isChecked = settings.tatarNightly
            onViewCreatedShowTatarState(this)
            b.checkTatarNight.setOnCheckedChangeListener { _, on ->
                settings.tatarNightly = on
                NightTatar.schedule(requireContext())
                onViewCreatedShowTatarState(this)
            }
        } catch (_: Throwable) {}

        // تنبيهات ما بعد الأذان/الشروق وقبل النوم — كل خيار يُعيد جدولة التنبيهات عند تغييره
        try {
            // All three flags are set before any listener is attached, so filling them in does not
            // trigger rescheduling.
            b.switchAlertAdhan.isChecked = settings.alertAfterAdhan
            b.switchAlertSunrise.isChecked = settings.alertAfterSunrise
            b.switchAlertSleep.isChecked = settings.alertSleep
            // Each alert switch stores its own flag, then calls the same PrayerAlerts.schedule,
            // which covers all three alert kinds.
            b.switchAlertAdhan.setOnCheckedChangeListener { _, on ->
                settings.alertAfterAdhan = on
                PrayerAlerts.schedule(requireContext())
            }
            b.switchAlertSunrise.setOnCheckedChangeListener { _, on ->
                settings.alertAfterSunrise = on
                PrayerAlerts.schedule(requireContext())
            }
            b.switchAlertSleep.setOnCheckedChangeListener { _, on ->
                settings.alertSleep = on
                PrayerAlerts.schedule(requireContext())
            }
        } catch (_: Throwable) {}

        // أنواع التذكير الصوتي الأربعة — لا يُسمح بإلغائها كلها
        val selectedKinds = settings.voiceKinds
        // Each voice kind's box is checked when its name is in the stored set.
        b.checkSalawat.isChecked = "salawat" in selectedKinds
        b.checkDhikr.isChecked = "dhikr" in selectedKinds
        b.checkIstighfar.isChecked = "istighfar" in selectedKinds
        b.checkHamd.isChecked = "hamd" in selectedKinds
        // Rebuilds the set from the four boxes. If none is checked, salawat is checked again and
        // {"salawat"} is stored. For example, unchecking dhikr when it is the only kind left gives
        // an empty set. Re-checking salawat then fires its own listener, which calls saveKinds and
        // stores {"salawat"}, and the outer call stores the same set.
        val saveKinds = {
            val picked = mutableSetOf<String>()
            if (b.checkSalawat.isChecked) picked.add("salawat")
            if (b.checkDhikr.isChecked) picked.add("dhikr")
            if (b.checkIstighfar.isChecked) picked.add("istighfar")
            if (b.checkHamd.isChecked) picked.add("hamd")
            if (picked.isNotEmpty()) settings.voiceKinds = picked
            else { b.checkSalawat.isChecked = true; settings.voiceKinds = setOf("salawat") }
        }
        // All four boxes share saveKinds, so each change saves the complete set.
        b.checkSalawat.setOnCheckedChangeListener { _, _ -> saveKinds() }
        b.checkDhikr.setOnCheckedChangeListener { _, _ -> saveKinds() }
        b.checkIstighfar.setOnCheckedChangeListener { _, _ -> saveKinds() }
        b.checkHamd.setOnCheckedChangeListener { _, _ -> saveKinds() }

        // يفتح إعدادات إشعارات التطبيق
        b.btnChannelSound.setOnClickListener {
            // Opens the app's notification settings screen. If that screen cannot be started, the
            // tap does nothing.
            try {
                startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, requireContext().packageName))
            } catch (_: Throwable) {}
        }
        // قفزات سريعة إلى أقسام الإعدادات
        b.jumpQiyam.setOnClickListener {
            // Opens the prayer times screen, the same target used by the grid's night prayer cell,
            // the prayer settings button and linkQiyamFajr.
            startActivity(Intent(requireContext(), PrayerTimesActivity::class.java))
        }
        // Each jump passes the target view to onViewCreatedJump, which brings the matching section
        // into view.
        b.jumpQuiet.setOnClickListener { onViewCreatedJump(this, b.hdrQuiet) }
        b.jumpDnd.setOnClickListener { onViewCreatedJump(this, b.switchPlayOverSilent) }
        b.jumpCodes.setOnClickListener { onViewCreatedJump(this, b.activationTitle) }

        // شبكة التنقّل: كل خلية تفتح قسمها أو شاشتها
        try {
            // The grid goes into the first child of settingsScroll. The "settings_grid" tag keeps
            // it from being added twice.
            val hostScroll = b.settingsScroll.getChildAt(0) as? android.view.ViewGroup
            if (hostScroll != null && hostScroll.findViewWithTag<View>("settings_grid") == null) {
                val d = resources.displayMetrics.density
                val gridLayout = android.widget.GridLayout(requireContext()).apply {
                    // Fifteen items in four columns give four rows, and the last row has three
                    // cells.
                    columnCount = 4   // أربع خلايا بالصف
                    tag = "settings_grid"
                    setPadding(0, (10 * d).toInt(), 0, (6 * d).toInt())
                }
                // Pairs an icon resource and a label with the action run on tap.
                data class G(val icon: Int, val label: String, val tap: () -> Unit)
                // The first eight cells and the last one open in-screen sections by key through
                // onViewCreatedOpen. The rest start their own activities.
                val items = listOf(
                    G(R.drawable.ic_g_wallpapers, "المظهر")   { onViewCreatedOpen(this, "theme") },
                    G(R.drawable.ic_g_wird, "الخط")       { onViewCreatedOpen(this, "font") },
                    G(R.drawable.ic_g_prayer, "الصلاة")     { onViewCreatedOpen(this, "prayer") },
                    G(R.drawable.ic_g_adhkar, "التذكيرات")  { onViewCreatedOpen(this, "reminders") },
                    G(R.drawable.ic_g_khatma, "ساعات الهدوء") { onViewCreatedOpen(this, "quiet") },
                    G(R.drawable.ic_g_radio, "الأصوات")    { onViewCreatedOpen(this, "sounds") },
                    G(R.drawable.ic_g_mushaf, "القراءة")    { onViewCreatedOpen(this, "reading") },
                    G(R.drawable.ic_g_contact, "رسائل النظام") { onViewCreatedOpen(this, "appmsg") },
                    G(R.drawable.ic_g_dua, "قيام الليل والفجر")   { startActivity(Intent(requireContext(), PrayerTimesActivity::class.java)) },
                    G(R.drawable.ic_g_cards, "البطاقات")   { startActivity(Intent(requireContext(), CardsActivity::class.java)) },
                    G(R.drawable.ic_g_memorize, "قائمة الفجر")   { startActivity(Intent(requireContext(), FajrCallActivity::class.java)) },
                    G(R.drawable.ic_g_share, "الأصدقاء")   { startActivity(Intent(requireContext(), FriendsActivity::class.java)) },
                    G(R.drawable.ic_g_contact, "الرسايل")   { startActivity(Intent(requireContext(), MessagesActivity::class.java)) },
                    G(R.drawable.ic_g_person, "الحساب")    { startActivity(Intent(requireContext(), AccountActivity::class.java)) },
                    G(R.drawable.ic_g_about, "عن التطبيق")   { onViewCreatedOpen(this, "about") }
                )
                // Both colours are resolved once, outside the loop, and reused for every cell.
                val labelColor = onViewCreatedColor(this, com.google.android.material.R.attr.colorOnBackground)
                // خلفية البطاقة من لون السطح
                val pitBg = onViewCreatedColor(this, com.google.android.material.R.attr.colorSurface)
                // The tap is wrapped in a try, so a failing target does not crash the screen. The
                // same listener is set on both the inner cell and the card, so a tap anywhere on
                // the card acts the same.
                items.forEach { item ->
                    val click = android.view.View.OnClickListener { try { item.tap() } catch (_: Throwable) {} }
                    val cell = android.widget.LinearLayout(requireContext()).apply {
                        orientation = android.widget.LinearLayout.VERTICAL
                        gravity = android.view.Gravity.CENTER_HORIZONTAL
                        setPadding((3 * d).toInt(), (6 * d).toInt(), (3 * d).toInt(), (6 * d).toInt())
                        isClickable = true
                        setOnClickListener(click)
                    }
                    // The card's corner radius is 18dp and its elevation is 1.5dp, both converted
                    // with density.
                    val pit = com.google.android.material.card.MaterialCardView(requireContext()).apply {
                        radius = 18 * d
                        cardElevation = 1.5f * d
                        setCardBackgroundColor(pitBg)
                        isClickable = true
                        setOnClickListener(click)
                    }
                    val bubble = android.widget.ImageView(requireContext()).apply {
                        setImageResource(item.icon)
                        scaleType = android.widget.ImageView.ScaleType.FIT_CENTER  // كاملة بلا قصّ
                    }
                    // The icon is a fixed 40dp square.
                    cell.addView(bubble, android.widget.LinearLayout.LayoutParams((40 * d).toInt(), (40 * d).toInt()))
                    // نصّ بسطر واحد يصغر تلقائيًا ليكتمل
                    val lbl = ShrinkTextView(requireContext()).apply {
                        // Text size 11f is the upper bound, and the label shrinks down to 7.5sp to
                        // fit on one line.
                        text = item.label; textSize = 11f; maxLines = 1; minLines = 1
                        gravity = android.view.Gravity.CENTER; setTextColor(labelColor)
                        minSp = 7.5f; maxSp = 11f
                        setPadding(0, (3 * d).toInt(), 0, 0)
                    }
                    cell.addView(lbl, android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
                    pit.addView(cell)
                    // The texture radius of 18f matches the card's corner radius.
                    GradientCards.applyTexture(pit, 18f)
                    // A weight of 1f in both specs, together with a width of 0, makes the four
                    // columns share the width equally. For example, on a 360dp wide grid each
                    // column gets 90dp, and the card inside is 84dp after 3dp margins on both
                    // sides. The height is fixed at 84dp.
                    val cellParams = android.widget.GridLayout.LayoutParams(
                        android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f),
                        android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f)
                    ).apply {
                        width = 0; height = (84 * d).toInt()
                        setMargins((3 * d).toInt(), (3 * d).toInt(), (3 * d).toInt(), (3 * d).toInt())
                    }
                    gridLayout.addView(pit, cellParams)
                }

                // Added at index 0, so the grid sits above every other setting.
                hostScroll.addView(gridLayout, 0)
            }
        } catch (_: Throwable) {}

        // لوحة التحكم عن بعد: تظهر إن كانت مفتوحة في هذه الجلسة أو محفوظة مفتوحة
        val openedNow = OwnerGate.sessionOpen || OwnerGate.panelOpen(requireContext())
        // The panel shows if it was opened in this session or if the open state was saved.
        onViewCreatedSetPanelVisible(this, openedNow)
        // ضغطة مطوّلة على عنوان اللوحة تفتحها أو تغلقها إن كان الباب مُهيّأً
        OwnerGate.attachHold(b.remoteTitle) {
            // A long press does nothing unless the gate is armed. When it is armed, the arming is
            // cleared first, so each long press needs a fresh arming.
            if (!OwnerGate.isArmed(requireContext())) return@attachHold
            OwnerGate.clear(requireContext())
            // A long press toggles the panel. If neither the session flag nor the saved flag is
            // set, both are set, the panel is shown and the remote controls are bound. Otherwise
            // both flags are cleared and the panel is hidden.
            if (!OwnerGate.sessionOpen && !OwnerGate.panelOpen(requireContext())) {
                OwnerGate.sessionOpen = true
                OwnerGate.setPanelOpen(requireContext(), true)
                onViewCreatedSetPanelVisible(this, true)
                // runCatching swallows binding failures, so the panel stays visible even if
                // binding throws.
                runCatching { RemoteSettingsUi.bind(requireContext(),
                    b.remoteEnabled, b.remoteStatus, b.remoteOwnerBox,
                    { onViewCreatedBindRemote(this) }, { onViewCreatedShowActivation(this) }, false) }
                return@attachHold
            }
            OwnerGate.sessionOpen = false
            OwnerGate.setPanelOpen(requireContext(), false)
            onViewCreatedSetPanelVisible(this, false)
        }
        // الإقامة: تفعيلها واختيار صوتها
        b.switchIqama.isChecked = settings.iqamaMaster
        // Stores the flag, then reschedules all adhans, but only when the adhan is enabled.
        b.switchIqama.setOnCheckedChangeListener { _, on ->
            settings.iqamaMaster = on
            if (settings.adhanEnabled) AdhanScheduler.scheduleAll(requireContext())
        }
        // The radio whose key matches the stored sound is checked. If the stored key matches none
        // of the three, no radio is checked. A tap stores that radio's key.
        mapOf(b.radioIqama1 to "iqama_1", b.radioIqama2 to "iqama_2",
              b.radioIqama3 to "iqama_3").forEach { (rb, key) ->
            if (settings.iqamaSound == key) rb.isChecked = true
            rb.setOnClickListener { settings.iqamaSound = key }
        }
        // معاينة كل صوت إقامة؛ الضغط مجددًا يبدّل التشغيل
        val iqamaButtons = listOf(b.prevIqama1 to "iqama_1", b.prevIqama2 to "iqama_2", b.prevIqama3 to "iqama_3")
        // Holds the "listen" label for each iqama key. onViewCreatedIqamaLabel combines it with
        // the key that is playing.
        val iqamaPlusTexts = mapOf("iqama_1" to "استماع ١", "iqama_2" to "استماع ٢", "iqama_3" to "استماع ٣")
        // Built with the application context, so the player does not hold this fragment's context.
        clipPreview = ClipPreview(requireContext().applicationContext) { playing: String? ->
            iqamaButtons.forEach { (btn, key) -> btn.text = onViewCreatedIqamaLabel(iqamaPlusTexts, key, playing) }
        }
        iqamaButtons.forEach { (btn, key) ->
            btn.text = onViewCreatedIqamaLabel(iqamaPlusTexts, key, null)
            // Tapping the same button again toggles that clip through ClipPreview.
            btn.setOnClickListener { clipPreview?.toggle(key) }
        }
        // كتم التذكير عند تشغيل وسائط أخرى
        b.switchMuteMedia.isChecked = settings.muteWhenMediaPlaying
        b.switchMuteMedia.setOnCheckedChangeListener { _, on -> settings.muteWhenMediaPlaying = on }
        // صوت الترحيب
        b.switchWelcomeVoice.isChecked = settings.welcomeVoice
        b.switchWelcomeVoice.setOnCheckedChangeListener { _, on -> settings.welcomeVoice = on }

        // مستوى صوت التذكير الصوتي — يُحفظ عند تحريك المستخدم للشريط
        listOf(b.volVoice to "voice").forEach { (slider, ch) ->
            slider.value = settings.volume(ch)
            // Only changes made by the user are stored, so setting value in code never writes
            // back.
            slider.addOnChangeListener { _, value, fromUser -> if (fromUser) settings.setVolume(ch, value) }
            // The slider previews the "dhikr_1" clip.
            wireVolumePreview(slider, "dhikr_1")
        }
        // تفضيل المقاطع الطويلة
        b.checkVoiceLong.isChecked = settings.voiceLongClips
        b.checkVoiceLong.setOnCheckedChangeListener { _, on -> settings.voiceLongClips = on }
        // فاصل التذكير الصوتي بالدقائق
        run {
            // Stored values with a radio (1, 2, 3, 5, 15, 30, 60, 120, 360) check that radio. Any
            // other value, for example 10, checks the 180 radio without changing what is stored.
            val interval = settings.voiceIntervalMinutes
            when (interval) {
                1 -> b.voiceRadio1.isChecked = true; 2 -> b.voiceRadio2.isChecked = true; 3 -> b.voiceRadio3.isChecked = true; 5 -> b.voiceRadio5.isChecked = true; 15 -> b.voiceRadio15.isChecked = true; 30 -> b.voiceRadio30.isChecked = true; 60 -> b.voiceRadio60.isChecked = true; 120 -> b.voiceRadio120.isChecked = true; 360 -> b.voiceRadio360.isChecked = true; else -> b.voiceRadio180.isChecked = true
            }
            // A tap stores the minutes. It reschedules the voice worker only while voice is on.
            mapOf(b.voiceRadio1 to 1, b.voiceRadio2 to 2, b.voiceRadio3 to 3, b.voiceRadio5 to 5, b.voiceRadio15 to 15, b.voiceRadio30 to 30, b.voiceRadio60 to 60, b.voiceRadio120 to 120, b.voiceRadio180 to 180, b.voiceRadio360 to 360).forEach { (rb, m) ->
                rb.setOnClickListener { settings.voiceIntervalMinutes = m; if (settings.voiceEnabled) VoiceReminderWorker.scheduleAsync(requireContext()) }
            }
        }
        // معاينة تحت كل صنف
        b.btnPreviewSalawat.setOnClickListener { playClip("salawat_1") }
        // Each kind has a fixed preview clip key, passed to playClip.
        b.btnPreviewDhikr.setOnClickListener { playClip("dhikr_1") }
        b.btnPreviewIstighfar.setOnClickListener { playClip("istighfar_2") }
        b.btnPreviewHamd.setOnClickListener { playClip("hamd_1") }
        // Opens the full list of voice previews through showVoicePreviews.
        b.btnPreviewAllVoices.setOnClickListener { showVoicePreviews() }
        // أداة الواجهة الرئيسية للصلاة التالية
        b.btnAddWidget.setOnClickListener { addNextPrayerWidget() }
        b.btnVoiceTest.setOnClickListener {
            // Picks from the built-in and remote clips using the chosen kinds, the long-clip
            // preference and the recently played keys. Null means nothing matched, for example
            // when no kind applies.
            val clip = VoiceClips.pick(settings.voiceKinds, settings.voiceLongClips, settings.lastVoiceKeys, pool = VoiceClips.all + VoiceClips.remoteClips(requireContext()))
            if (clip == null) {
                Toast.makeText(requireContext(), "اختر نوعًا واحدًا على الأقل (صلاة أو ذكر)", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The chosen key is recorded in lastVoiceKeys through ItemPicker.remember with 8, so
            // the next pick sees it as recent.
            settings.lastVoiceKeys = ItemPicker.remember(settings.lastVoiceKeys, clip.key, 8)
            // تشغيل الصوت الآن مرّة واحدة مع نشر إشعاره
            val result = VoiceReminderWorker.play(requireContext(), clip.resName, false, if (clip.resName.isEmpty()) clip.key.removePrefix("remote_") else null)
            VoiceReminderWorker.postVoice(requireContext(), clip)
            // Only an OK result gives the success text. Any other result is explained with
            // reasonAr.
            val msg = if (result == VoiceReminderWorker.PlayResult.OK)
                "سيعمل الآن — وإن كانت الإشعارات مغلقة فستسمع الصوت فقط"
            else "الصوت ماشتغلش: ${VoiceReminderWorker.reasonAr(result)}"
            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
        }

        // السمة المختارة
        when (settings.appTheme) {
            // Stored themes 1 to 6 map to radios 2 to 7. Any other value, including 0, checks the
            // first theme.
            1 -> b.radioTheme2.isChecked = true
            2 -> b.radioTheme3.isChecked = true
            3 -> b.radioTheme4.isChecked = true
            4 -> b.radioTheme5.isChecked = true
            5 -> b.radioTheme6.isChecked = true
            6 -> b.radioTheme7.isChecked = true
            else -> b.radioTheme1.isChecked = true
        }

        // الوضع الليلي/النهاري
        // العلامة تمنع تطبيق التغيير أثناء تهيئة المختار، وتُرفع بعد أوّل رسم
        var modeBinding = true
        // Stored mode 1 is light and 2 is dark. Any other value shows the system option.
        when (settings.nightMode) {
            1 -> b.radioModeLight.isChecked = true
            2 -> b.radioModeDark.isChecked = true
            else -> b.radioModeSystem.isChecked = true
        }
        // Check events are ignored while modeBinding is true. After that, a choice equal to the
        // stored mode is skipped too.
        b.modeGroup.setOnCheckedChangeListener { _, checkedId ->
            if (modeBinding) return@setOnCheckedChangeListener
            val sel = when (checkedId) {
                R.id.radio_mode_light -> 1
                R.id.radio_mode_dark  -> 2
                else                  -> 0
            }
            if (sel == settings.nightMode) return@setOnCheckedChangeListener
            settings.nightMode = sel
            // Maps 1, 2 and 0 to the AppCompat night modes. The global default is set only when it
            // differs, because setting it recreates running activities.
            val target = when (sel) {
                1 -> AppCompatDelegate.MODE_NIGHT_NO
                2 -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            try {
                if (AppCompatDelegate.getDefaultNightMode() != target)
                    AppCompatDelegate.setDefaultNightMode(target)
            } catch (_: Throwable) {}
        }
        // The post runs on a later pass of the main looper, so check events fired while the group
        // is first set up are still ignored.
        b.modeGroup.post { modeBinding = false }

        // تغيير السمة يعيد إنشاء النشاط
        b.themeGroup.setOnCheckedChangeListener { _, id ->
            val sel = when (id) {
                R.id.radio_theme_2 -> 1
                R.id.radio_theme_3 -> 2
                R.id.radio_theme_4 -> 3
                R.id.radio_theme_5 -> 4
                R.id.radio_theme_6 -> 5
                R.id.radio_theme_7 -> 6
                else -> 0
            }
            // A new theme is stored and the activity is recreated to apply it. Choosing the
            // current theme does nothing.
            if (sel != settings.appTheme) {
                settings.appTheme = sel
                activity?.recreate()
            }
        }

        // إعلانات التطبيق
        b.switchAnnouncements.isChecked = settings.announcementsEnabled
        // Stores the flag, then starts or cancels the announcement worker to match.
        b.switchAnnouncements.setOnCheckedChangeListener { _, checked ->
            settings.announcementsEnabled = checked
            if (checked) AnnouncementWorker.schedule(requireContext()) else AnnouncementWorker.cancel(requireContext())
        }
        // الاهتزاز: إيقاف / نقرة / دائري
        b.vibrationGroup.check(
            when (settings.vibrationMode) {
                // Stored mode 0 checks off and 2 checks round. Any other value checks tap, but the
                // stored value stays as it is until the user changes the group.
                0 -> b.radioVibOff
                2 -> b.radioVibRound
                else -> b.radioVibTap
            }.id
        )
        // The listener stores 0 for off, 2 for round and 1 for anything else.
        b.vibrationGroup.setOnCheckedChangeListener { _, id ->
            settings.vibrationMode =
                when (id) {
                    b.radioVibOff.id -> 0
                    b.radioVibRound.id -> 2
                    else -> 1
                }
        }
        // روابط المتابعة
        onViewCreatedOpenLink(this, b.btnFollowFacebook, FollowLinks.facebook)
        // Each follow button is wired to its link through onViewCreatedOpenLink.
        onViewCreatedOpenLink(this, b.btnFollowYoutube, FollowLinks.youtube)
        b.btnFollowEntry.setOnClickListener {
            startActivity(Intent(requireContext(), FollowActivity::class.java))
        }
        b.btnPrayerSettings.setOnClickListener {
            startActivity(Intent(requireContext(), PrayerTimesActivity::class.java))
        }
        // سلوك خاصّ بالمصحف
        // التقدّم التلقائي في القارئ
        b.switchReaderAuto.isChecked = settings.readerAutoAdvance
        // Writes to the store directly, with no scheduling involved.
        b.switchReaderAuto.setOnCheckedChangeListener { _, c -> settings.readerAutoAdvance = c }
        // النقر في أي مكان للتنقل
        b.switchTapAnywhere.isChecked = settings.readerTapAnywhere
        // Writes to the store directly, with no scheduling involved.
        b.switchTapAnywhere.setOnCheckedChangeListener { _, c -> settings.readerTapAnywhere = c }
        // تواصل مع المطور
        b.btnContact.setOnClickListener {
            startActivity(Intent(requireContext(), ContactActivity::class.java))
        }
        // Opens the support dialog through showSupportDialog.
        b.btnSupport.setOnClickListener { showSupportDialog() }
        // دليل ضبط الإشعارات على هواتف المصنّعين
        b.btnDeviceGuide.setOnClickListener { DeviceGuide.show(requireContext()) }
        // فحص تنبيه الأذان
        b.btnAdhanCheck.setOnClickListener { AdhanCheck.show(requireContext()) }

        // رمز التفعيل
        onViewCreatedShowActivation(this)
        // The activation display is filled in before the remote controls are bound. The same order
        // is repeated after a successful code.
        onViewCreatedBindRemote(this)
        b.btnActivate.setOnClickListener {
            // احترام التبريد الأمني قبل أي محاولة
            val wait = Activation.cooldownLeftMs(requireContext())
            // During the cooldown no code is tried. The remaining milliseconds are rounded up to
            // whole seconds: 1500 ms gives (1500+999)/1000 = 2 seconds, and 1000 ms gives 1.
            if (wait > 0L) {
                val sec = (wait + 999L) / 1000L
                b.activationStatus.text = "محاولات كثيرة خاطئة. انتظر ${Num.ar(sec)} ثانية ثم أعد المحاولة."
                return@setOnClickListener
            }
            // The field text is passed as typed. On success the field is cleared, the activation
            // and remote displays are refreshed and the panel icon is revealed. On failure only
            // the status text changes.
            if (Activation.tryCode(requireContext(), b.activationCode.text.toString())) {
                b.activationCode.setText("")
                onViewCreatedShowActivation(this)
                onViewCreatedBindRemote(this)
                // إظهار أيقونة اللوحة بعد التفعيل
                OwnerGate.revealPanelIcon(requireContext())
            } else b.activationStatus.text = "الرمز غير صحيح، تأكد منه وحاول مرة أخرى."
        }
        // التحقق من وجود تحديث
        b.btnCheckUpdate.setOnClickListener { AppUpdate.checkAndOffer(requireActivity(), false) }
        // تراخيص الخطوط
        b.btnLicenses.setOnClickListener {
            // Reads the whole asset file into memory. use closes the reader, and AssetManager.open
            // throws an IOException if the asset is absent.
            val text = requireContext().assets.open("licenses.txt").bufferedReader().use { it.readText() }
            // The padding values are raw pixels, not dp. The text is selectable so it can be
            // copied.
            val tv = TextView(requireContext()).apply { this.text = text; textSize = 12f; setPadding(48, 24, 48, 24); setTextIsSelectable(true) }
            MaterialAlertDialogBuilder(requireContext()).setTitle("تراخيص الخطوط")
                .setView(ScrollView(requireContext()).apply { addView(tv) })
                .setPositiveButton("إغلاق", null).show()
        }
        b.linkQiyamFajr.setOnClickListener {
            startActivity(Intent(requireContext(), PrayerTimesActivity::class.java))
        }
        // ساعات الهدوء
        b.quietFrom.setOnClickListener {
            // pickHour starts from the stored hour. Its callback stores the new hour and refreshes
            // the state text.
            pickHour(settings.quietStartHour) { hour -> settings.quietStartHour = hour; refreshState() }
        }
        b.quietTo.setOnClickListener {
            pickHour(settings.quietEndHour) { hour -> settings.quietEndHour = hour; refreshState() }
        }

        // Runs once all listeners are attached, so the state shown reflects every stored value.
        refreshState()
        // فتح قسم محدّد إن مُرّر، وإلا تظهر شبكة التنقّل
        val sec = arguments?.getString("section")
        // With a "section" argument only that section is shown; without one, the navigation grid
        // is shown instead.
        if (sec != null) showOnlySection(sec) else showGridOnly()
    }

}
