/*
 * Builds the reminders settings screen: onCreateView inflates the view binding, creates the
 * SettingsStore and applies the chosen font to the root view. Activity-result launchers are
 * created as field initializers, so they are registered while the fragment is constructed, before
 * it starts. The notification-permission callback reads settings, so it must only fire after
 * onCreateView has assigned it. The owner image and audio pickers hand the chosen URI to
 * RemoteSettingsUi and then rebind its views so they show the new file.
 *
 * Builds the app's settings screen. On view creation it copies every stored preference from the
 * SettingsStore into checkboxes, radios, switches and sliders, and attaches listeners that write
 * each change straight back to the store. Many toggles also schedule or cancel background work:
 * reminder and voice workers, voice alarms, prayer alerts, the nightly job and announcements. In
 * each of these listeners the new value is stored first and only then is the scheduler called. Two
 * blocks are built in code at run time, the four-button voice test box and the four-column
 * navigation grid, and a view tag keeps each from being inserted twice. refreshState and the
 * choice between one section and the grid run last, after every listener is attached.
 *
 * Builds a gender and reminder-voice panel inside the reminders settings screen at runtime, and
 * keeps its chips coloured to match the stored settings. installVoicePanel creates the views once,
 * saves references in the panel fields, inserts the panel before the switchIqama row and then
 * calls paintVoicePanel. Chip taps go to setPanelGender or setPanelVoice, and setPanelGender
 * repaints through paintVoicePanel. Painting reads SettingsStore and the effective gender every
 * time, so the panel shows stored values, not the history of taps. Companion helpers take the
 * fragment as a parameter to toggle visibility, open links and sections, and style one chip.
 *
 * Drives a settings screen whose scroll view holds one flat column of child views, and switches
 * between a grid of section entries and a single section by hiding children. showGridOnly and
 * showOnlySection both walk the same column and only ever set children to GONE. A small panel note
 * and a Toast report voice changes, and the narrator voice may be changed only for the female
 * gender. Separate dialogs ask for exact-alarm and battery-optimisation exemptions, one dialog per
 * call, and list support methods whose values can be copied.
 *
 * Runs the reminder settings screen. refreshState copies SettingsStore values into the view
 * binding: the enable switch, interval, order, category boxes, item summary and quiet hours. The
 * item and hour dialogs write their result back to settings, then call refreshState so the screen
 * matches. Audio plays on two paths: playClip keeps one MediaPlayer in a field, while the preview
 * dialog keeps its own player in holders that its rows and stopAll share. onDestroyView releases
 * both players, closes the OwnerGate session and drops the binding, so binding reads go through
 * the nullable _b.
 *
 * Builds the preview and test controls of the reminders tab. Audio previews share one player box,
 * one key box and a key-to-button map, so every row's click toggles the same playback and relabels
 * its own button. Slider changes are debounced before a short volume sample plays. A test run
 * posts a real notification and plays a real voice clip, then reports both results in one dialog
 * along with the notification-permission state. Widget pinning goes through the system where it is
 * supported and falls back to written steps.
 */
package com.elmetia.app.ui

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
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
import com.elmetia.app.databinding.FragmentRemindersBinding
import com.elmetia.app.prayer.AdhanScheduler
import com.elmetia.app.prayer.DndMode
import com.elmetia.app.prayer.NextPrayerWidget
import com.elmetia.app.remind.ClipPreview
import com.elmetia.app.remind.NightTatar
import com.elmetia.app.remind.PrayerAlerts
import com.elmetia.app.remind.ReminderWorker
import com.elmetia.app.remind.SelfTest
import com.elmetia.app.remind.VoiceAlarmScheduler
import com.elmetia.app.remind.VoiceClips
import com.elmetia.app.remind.VoiceReminderWorker
import com.elmetia.app.remind.VolumePreview
import com.elmetia.app.remote.RemoteAudios
import com.elmetia.app.update.AppUpdate
import com.elmetia.app.util.FollowLinks
import com.elmetia.app.util.Links
import com.elmetia.app.util.Num
import com.elmetia.app.util.SafeAlarm
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Keeps the preview player, the category checkboxes and the category ids alive between
 * onViewCreated and the helper methods that read them.
 *
 * Every helper swallows Throwable, so a missing view, a detached fragment or a failed system call
 * ends that helper quietly instead of crashing the screen.
 *
 * بنفكّرك — تبويب «التذكير».
 */
class RemindersFragment : Fragment() {

    /**
     * Nullable, so installVoicePanel can stop early through the safe call when no binding is held.
     * While this is null, the visibility helpers return at once and change nothing.
     * Nulled in onDestroyView; code that may run after that reads it and returns early when null.
     */
    private var _b: FragmentRemindersBinding? = null
    /**
     * Throws IllegalStateException whenever _b is null, which is before onCreateView and after the
     * binding is released, so asynchronous callbacks check _b first.
     */
    private val b get() = checkNotNull(_b)
    /**
     * Assigned in onCreateView, and reading it before then throws.
     * Must be assigned before onViewCreated runs, because the first settings read there
     * (appFontKey) would otherwise throw UninitializedPropertyAccessException.
     * Must be assigned before refreshState or either picker runs, or access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var settings: SettingsStore
    /**
     * Maps each category id to its checkbox. Every checkbox listener rebuilds the enabled set from
     * the whole map, so the stored set mirrors all checked boxes and not only the one that
     * changed.
     */
    /** مرجع مربعات «الفئات» — مفتاح→مربع وقائمة كل المفاتيح. */
    private val catViews = HashMap<String, CheckBox>() // معرّف الفئة -> مربع تفعيلها
    /**
     * Filled from the repository's categories in onViewCreated, and empty until then.
     */
    private var allCatIds: List<String> = emptyList()

    // معاينة الصوت
    private var player: MediaPlayer? = null
    // مُشغّل معاينة الصوت.
    /**
     * Created in onViewCreated for the iqama previews. Its callback receives the key that is now
     * playing, or null, and relabels all three preview buttons.
     */
    private var clipPreview: ClipPreview? = null

    // لوحة اختيار نوع التذكير
    // عناصر لوحة النوع وصوت التذكيرات المبنية برمجياً.
    /**
     * View id added to the sounds section's id set; while it is 0, the sounds set just gains the
     * entry 0.
     */
    private var voicePanelId: Int = 0
    /**
     * Assigned once by installVoicePanel and read by paintVoicePanel. They are all null until the
     * panel is built, so painting before that does nothing through the null-safe calls.
     */
    private var panelVoiceGroup: LinearLayout? = null
    private var panelVoiceMale: TextView? = null
    private var panelVoiceFemale: TextView? = null
    private var panelGenderMale: TextView? = null
    private var panelGenderFemale: TextView? = null
    /**
     * Optional note view used by sayPanel; when it is null, only the Toast is shown.
     */
    private var panelNote: TextView? = null
    private var panelTypeValue: TextView? = null

    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                // The disabled flag is saved and the scheduled work is cancelled before
                // refreshState, so the redrawn screen shows reminders as off.
                settings.remindersEnabled = false
                ReminderWorker.cancel(requireContext())
                Toast.makeText(
                    requireContext(),
                    "بدون إذن الإشعارات لن تصلك التذكيرات، التذكير متوقف",
                    Toast.LENGTH_LONG
                ).show()
                refreshState()
            }
        }

    // إعدادات المالك: اختيار الصورة والصوت
    private val ownerImagePick =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val ctx = context ?: return@registerForActivityResult
            // uri is null when the user cancels the picker. The _b check stops b from throwing if
            // the view was destroyed in the meantime.
            if (uri != null && _b != null) { RemoteSettingsUi.onImagePicked(ctx, uri); RemoteSettingsUi.bind(ctx,
                b.remoteEnabled, b.remoteStatus, b.remoteOwnerBox,
                OwnerAudioPickImage(this), OwnerImagePickImage(this), true) }
        }
    private val ownerAudioPick =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val ctx = context ?: return@registerForActivityResult
            if (uri != null && _b != null) { RemoteSettingsUi.onAudioPicked(ctx, uri); RemoteSettingsUi.bind(ctx,
                b.remoteEnabled, b.remoteStatus, b.remoteOwnerBox,
                OwnerAudioPickAudio(this), OwnerImagePickAudio(this), true) }
        }
    internal fun launchOwnerImagePick() { ownerImagePick.launch(arrayOf("image/*")) }
    internal fun launchOwnerAudioPick() { ownerAudioPick.launch(arrayOf("audio/*")) }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned view itself.
        _b = FragmentRemindersBinding.inflate(inflater, container, false)
        settings = SettingsStore(requireContext())
        applyChosenFont(b.root)
        return b.root
    }

    /**
     * Wires every control in one pass. Initial values are set before most listeners are attached,
     * so setting them does not trigger writes or rescheduling.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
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
                    settings.setEnabledCategories(picked)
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
        b.switchEnable.isChecked = settings.remindersEnabled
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
        // توحيد حجم بطاقات شبكة التنقّل
        try { (b.root.getChildAt(0) as? ViewGroup)?.let { SettingsGrid.install(it) } } catch (_: Throwable) {}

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
                    OnViewCreatedAudioPick(this), OnViewCreatedImagePick(this), true) }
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
            applyNightMode(sel)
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

    /**
     * يبني لوحة النوع وصوت التذكيرات ويُدرجها في حاوية الإعدادات قبل مفتاح
     * الإقامة، مرة واحدة فقط (يُعرف وجودها بالوسم "voice_panel").
     */
    private fun installVoicePanel() {
        // The outer catch swallows every failure, so a missing view or a theme problem leaves the
        // screen without the panel instead of crashing it.
        try {
            // The scroll view's first child is taken as the container. With no binding, or no
            // child, the method returns before building anything.
            val bodyView = _b?.settingsScroll?.getChildAt(0) ?: return
            val body = bodyView as? ViewGroup ?: return
            // The "voice_panel" tag turns a second call into a no-op, so the panel is never
            // inserted twice.
            if (body.findViewWithTag<View>("voice_panel") != null) return
            val ctx = requireContext()
            val d = resources.displayMetrics.density
            // Converts dp to whole pixels by truncation; at density 2.75, dp(18f) is 49.5 and
            // becomes 49.
            fun dp(v: Float) = (v * d).toInt()
            // لون من سمة التطبيق، وإلا اللون الاحتياطي.
                fun theme(attr: Int, fallback: Int): Int = try {
                    val tv = TypedValue()
                    if (ctx.theme.resolveAttribute(attr, tv, true)) {
                        if (tv.resourceId != 0) ContextCompat.getColor(ctx, tv.resourceId) else tv.data
                    } else fallback
                } catch (_: Throwable) { fallback }
            val instrColor = theme(
                com.google.android.material.R.attr.colorOnBackground, 0xFF1B1B1B.toInt()
            )
            val mutedColor = theme(
                com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF40534B.toInt()
            )

            fun label(t: String, sp: Float, c: Int, padBottomDp: Float): TextView =
                TextView(ctx).apply {
                    text = t
                    textSize = sp
                    setTextColor(c)
                    setPadding(0, 0, 0, dp(padBottomDp))
                }
            // All chips share one look, and the 8dp end margin spaces neighbouring chips. Each tap
            // handler is wrapped, so an exception it throws never reaches the click dispatch.
            fun chip(t: String, onTap: () -> Unit): TextView =
                TextView(ctx).apply {
                    text = t; textSize = 15f; gravity = Gravity.CENTER
                    setPadding(dp(18f), dp(10f), dp(18f), dp(10f))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = dp(8f) }
                    setOnClickListener { try { onTap() } catch (_: Throwable) { } }
                }

            val panel = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                tag = "voice_panel"
                id = View.generateViewId()
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setPadding(0, dp(20f), 0, dp(4f))
            }
            // Keeps the generated id of the panel that is about to be inserted.
            voicePanelId = panel.id

            panel.addView(label("النوع", 15f, mutedColor, 6f))
            // القيمة الحالية للنوع.
            panelTypeValue = TextView(ctx).apply {
                textSize = 16f
                setTextColor(instrColor)
                setPadding(0, 0, 0, dp(6f))
            }
            panel.addView(panelTypeValue)
            val gRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.START
            }
            val gMale = chip("ذكر") { setPanelGender("male") }
            val gFemale = chip("أنثى") { setPanelGender("female") }
            gRow.addView(gMale); gRow.addView(gFemale)
            panel.addView(gRow)
            panelGenderMale = gMale; panelGenderFemale = gFemale
            // صف اختيار النوع لا يظهر إلا حين تكون بوابة المالك مفتوحة.
            try {
                // Gender-row visibility is decided only at build time, from OwnerGate. If the
                // check throws, the row stays hidden, and paintVoicePanel never changes it
                // afterwards.
                gRow.visibility = if (OwnerGate.isOpen(ctx)) View.VISIBLE else View.GONE
            } catch (_: Throwable) { gRow.visibility = View.GONE }
            panel.addView(label(
                "النوع بيغيّر شكل التطبيق وبعض المحتوى.",
                12f, mutedColor, 14f
            ))

            // صوت التذكيرات: أنثى أو رجالي.
            val vGroup = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            vGroup.addView(label("صوت التذكيرات", 15f, mutedColor, 6f))
            val vRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.START }
            // The female chip passes false and the male chip passes true, matching
            // voiceMaleNarrator, which paintVoicePanel treats as true for the male voice.
            val vFemale = chip("أنثى") { setPanelVoice(false) }
            val vMale = chip("رجالي") { setPanelVoice(true) }
            vRow.addView(vFemale); vRow.addView(vMale)
            vGroup.addView(vRow)
            vGroup.addView(label(
                "التذكيرات بتجيلك بصوت أنثى، وتقدري تسمعيها بصوت رجالي وترجعي في أي وقت.",
                12f, mutedColor, 14f
            ))
            panel.addView(vGroup)
            panelVoiceGroup = vGroup
            panelVoiceFemale = vFemale; panelVoiceMale = vMale

            // سطر ملاحظة مخفي مبدئياً.
            val note = label("", 13f, instrColor, 2f)
            note.visibility = View.GONE
            panel.addView(note)
            panelNote = note

            // تُدرج اللوحة قبل مفتاح الإقامة إن وُجد، وإلا في آخر الحاوية.
            val anchor = try { body.indexOfChild(b.switchIqama) } catch (_: Throwable) { -1 }
            if (anchor >= 0) body.addView(panel, anchor) else body.addView(panel)
            // Painting comes last because it reads the panel fields assigned above.
            paintVoicePanel()
        } catch (_: Throwable) { /* تصميم إضافي — لا يُسقط اللوحة */ }
    }

    /** يُلوّن اللوحة حسب النوع الحالي وصوت التذكيرات المختار. */
    private fun paintVoicePanel() {
        // When the fragment has no attached context, or SettingsStore cannot be created, nothing
        // is repainted.
        val ctx = context ?: return
        val s = try { SettingsStore(ctx) } catch (_: Throwable) { return }
        // Same lookup as theme() in installVoicePanel; the result is the text colour for
        // unselected chips.
        val instrColor = try {
            val tv = TypedValue()
            if (ctx.theme.resolveAttribute(
                    com.google.android.material.R.attr.colorOnSurfaceVariant, tv, true)) {
                if (tv.resourceId != 0) ContextCompat.getColor(ctx, tv.resourceId) else tv.data
            } else 0xFF40534B.toInt()
        } catch (_: Throwable) { 0xFF40534B.toInt() }
        val accent = 0xFF1B6B45.toInt()
        val density = resources.displayMetrics.density

        // The gender comes from effectiveGender, not straight from s.gender. Any value other than
        // "female" or "male" shows the not-set text and leaves both gender chips unselected.
        val gt = SettingsStore.effectiveGender(ctx)
        try {
            panelTypeValue?.text = if (gt == "female") "أنثى"
                else if (gt == "male") "ذكر"
                else "لم يُحدَّد بعد"
        } catch (_: Throwable) { }
        paintVoicePanelPaint(instrColor, density, accent, panelGenderMale, gt == "male") // الشكل الذكر
        paintVoicePanelPaint(instrColor, density, accent, panelGenderFemale, gt == "female") // الشكل الأنثوي

        // صوت التذكيرات لا يظهر إلا للنوع أنثى.
        val showVoiceGroup = gt == "female"
        panelVoiceGroup?.visibility = if (showVoiceGroup) View.VISIBLE else View.GONE
        // Exactly one voice chip is selected: the female chip when voiceMaleNarrator is false, the
        // male chip when it is true.
        paintVoicePanelPaint(instrColor, density, accent, panelVoiceFemale, !s.voiceMaleNarrator)
        paintVoicePanelPaint(instrColor, density, accent, panelVoiceMale, s.voiceMaleNarrator)
    }

    /**
     * يحفظ النوع المختار من اللوحة؛ وإن لم تكن بوابة المالك مفتوحة يحفظه
     * نوعاً للحساب أيضاً ويُكمل في الخلفية.
     */
    private fun setPanelGender(value: String) {
        // A tap on a detached fragment is ignored.
        val ctx = context ?: return
        try {
            val s = SettingsStore(ctx)
            // gender is always written; accountGender is written as well only when OwnerGate
            // reports closed.
            s.gender = value
            val notOwner = !OwnerGate.isOpen(ctx)
            if (notOwner) {
                s.accountGender = value
            }
            // The repaint comes after the writes so paintVoicePanel reads the new value; sayPanel
            // then reports the change.
            paintVoicePanel()
            sayPanel(if (value == "female") "تم التغيير إلى: أنثى." else "تم التغيير إلى: ذكر.")
            if (notOwner) {
                val appCtx = ctx.applicationContext
                Thread {
                    try { SettingsStore(appCtx).accountGender = value } catch (_: Throwable) { }
                }.start()
            }
        } catch (_: Throwable) { }
    }

    companion object {
        /**
         * Maps the stored mode 1, 2 and 0 to the AppCompat night modes; MainActivity applies it at
         * start too. The global default is set only when it differs, because setting it recreates
         * running activities.
         */
        fun applyNightMode(sel: Int) {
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

        /**
         * Equal-width row cell: zero width with weight 1 makes siblings share the row evenly. At
         * density 3 the end margin is 24 px.
         */
        private fun onViewCreatedCell(density: Float) =
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = (8 * density).toInt()
            }

        /**
         * Always shows the interval group. The hint is set inside its own try, so a failure there
         * still leaves the group visible.
         */
        private fun onViewCreatedApplyVoiceMode(fragment: RemindersFragment) {
            fragment.b.voiceIntervalGroup.visibility = View.VISIBLE
            try {
                fragment.b.voiceIntervalHint.visibility = View.VISIBLE
                fragment.b.voiceIntervalHint.text =
                    "الفواصل الأقل من ١٥ دقيقة تعمل بتنبيه دقيق، وقد تتأخر قليلًا إذا فرض النظام توفيرًا قويًا للبطارية."
            } catch (_: Throwable) { }
        }

        /**
         * tatarState is visible only while NightTatar reports not ready.
         */
        private fun onViewCreatedShowTatarState(fragment: RemindersFragment) {
            val ready = NightTatar.isReady(fragment.requireContext())
            fragment.b.tatarState.visibility =
                if (ready) View.GONE else View.VISIBLE
        }

        /**
         * Posting runs the scroll after the current layout pass, when positions are settled. The
         * 16 offset is in raw pixels: a target top of 10 gives -6, which is clamped to 0.
         */
        private fun onViewCreatedJump(fragment: RemindersFragment, target: View) {
            fragment.b.settingsScroll.post {
                val y = fragment.topOf(target) - 16
                fragment.b.settingsScroll.smoothScrollTo(0, y.coerceAtLeast(0))
            }
        }

        /** يفتح قسم الإعدادات المطلوب. */
        private fun onViewCreatedOpen(fragment: RemindersFragment, section: String) {
            SettingsSectionActivity.open(fragment.requireContext(), section)
        }

        /**
         * Unlike theme() in installVoicePanel, this has no fallback. When the attribute does not
         * resolve, tv.data is returned as it stands.
         */
        private fun onViewCreatedColor(fragment: RemindersFragment, attr: Int): Int {
            val tv = TypedValue()
            fragment.requireContext().theme.resolveAttribute(attr, tv, true)
            return if (tv.resourceId != 0) ContextCompat.getColor(fragment.requireContext(), tv.resourceId)
            else tv.data
        }

        /**
         * Shows or hides all five activation views together, so they always share one state.
         */
        private fun onViewCreatedSetPanelVisible(fragment: RemindersFragment, visible: Boolean) {
            val v = if (visible) View.VISIBLE else View.GONE
            fragment.b.activationTitle.visibility = v
            fragment.b.activationCode.visibility = v
            fragment.b.btnActivate.visibility = v
            fragment.b.activationStatus.visibility = v
            fragment.b.jumpCodes.visibility = v
        }

        /**
         * The default choice shows the fixed text "إيقاف". Any other label is looked up in the
         * map, falling back to the label itself. Example: with labels {"a" to "X"} and default
         * "b", label "b" gives "إيقاف", "a" gives "X" and "z" gives "z".
         */
        internal fun onViewCreatedIqamaLabel(labels: Map<String, String>, label: String, default: String?): String {
            return if (default == label) "إيقاف"
            else labels[label] ?: label
        }

        /** يربط الصف بفتح الرابط، ويخفيه إن لم يوجد رابط. */
        private fun onViewCreatedOpenLink(fragment: RemindersFragment, row: View, url: String?) {
            // A null url hides the row and attaches no listener.
            if (url == null) {
                row.visibility = View.GONE; return
            }
            row.setOnClickListener {
                try {
                    fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) {
                    Toast.makeText(fragment.requireContext(), "لا يوجد تطبيق على الجهاز يفتح هذا الرابط.", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Status text is set only when Activation reports "all"; otherwise it is cleared to an
         * empty string.
         */
        private fun onViewCreatedShowActivation(fragment: RemindersFragment) {
            fragment.b.activationStatus.text =
                if (Activation.has(fragment.requireContext(), "all"))
                    "لوحة التحكم مفعَّلة على هذا الجهاز — لها أيقونتها الخاصة بجانب التطبيق."
                else ""
        }

        /**
         * RemoteSettingsUi receives the owner's audio and image picker launchers.
         */
        private fun onViewCreatedBindRemote(fragment: RemindersFragment) {
            RemoteSettingsUi.bind(
                fragment.requireContext(),
                fragment.b.remoteEnabled,
                fragment.b.remoteStatus,
                fragment.b.remoteOwnerBox,
                BindRemoteAudioPick(fragment),
                BindRemoteImagePick(fragment),
                true,
            )
        }

        /** يُلوّن حبّة: المختار مملوء، وغير المختار مطوّق ومفرغ. */
        private fun paintVoicePanelPaint(
            textOff: Int,
            d: Float,
            selBg: Int,
            tv: TextView?,
            selected: Boolean
        ) {
            // A null chip, meaning the panel was never built, is skipped.
            tv ?: return
            tv.setTextColor(if (selected) 0xFFFFFFFF.toInt() else textOff)
            // A selected chip gets white text on a solid selBg fill with a matching stroke. An
            // unselected chip gets textOff text, a transparent fill and a stroke whose alpha byte
            // is 0x55. At density 3 the corner radius is 42 px, and the stroke is 1.2×3 = 3.6,
            // truncated to 3 px.
            val bg = GradientDrawable().apply {
                cornerRadius = 14f * d
                setColor(if (selected) selBg else 0x00000000)
                setStroke((1.2f * d).toInt(), if (selected) selBg else 0x5540534B)
            }
            tv.background = bg
        }
    }

    // تبديل صوت الراوي (رجالي/أنثوي)؛ متاح فقط حين يكون الجنس الفعّال أنثى.
    private fun setPanelVoice(male: Boolean) {
        // Uses the nullable context rather than requireContext, so a call after detaching returns
        // before any work.
        val ctx = context ?: return
        try {
            // The male or female narrator choice is only stored when the effective gender is
            // exactly "female"; any other value ends the call with no write and no message.
            if (SettingsStore.effectiveGender(ctx) != "female") return
            // The store is written before paintVoicePanel and the announcement run, so both come
            // after the new choice is saved.
            SettingsStore(ctx).voiceMaleNarrator = male
            paintVoicePanel()
            sayPanel(if (male) "الصوت أصبح رجاليًا." else "الصوت أصبح أنثويًا.")
        } catch (_: Throwable) {}
    }

    // عرض رسالة في ملاحظة اللوحة مع Toast.
    private fun sayPanel(msg: String) {
        // The note update has its own try, so a failure here still lets the Toast in the next
        // block appear.
        try {
            panelNote?.text = msg
            panelNote?.visibility = View.VISIBLE
        } catch (_: Throwable) {}
        try {
            // requireContext throws once the fragment is detached; the catch turns that into no
            // Toast.
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {}
    }

    /**
     * إظهار قسم واحد فقط وإخفاء بقية العناصر.
     * sec: reminders | vibration (تُعامل كـ reminders) | theme | font | sounds | quiet | prayer | reading | appmsg؛ غير ذلك: الريموت والتفعيل.
     */
    private fun showOnlySection(sec: String) {
        try {
            val b = _b ?: return
            // Sections are direct children of the scroll view's first child; if that child is not
            // a ViewGroup, nothing is hidden.
            val group = b.settingsScroll.getChildAt(0) as? ViewGroup ?: return
            // "vibration" shares the reminders id set, so both keys give the same result.
            val key = if (sec == "vibration") "reminders" else sec
            // Any key not listed, including an empty string, falls to the remote and activation
            // set.
            val ids: Set<Int> = when (key) {
                "reminders" -> setOf(com.elmetia.app.R.id.hdr_adhkar_reminders, com.elmetia.app.R.id.sec_25,
                    com.elmetia.app.R.id.switch_voice, com.elmetia.app.R.id.sec_27,
                    com.elmetia.app.R.id.voice_options, com.elmetia.app.R.id.sec_29, com.elmetia.app.R.id.sec_30,
                    com.elmetia.app.R.id.switch_enable, com.elmetia.app.R.id.options_group,
                    com.elmetia.app.R.id.sec_5, com.elmetia.app.R.id.sec_6, com.elmetia.app.R.id.vibration_group,
                    com.elmetia.app.R.id.btn_device_guide)
                "reading" -> setOf(com.elmetia.app.R.id.switch_reader_auto,
                    com.elmetia.app.R.id.sec_19, com.elmetia.app.R.id.switch_tap_anywhere, com.elmetia.app.R.id.sec_21)
                "prayer" -> setOf(
                    com.elmetia.app.R.id.switch_iqama, com.elmetia.app.R.id.sec_36,
                    com.elmetia.app.R.id.sec_37, com.elmetia.app.R.id.iqama_sound_group, com.elmetia.app.R.id.sec_39,
                    com.elmetia.app.R.id.switch_alert_adhan, com.elmetia.app.R.id.sec_41,
                    com.elmetia.app.R.id.switch_alert_sunrise, com.elmetia.app.R.id.sec_43,
                    com.elmetia.app.R.id.switch_alert_sleep, com.elmetia.app.R.id.sec_45, com.elmetia.app.R.id.sec_46,
                    com.elmetia.app.R.id.sec_47, com.elmetia.app.R.id.btn_channel_sound,
                    com.elmetia.app.R.id.btn_prayer_settings, com.elmetia.app.R.id.btn_adhan_check,
                    com.elmetia.app.R.id.btn_preview_all_voices, com.elmetia.app.R.id.btn_add_widget)
                "quiet" -> setOf(com.elmetia.app.R.id.hdr_quiet,
                    com.elmetia.app.R.id.switch_play_over_silent, com.elmetia.app.R.id.sec_51,
                    com.elmetia.app.R.id.sec_52, com.elmetia.app.R.id.sec_53,
                    com.elmetia.app.R.id.sec_54, com.elmetia.app.R.id.sec_56)
                "sounds" -> setOf(com.elmetia.app.R.id.switch_mute_media, com.elmetia.app.R.id.sec_32,
                    com.elmetia.app.R.id.switch_welcome_voice, com.elmetia.app.R.id.sec_34) + voicePanelId
                "appmsg" -> setOf(com.elmetia.app.R.id.switch_announcements, com.elmetia.app.R.id.sec_4)
                "font" -> setOf(com.elmetia.app.R.id.hdr_font, com.elmetia.app.R.id.font_group)
                "theme" -> setOf(com.elmetia.app.R.id.hdr_theme, com.elmetia.app.R.id.theme_group,
                    com.elmetia.app.R.id.mode_title, com.elmetia.app.R.id.mode_group, com.elmetia.app.R.id.mode_note)
                else -> setOf(com.elmetia.app.R.id.remote_title, com.elmetia.app.R.id.remote_enabled,
                    com.elmetia.app.R.id.remote_privacy, com.elmetia.app.R.id.remote_status,
                    com.elmetia.app.R.id.remote_owner_box,
                    com.elmetia.app.R.id.activation_title, com.elmetia.app.R.id.activation_code,
                    com.elmetia.app.R.id.btn_activate, com.elmetia.app.R.id.activation_status,
                    com.elmetia.app.R.id.btn_follow_entry, com.elmetia.app.R.id.btn_follow_facebook,
                    com.elmetia.app.R.id.btn_follow_youtube, com.elmetia.app.R.id.btn_support, com.elmetia.app.R.id.btn_contact, com.elmetia.app.R.id.btn_licenses, com.elmetia.app.R.id.btn_check_update)
            }
            // Children whose id is in the chosen set are not touched, so they keep whatever
            // visibility they already had; this loop only hides.
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                when {
                    // إظهار القسم يخفي شبكة الإعدادات (المعلَّمة بالوسم) دائماً
                    child.tag == "settings_grid" -> child.visibility = View.GONE

                    // A child with no id (-1) can never match the set, so it is always hidden. For
                    // example, an unlabelled divider with id -1 becomes GONE for every section.
                    child.id == -1 || child.id !in ids -> child.visibility = View.GONE
                }
            }
        } catch (_: Throwable) {}
    }

    /** إخفاء كل العناصر ما عدا قائمة الأقسام الرئيسية (الشبكة). */
    private fun showGridOnly() {
        try {
            val b = _b ?: return
            // Uses the same column lookup as showOnlySection, so both helpers act on the same
            // children.
            val group = b.settingsScroll.getChildAt(0) as? ViewGroup ?: return
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                // The inverse of the section case: only the child tagged "settings_grid" is
                // skipped, and every other child is set to GONE.
                if (child.tag != "settings_grid") child.visibility = View.GONE
            }
        } catch (_: Throwable) {}
    }

    // ثبات التذكير: Exact Alarm (Android 12+) + استثناء البطارية — لكي لا يؤخّر
    // تحسينُ طاقة النظام الجرسَ الصوتيّ عن وقته. نشرح ونفتح إعدادات النظام.
    private fun askReliabilityPermissions() {
        // requireContext sits outside the try, so calling this while detached throws to the
        // caller.
        val ctx = requireContext()
        try {
            // canScheduleExactAlarms and the exact-alarm settings action exist only from API 31,
            // so older devices skip straight to the battery check.
            if (Build.VERSION.SDK_INT >= 31) {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The dialog appears only when the permission is missing; if it is already
                // granted, the battery check runs in the same call.
                if (!am.canScheduleExactAlarms()) {
                    MaterialAlertDialogBuilder(ctx)
                        .setTitle("السماح بالمنبّهات الدقيقة")
                        .setMessage("لكي يعمل التذكير الصوتي في وقته والشاشة مغلقة، يجب السماح للتطبيق بالمنبّهات والتذكيرات. سنفتح لك الشاشة، فعّل السماح.")
                        .setPositiveButton("افتح الإعدادات") { _, _ ->
                            try {
                                startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${ctx.packageName}")))
                            } catch (_: Throwable) {}
                        }
                        .setNegativeButton("لاحقًا", null).show()
                    // Returning here means the battery dialog waits for a later call, after the
                    // exact-alarm permission is granted.
                    return  // نافذة واحدة في كل مرة
                }
            }
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // The dialog appears only when the app is not yet exempt; if it is exempt, the method
            // ends with no dialog.
            if (!pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
                MaterialAlertDialogBuilder(ctx)
                    .setTitle("استثناء من توفير البطارية")
                    .setMessage("بعض الأجهزة (سامسونج خصوصًا) توقف التطبيقات في الخلفية فيتأخر التذكير. سنفتح لك قائمة البطارية: ابحث عن «بنفكّرك» واختر «بدون قيود» أو «عدم التحسين».")
                    .setPositiveButton("افتح الإعدادات") { _, _ ->
                        try {
                            // The package URI targets this app's own exemption request.
                            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")))
                        } catch (_: Throwable) {
                            // If the per-app request cannot be started, the general
                            // battery-optimisation list opens instead; if that also fails, nothing
                            // happens.
                            try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Throwable) {}
                        }
                    }
                    .setNegativeButton("لاحقًا", null).show()
            }
        } catch (_: Throwable) {}
    }

    // نافذة الدعم: تفسّر فكرة التطبيق المجاني وتعرض أرقام الدعم (نسخ بضغطة).
    private fun showSupportDialog() {
        val ctx = requireContext()
        // Converts dp to pixels with the screen density. For example, at density 2.0 the side and
        // top padding is 40 px and the bottom padding 8 dp becomes 16 px.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, (8 * resources.displayMetrics.density).toInt())
        }
        col.addView(TextView(ctx).apply {
            text = "التطبيق مجاني بالكامل وسيبقى مجانيًا. إن أحببت دعمنا لنتمكن من المتابعة وتطوير التطبيق:"
            textSize = 15f
        })
        // عرض القيم صراحةً + نسخ بضغطة.
        Links.SUPPORT_METHODS.forEach { m ->
            col.addView(TextView(ctx).apply {
                // Each method gets a dimmed label line with 14 dp of space above it, which
                // separates entries in the list.
                text = m.label; textSize = 12f; alpha = 0.6f
                setPadding(0, (14 * resources.displayMetrics.density).toInt(), 0, 0)
            })
            col.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                addView(TextView(ctx).apply {
                    text = m.displayValue; textSize = 20f; setTextIsSelectable(true)
                    // Width 0 with weight 1 lets the value take all width the copy button leaves
                    // free in the row.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
                // The theme overlay wrapper and the outlined-button style attribute are passed as
                // the context and default style of the button.
                addView(GlassButton(ContextThemeWrapper(ctx, com.elmetia.app.R.style.ThemeOverlay_ActionButton), null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    text = "نسخ"; textSize = 11f
                    setOnClickListener {
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The clipboard receives copyValue, not the displayValue shown, and the
                        // clip is labelled with the method's label.
                        cm.setPrimaryClip(ClipData.newPlainText(m.label, m.copyValue))
                        Toast.makeText(ctx, "تم نسخ الرقم", Toast.LENGTH_SHORT).show()
                    }
                })
            })
        }
        // The dialog has only a close button; copying happens inside the custom view and does not
        // dismiss the dialog.
        MaterialAlertDialogBuilder(ctx)
            .setTitle("ادعمنا \u2764")
            .setView(col)
            .setNegativeButton("إغلاق", null).show()
    }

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
        val b = _b ?: return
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
        _b = null
    }

    /** موضع عنصر نسبة إلى الحاوية التمريرية. */
    private fun topOf(v: View?): Int {
        // Adds each ancestor's top offset up to the scroll container; if v is outside it, the loop
        // runs up to the root.
        var y = 0; var cur: View? = v
        while (cur != null && cur != binding_scroll()) { y += cur.top; cur = cur.parent as? View }
        return y
    }

    private fun binding_scroll(): View? = _b?.settingsScroll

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
                addRow(ctx, rows, panel, playing, mp, dp, clip.key, clip.text, RawVoicePreviewSource(ctx, resourceId))
            }
        }
        // Remote keys carry a "remote_" prefix, which is stripped to look up the audio record.
        // Only a downloaded file that exists gets a playable row; otherwise a plain text line is
        // shown.
        remoteClips.forEach { clip ->
            val audio = RemoteAudios.byId(ctx, clip.key.removePrefix("remote_"))
            val file = audio?.file
            if (file != null && file.isFile) {
                addRow(ctx, rows, panel, playing, mp, dp, clip.key, clip.text, FileVoicePreviewSource(file))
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

    /**
     * تشغيل مقطع صوتي كاملاً، أو إيقافه إذا كان هو ذاته قيد التشغيل (زرّ تبديل).
     * يُدير الأزرار عبر [rows]: زرّ المُشغَّل يُظهر «إيقاف»، وينتهي تلقائياً عند انتهاء المقطع.
     */
    private fun play(playing: Ref.ObjectRef<String?>, mp: Ref.ObjectRef<MediaPlayer?>, rows: HashMap<String, MaterialButton>, key: String, setSource: (MediaPlayer) -> Unit) {
        // Pressing the row that is already playing only stops it; any other key first stops
        // whatever is playing, so at most one clip sounds at a time.
        if (playing.element == key) { stopAll(mp, playing, rows); return }
        stopAll(mp, playing, rows)
        try {
            MediaPlayer().also { mp.element = it }.apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                // The caller must set the data source here, because MediaPlayer refuses prepare()
                // until it has one.
                setSource(this)
                // prepare() is synchronous, so a bad source throws here and lands in the catch
                // before anything is marked as playing.
                prepare()
                setOnCompletionListener { stopAll(mp, playing, rows) }
                setOnErrorListener { _, _, _ -> stopAll(mp, playing, rows); true }
                start()
            }
            // The key and the button label change only after start() returns, so a failed start
            // never leaves a row showing the stop label.
            playing.element = key
            rows[key]?.text = "إيقاف"
        } catch (_: Throwable) { stopAll(mp, playing, rows) }
    }

    /** يضيف زرّ معاينة لمقطع صوتي: الضغط عليه يشغّل المقطع أو يوقفه. */
    private fun addRow(
        ctx: Context, rows: HashMap<String, MaterialButton>, container: LinearLayout,
        playing: Ref.ObjectRef<String?>, mp: Ref.ObjectRef<MediaPlayer?>,
        d: Float, key: String, label: String, setSource: (MediaPlayer) -> Unit,
    ) {
        val listen = GlassButton(ctx).apply {
            text = label
            // The tag holds the original label, apart from the text that play() replaces while a
            // clip is running.
            tag = label
            textSize = 13f
            isAllCaps = false
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setOnClickListener { play(playing, mp, rows, key, setSource) }
        }
        // Registering the button under its key is what lets play() find and relabel it.
        rows[key] = listen
        container.addView(listen, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            // The density factor turns 4 dp into pixels; with d = 2.75 this gives 11 px.
            bottomMargin = dp(4f, d)
        })
    }

    /**
     * يُضيف «الصلاة القادمة» إلى الشاشة الرئيسية: يطلب تثبيتها من النظام؛
     * وإن تعذّر ذلك، يشرح الإضافة يدوياً بكلمات بسيطة.
     */
    private fun addNextPrayerWidget() {
        val ctx = requireContext()
        var pinned = false
        try {
            // Pin requests exist only from API 26; on older devices pinned stays false and the
            // manual steps are shown.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val mgr = android.appwidget.AppWidgetManager.getInstance(ctx)
                if (mgr.isRequestPinAppWidgetSupported) {
                    // A true result means the launcher accepted the request and will ask the user
                    // to confirm, which is why the toast speaks of confirming.
                    pinned = mgr.requestPinAppWidget(
                        android.content.ComponentName(ctx, NextPrayerWidget::class.java), null, null)
                }
            }
        } catch (_: Throwable) { pinned = false }
        if (pinned) {
            Toast.makeText(ctx, "هيطلب منك تأكيد الإضافة على الشاشة الرئيسية.", Toast.LENGTH_LONG).show()
        } else {
            AlertDialog.Builder(ctx)
                .setTitle("إضافة ودجت الصلاة القادمة")
                .setMessage("١) اضغط مطوّل على مكان فاضي في الشاشة الرئيسية.\n" +
                        "٢) اختار «الودجت» أو «Widgets».\n" +
                        "٣) دوّر على «بنفكّرك» واختار «الصلاة القادمة».\n" +
                        "٤) اسحبه على الشاشة.")
                .setPositiveButton("تمام", null)
                .show()
        }
    }

    /** سلايدر حجم الصوت: عند التحريك يُسمَع مقطع قصير بعد مهلة قصيرة (debounce). */
    private fun wireVolumePreview(sl: Slider, rawName: String) {
        // The application context is captured once, so the delayed runnable never calls
        // requireContext() after the fragment may have detached.
        val app = requireContext().applicationContext
        val pending = Ref.ObjectRef<Runnable?>()
        sl.addOnChangeListener { slider, v, fromUser ->
            if (!fromUser) return@addOnChangeListener
            // Each new drag step cancels the preview still waiting, so a run of quick moves ends
            // in one preview 280 ms after the last move, using that move's value.
            pending.element?.let { slider.removeCallbacks(it) }
            val r = Runnable { VolumePreview.play(app, rawName, v) }
            pending.element = r
            slider.postDelayed(r, 280)
        }
        // ورفع الإصبع عن الشريط يُسمِع المعاينة أيضاً.
        // Lifting the finger plays the final value at once, without waiting for the delay.
        sl.addOnSliderTouchListener(VolumePreviewTouchListener(pending, app, rawName))
    }

    // تحويل قيمة بوحدة dp إلى بكسل بمعامل الكثافة [d].
    private fun dp(v: Float, d: Float): Int = (v * d).toInt()

    /**
     * اختبر التذكير الآن: يُري المستخدم نتيجتين منفصلتين —
     * ١) هل ظهر الإشعار فعلاً؟ (مع سبب واضح إن لم يظهر).
     * ٢) هل تم تشغيل الصوت؟ (أو لماذا تعذّر).
     * ويُذكّر بساعات الهدوء إن كنّا فيها الآن.
     */
    private fun testVoiceNow() {
        val ctx = requireContext()

        // إن كانت الإشعارات محجوبة، نعرض السبب مباشرة.
        val blocked = NotifyHealth.blockedReason(ctx)
        // When a blocking reason exists, no test notification is posted and no sound is played.
        if (blocked != null) {
            showTestLine(blocked)
            return
        }

        // ١) الإشعار.
        val notifLine = try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            val ch = com.elmetia.app.remind.VoiceReminderWorker.channelIdFor(ctx)
            // The channel is created before posting, because on API 26 and later a notification
            // sent to a missing channel is not shown.
            com.elmetia.app.remind.VoiceReminderWorker.ensureChannel(ctx)
            val n = androidx.core.app.NotificationCompat.Builder(ctx, ch)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(com.elmetia.app.util.NotifIcon.large(ctx))
                .setContentTitle("تجربة التذكير")
                .setContentText("إن ظهر هذا الإشعار وسمعت الصوت مرة واحدة، فكل شيء سليم.")
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            // The same id is passed to isPosted, so the check looks for this exact notification.
            nm.notify(9017, n)
            null
        } catch (e: Throwable) { "الإشعار ما اتبعتش (${e.javaClass.simpleName})." }

        // ٢) الصوت: أيّ استثناء يُعامَل كخطأ.
        val soundResult = try {
            // Whatever throws is turned into PlayResult.ERROR, so the result lines are still
            // built.
            com.elmetia.app.remind.VoiceReminderWorker.play(ctx, "adhkar_bismillah_1", false)
        } catch (_: Throwable) { com.elmetia.app.remind.VoiceReminderWorker.PlayResult.ERROR }

        val st = SettingsStore(ctx)
        // The current hour of the day is tested against the stored quiet window.
        val quiet = com.elmetia.app.data.ItemPicker.isQuietHour(
            java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY),
            st.quietStartHour, st.quietEndHour)

        val soundLine = if (soundResult == com.elmetia.app.remind.VoiceReminderWorker.PlayResult.OK)
            "والصوت اشتغل." else "لكن الصوت لم يعمل: ${com.elmetia.app.remind.VoiceReminderWorker.reasonAr(soundResult)}"

        val quietNote = if (quiet)
            "ملاحظة: نحن الآن في ساعات الهدوء (من ${st.quietStartHour} إلى ${st.quietEndHour})، والتذكير المجدول يتوقف فيها." else ""

        // The quiet-hours note is added on its own line, and only when it is non-empty.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isAdded) return@postDelayed
            val line = notifLine ?: if (NotifyHealth.isPosted(ctx, 9017)) "الإشعار اتبعت وظهر في شريط الإشعارات."
            else "لم يظهر الإشعار — النظام يرفض عرضه. افتح إعدادات الإشعارات من الزر أدناه."
            showTestLine(line + "\n" + soundLine + (if (quietNote.isNotEmpty()) "\n" + quietNote else ""))
        }, 400L)
    }

    /** يعرض نتيجة الاختبار + زرّ يفتح إعدادات الإشعارات على تطبيقنا لتفعيل القنوات. */
    private fun showTestLine(msg: String) {
        try {
            // The warning is chosen in order: a general block comes first, then a voice channel
            // switched off on its own, otherwise a confirmation that all is enabled.
            val warn = if (NotifyHealth.blockedReason(requireContext()) != null)
                "هناك ما يوقف الإشعارات — الزر أدناه يفتح الإعدادات." else {
                val off = NotifyHealth.channelOff(requireContext(),
                    "voice_reminders_v4" + DndMode.suffix(requireContext()))
                if (off) "إشعارات التطبيق مفتوحة، لكن قناة «التذكيرات الصوتية» مغلقة وحدها من إعدادات الإشعارات."
                else "الإذن ممنوح وإشعارات التطبيق مفتوحة."
            }
            // Any failure while building or showing the dialog is swallowed, for example
            // requireContext() throwing after the fragment has detached, and then no dialog
            // appears.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("نتيجة التجربة")
                .setMessage("$msg\n\n" + warn)
                .setPositiveButton("تمام", null)
                .setNeutralButton("إعدادات الإشعارات") { _, _ -> NotifyHealth.openSettings(requireContext()) }
                .show()
        } catch (_: Throwable) {}
    }

}
