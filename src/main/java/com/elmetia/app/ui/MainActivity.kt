/*
 * Runs the app's main screen: a bottom navigation bar that swaps fragments into one container, a
 * mini radio player bar, and a draggable avatar button. onCreate first asks CrashGuard whether the
 * last launch failed. If it did, it shows a plain recovery screen. Otherwise it marks a start, may
 * hand off to VerifyActivity, inflates the binding, schedules background workers and alarms, and
 * wires the tab listener. onResume ties the mini player to RadioService through miniListener,
 * starts a 15-minute presence ping on the main-looper handler, fetches the unread count off the
 * main thread, and steps the first-run permission flow; onStop takes the listener and the ping
 * back down. Many helpers check binding.isInitialized because the crash and verify paths return
 * from onCreate before binding is assigned.
 */
package com.elmetia.app.ui

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.elmetia.app.R
import com.elmetia.app.announce.AnnouncementWorker
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.ActivityMainBinding
import com.elmetia.app.prayer.AdhanScheduler
import com.elmetia.app.prayer.ClockWidget
import com.elmetia.app.radio.RadioService
import com.elmetia.app.remind.VoiceAlarmScheduler
import com.elmetia.app.remote.RemoteFlags
import com.elmetia.app.util.CrashGuard
import com.google.android.material.color.MaterialColors

import kotlin.math.hypot

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only on the normal path of onCreate; the crash-fallback and verify branches return
     * before it, so code that can run later tests isInitialized first.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * While true, the item listener returns true at once, without replacing the fragment or
     * changing currentTab.
     */
    private var revertingTab = false   // يمنع حلقة عند إرجاع التحديد يدوياً
    private var currentTab = R.id.nav_home  // آخر تبويب حقيقي (ليعود إليه زر المصحف)

    /**
     * Kept per activity instance, so a recreated activity starts at false again and its first
     * onResume may play the welcome.
     */
    private var welcomeDone: Boolean = false  // ترحيب صوتي مرة في كل جلسة

    // نبض حضور دوري كل 15 دقيقة ما دامت الشاشة ظاهرة
    private val presence = Handler(Looper.getMainLooper())
    /**
     * Every path that hides the button or starts a touch cancels this animator and sets it to
     * null.
     */
    private var fabBob: android.animation.ObjectAnimator? = null
    /**
     * Guards attachAvatarFabDrag so its listeners are installed only once per activity instance.
     */
    private var fabDragReady = false
    private var fabWasVisible = false
    /**
     * The pending runnable that hides the ✕ badge, kept so that a newer timer, a new drag or
     * closeAvatarFab can remove it from binding.root's queue.
     */
    private var fabBadgeHide: Runnable? = null
    /**
     * Reposts itself every 15 * 60 * 1000 = 900000 ms on the presence handler. The ping runs on a
     * new thread so the main looper never waits on the network, and errors are swallowed so the
     * chain goes on. Only removeCallbacks in onStop or startPresence ends it.
     */
    private val pingTick = object : Runnable {
        override fun run() {
            val ctx = applicationContext
            Thread { try { com.elmetia.app.remote.UsersApi.ping(ctx) } catch (_: Throwable) {} }.start()
            presence.postDelayed(this, 15 * 60 * 1000L)
        }
    }
    // إذن الإشعارات = الأساس (بدون إذن لا يصل تنبيه في الخلفية).
    val notifLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Setup advances whatever the user answered; the blocked-notifications dialog is tried
        // after that.
        runFirstRun(answered = true)      // الخطوة التالية من الإعداد الأول
        // بعد الرد على الإذن: حوار الإشعارات المحجوبة إن لزم.
        try { NotifyHealth.showBlockedDialog(this) } catch (_: Throwable) {}
    }
    // بعد إذن الموقع: احجز الأذان فور الحصول على الإحداثيات.
    private val locLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        try { com.elmetia.app.prayer.LocationAuto.refresh(this) } catch (_: Throwable) {}

        // The granted/denied map is ignored: the location refresh and every scheduling call below
        // run either way, each in its own try so one failure does not skip the rest, and
        // runFirstRun then moves setup on.
        try { com.elmetia.app.prayer.AdhanScheduler.scheduleAll(this) } catch (_: Throwable) {}
        try { com.elmetia.app.remind.ReminderWorker.ensure(this) } catch (_: Throwable) {}
        try {
            val st = com.elmetia.app.data.SettingsStore(this)
            st.migrateAdhanDefaultOnce()
        } catch (_: Throwable) {}
        try { com.elmetia.app.remind.VoiceReminderWorker.ensure(this) } catch (_: Throwable) {}
        try { com.elmetia.app.remind.Reminders.ensureAll(this) } catch (_: Throwable) {}
        runFirstRun(answered = true)
    }

    /** يجلب الرسائل، ويُظهر عدد غير المقروء شارةً على تبويب الرئيسة. */
    private fun loadPublicStrip() {
        try {
            // Returns when onCreate never reached inflation, since the badge work touches
            // binding.bottomNav.
            if (!::binding.isInitialized) return
            val ctx = applicationContext

            // The three network calls run in sequence on one background thread. The publicMessages
            // and boardQuota results are discarded here; only the unread total is carried to the
            // UI thread.
            Thread {
                try { com.elmetia.app.remote.UsersApi.publicMessages() } catch (_: Throwable) {}
                // المحادثات الواردة (غير المقروءة = عدد الشارة)
                var unread = 0
                try {
                    val arr = com.elmetia.app.remote.UsersApi.threads(ctx)
                    // Adds up the "unread" field of every thread object, counting a missing object
                    // or field as 0. For example, threads with 2, none and 3 give 5, and a null
                    // array leaves 0.
                    if (arr != null) for (i in 0 until arr.length()) unread += arr.optJSONObject(i)?.optInt("unread", 0) ?: 0
                } catch (_: Throwable) {}

                try { com.elmetia.app.remote.UsersApi.boardQuota(ctx) } catch (_: Throwable) {}
                runOnUiThread {
                    if (!::binding.isInitialized) return@runOnUiThread
                    try {
                        // A positive count shows a numeric badge on the home tab; zero removes the
                        // badge instead of showing 0.
                        if (unread > 0) {
                            val b = binding.bottomNav.getOrCreateBadge(R.id.nav_home)
                            b.number = unread
                            b.isVisible = true
                            // لون الشارة: خلفية داكنة + نص أبيض
                            b.backgroundColor = 0xFF2A3C42.toInt()
                            b.badgeTextColor = 0xFFFFFFFF.toInt()
                        } else binding.bottomNav.removeBadge(R.id.nav_home)
                    } catch (_: Throwable) {}
                }
            }.start()
        } catch (_: Throwable) {}
    }

    // يُحدّث آخر ظهور كل 15 دقيقة ما دام التطبيق مفتوحاً
    private fun startPresence() {
        try {
            // Only registered users get the worker, the open event and the ping.
            if (!com.elmetia.app.remote.UsersApi.isRegistered(this)) return
            com.elmetia.app.remote.PresenceWorker.schedule(this)

            val ctx = applicationContext
            // The once-per-day limit lives inside UsersApi; this only moves the call off the main
            // thread.
            Thread { try { com.elmetia.app.remote.UsersApi.openEventOncePerDay(ctx) } catch (_: Throwable) {} }.start()

            // onResume calls this on every return, so removing first keeps a single pingTick
            // chain; without it each resume would add another 15-minute loop. Posting without
            // delay sends the first ping right away.
            presence.removeCallbacks(pingTick)
            presence.post(pingTick)
        } catch (_: Throwable) {}
    }

    // شريط التشغيل المصغّر: يظهر فقط عند العمل، ويعرض الإذاعة الحالية فوق شريط التنقّل.
    private fun showMini(state: String) {
        if (!::binding.isInitialized) return
        // Any state other than exactly "stopped", such as "connecting", shows the bar.
        binding.miniPlayer.visibility = if (state == "stopped") android.view.View.GONE else android.view.View.VISIBLE
        try {
            val url = com.elmetia.app.radio.RadioService.currentUrl
            // Stations are (name, url) pairs. The name whose url equals currentUrl is shown, and
            // the generic radio label is used when none matches.
            val name = com.elmetia.app.radio.RadioService.allStations().firstOrNull { it.second == url }?.first
            binding.miniPlayerText.text = name ?: "الراديو"
        } catch (_: Throwable) {}
    }

    // تنقّل بين الإذاعات من الزرّين السابق/التالي في الشريط المصغّر.
    private fun stepStation(dir: Int) {
        try {
            val list = com.elmetia.app.radio.RadioService.allStations()
            if (list.isEmpty()) return
            val cur = list.indexOfFirst { it.second == com.elmetia.app.radio.RadioService.currentUrl }
            // An unknown current url is treated as index 0.
            val idx = (if (cur >= 0) cur else 0)
            // Adding list.size before the modulo keeps the index non-negative. With 5 stations,
            // index 0 and dir -1 give (0 - 1 + 5) % 5 = 4, the last station; index 4 and dir +1
            // give 0.
            val next = list[(idx + dir + list.size) % list.size]
            com.elmetia.app.radio.RadioService.currentUrl = next.second
            com.elmetia.app.radio.RadioService.currentKey = com.elmetia.app.radio.RadioService.stations().firstOrNull { it.third == next.second }?.first
            // currentUrl is switched before the stop, and the new name shows at once. start is
            // posted 700 ms later on binding.root, and the bar is then set to "connecting".
            com.elmetia.app.radio.RadioService.stop(this)
            binding.miniPlayerText.text = next.first
            binding.root.postDelayed({
                try { com.elmetia.app.radio.RadioService.start(this); showMini("connecting") } catch (_: Throwable) {}
            }, 700)
        } catch (_: Throwable) {}
    }

    /**
     * Acts only on intent data whose scheme and host match the check below and whose code
     * parameter is not blank. The code is trimmed and uppercased, so " ab12 " is stored as "AB12"
     * under pending_invite in the users_api preferences, and unregistered users are sent to
     * AccountActivity. The link is then taken off the intent, so later resumes do not handle it
     * again.
     */
    private fun handleInviteLink(intent: Intent?) {
        try {
            val data = intent?.data ?: return
            if (data.scheme != "elmetia" || data.host != "invite") return
            val code = data.getQueryParameter("code")?.trim()?.uppercase() ?: ""
            if (code.isEmpty()) return
            intent?.data = null

            getSharedPreferences("users_api", MODE_PRIVATE)
                .edit()
                .putString("pending_invite", code)
                .apply()

            if (!com.elmetia.app.remote.UsersApi.isRegistered(this)) {
                startActivity(Intent(this, com.elmetia.app.ui.AccountActivity::class.java))
            }
        } catch (_: Throwable) {
        }
    }
    /**
     * Undoes what onResume sets up: the ping chain, the live mini-player listener and the button
     * animation. Workers and alarms scheduled in onCreate are left in place.
     */
    override fun onStop() {
        super.onStop()
        try { presence.removeCallbacks(pingTick) } catch (_: Throwable) {}
        RadioService.miniListener = null          // إيقاف التحديث الحيّ عند الخروج من الشاشة
        try { fabBob?.cancel() } catch (_: Throwable) {}
        fabBob = null
    }


    override fun onResume() {
        super.onResume()
        // تحديث ويدجت الساعة
        try { ClockWidget.refresh(this) } catch (_: Throwable) {}

        try {
            // يربط الشريط المصغّر ويُحدّث حالته/اسمه عند كل دخول، ويتبع حالة الخدمة الحية.
            // إن لم يكن binding جاهزاً نتخطّى.
            if (::binding.isInitialized) {
                // Click listeners are set again on every resume; each assignment replaces the
                // previous listener, so they do not stack.
                binding.miniPlayerStop.setOnClickListener {
                    RadioService.stop(this)
                    showMini("stopped")
                }
                binding.miniPlayerPrev.setOnClickListener { stepStation(-1) }
                binding.miniPlayerNext.setOnClickListener { stepStation(+1) }
                // Draws the current state once right away; later changes arrive through
                // miniListener and are wrapped in runOnUiThread, so showMini always touches views
                // on the main thread.
                showMini(RadioService.state)
                RadioService.miniListener = { s -> runOnUiThread { showMini(s) } }
            }
        } catch (_: Throwable) {}
        // أعد جلب الإحداثيات إن لزم
        try { if (::binding.isInitialized) com.elmetia.app.prayer.LocationAuto.refresh(this) } catch (_: Throwable) {}
        // تثبيت تحديث معلّق إن وُجد
        try { com.elmetia.app.update.AppUpdate.checkPendingInstall(this) } catch (_: Throwable) {}
        // حالة الزرّ العائم
        try { refreshAvatarFab() } catch (_: Throwable) {}
        startPresence()
        loadPublicStrip()
        handleInviteLink(intent)
        // The flag is set before playback so that a failing player is not retried on later resumes
        // of this instance.
        if (!welcomeDone) { welcomeDone = true; try { WelcomeVoice.maybePlay(this) } catch (_: Throwable) {} }

        // ترتيب أسئلة الصلاحيات عند كل إطلاق/عودة، مؤجَّلاً خطوةً بعد الرسم (post).
        if (::binding.isInitialized) binding.root.post { runFirstRun() }
        // صحة الإشعارات: فحص عند العودة إلى التطبيق.
        if (::binding.isInitialized) binding.root.post {
            // Queued after the runFirstRun post above, so it runs second. ensureOnOpen receives
            // runFirstRun as its callback to re-enter setup.
            try { NotifyHealth.ensureOnOpen(this) { runFirstRun() } } catch (_: Throwable) {}
        }
    }

    // العربية حتمية: سياق أساسي عربي عبر util.Arabic.
    override fun attachBaseContext(newBase: android.content.Context) {
        // Wrapping happens before any resource lookup, so every string and layout of this activity
        // resolves against the wrapped context.
        super.attachBaseContext(com.elmetia.app.util.Arabic.wrap(newBase))
    }

    // الخطوة التالية من الإعداد الأول (الإشعارات ثم الموقع).
    private fun runFirstRun(answered: Boolean = false) {
        // FirstRun decides which permission to ask next. This is called from both launcher results
        // (answered) and from every resume, and its failures are swallowed.
        try { FirstRun.next(this, notifLauncher, locLauncher, answered) } catch (_: Throwable) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 0) درع الأعطال: لو تعطّل آخر إطلاق قبل اكتمال الإقلاع تُعرض شاشة التعافي بدل الواجهة.
        if (com.elmetia.app.util.CrashGuard.crashedLastLaunch(this)) {
            // super.onCreate must still be called on this path, since Android throws if it is
            // skipped. Nothing else is set up here: no crash handler, no binding, no workers.
            super.onCreate(savedInstanceState)
            showCrashFallback()
            return
        }
        // markStart pairs with startupCompleted, which is posted after the first draw near the end
        // of onCreate; crashedLastLaunch is checked before either.
        com.elmetia.app.util.CrashGuard.install(this)
        com.elmetia.app.util.CrashGuard.markStart(this)

        // 1) تطبيق الخط المختار من صفحة الإعدادات قبل رسم أي شاشة
        try { applyAppFont(this) } catch (_: Throwable) {}
        // 1b) الوضع الليلي/النهاري المحفوظ
        try { RemindersFragment.applyNightMode(com.elmetia.app.data.SettingsStore(this).nightMode) } catch (_: Throwable) {}
        // 1c) مزامنة اسم المالك المستعار
        try { com.elmetia.app.data.OwnerGate.syncAlias(this) } catch (_: Throwable) {}
        // 1d) تهيئة الإشعارات الفورية
        try { com.elmetia.app.push.Push.ensure(this) } catch (_: Throwable) {}
        // Font, alias and push setup run before super.onCreate; the verify check and the layout
        // inflation come after it.
        super.onCreate(savedInstanceState)

        // 1a) حارس التحقّق: يفتح شاشة التحقّق الإلزامية إن لزم ولم تكن مفتوحة بالفعل.
        try {
            // When verification is required and VerifyActivity is not already open, this activity
            // starts it and finishes without inflating, so binding stays uninitialized for any
            // later callbacks.
            if (com.elmetia.app.remote.UsersApi.needsVerify(this) && !com.elmetia.app.ui.VerifyActivity.isOpen) {
                startActivity(Intent(this, com.elmetia.app.ui.VerifyActivity::class.java))
                finish()
                return
            }
        } catch (_: Throwable) { /* التحقق اختياري — لا يعطّل الإقلاع */ }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // 1e) بدء المحتوى عن بُعد
        try {
            // versionCodeOf supplies the installed version code to RemoteContent.
            com.elmetia.app.remote.RemoteContent.start(this, com.elmetia.app.announce.AnnouncementWorker.versionCodeOf(this))
        } catch (_: Throwable) {}

        // طبّق الخط المختار على كل TextView في الواجهة.
        try { applyChosenFont(binding.root) } catch (_: Throwable) {}

        // تصغير نص تبويب "المصحف" ليتّسع في سطر واحد.
        try {
            // Posted so the nav bar has built its item views first. The loop walks two levels
            // (item views, then their children) and sets any TextView whose text contains the
            // Quran tab label to one line at 8 sp.
            binding.bottomNav.post {
                try {
                    val bv = binding.bottomNav
                    for (i in 0 until bv.childCount) {
                        val row = bv.getChildAt(i) as? android.view.ViewGroup ?: continue
                        for (j in 0 until row.childCount) {
                            val tv = row.getChildAt(j) as? android.widget.TextView ?: continue
                            if (tv.text?.contains("المصحف") == true) {
                                tv.maxLines = 1
                                tv.isSingleLine = true
                                tv.ellipsize = null
                                tv.textSize = 8f
                                tv.setPadding(0, 0, 0, 0)
                            }
                        }
                    }
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}

        // قرار الإعداد الأول
        try { FirstRun.decide(this) } catch (_: Throwable) {}
        // «جديد في التطبيق» — بعد قرار الإعداد الأول
        try { com.elmetia.app.ui.WhatsNew.maybeShow(this) } catch (_: Throwable) {}
        // عامل أمان الأذان
        com.elmetia.app.prayer.AdhanSafetyWorker.ensure(this)
        // مراقب الصمت الخلفي
        try { com.elmetia.app.prayer.SilentWatchdogWorker.ensure(this) } catch (_: Throwable) {}
        // The same scheduling sequence as the location result, run on every create so the alarms
        // exist even when no permission dialog appears.
        try { AdhanScheduler.scheduleAll(this) } catch (_: Throwable) {}
        try { com.elmetia.app.remind.ReminderWorker.ensure(this) } catch (_: Throwable) {}
        try { com.elmetia.app.data.SettingsStore(this).migrateAdhanDefaultOnce() } catch (_: Throwable) {}
        try { com.elmetia.app.remind.VoiceReminderWorker.ensure(this) } catch (_: Throwable) {}
        try { com.elmetia.app.remind.Reminders.ensureAll(this) } catch (_: Throwable) {}
        try { com.elmetia.app.remind.Reminders.ensureAll(this) } catch (_: Throwable) {}
        // جدولة عامل الإعلانات
        try { AnnouncementWorker.schedule(this) } catch (_: Throwable) {}
        com.elmetia.app.remote.InstallPing.pingInBackground(this)  // إحصاء التثبيت في الخلفية
        // إشعارات الرسائل
        try { com.elmetia.app.remind.MsgNotifyWorker.ensure(this) } catch (_: Throwable) {}
        // إشعارات الأصدقاء
        try { com.elmetia.app.remind.FriendNotifyWorker.ensure(this) } catch (_: Throwable) {}
        // صحة الإشعارات تُعالَج عند onResume (runFirstRun + ensureOnOpen).
        // تحقّق من توقيع النسخة
        try {
            // Only informs the user; startup continues whichever button is pressed.
            if (!com.elmetia.app.util.SignatureCheck.looksOfficial(this)) {
                com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setTitle("نسخة غير رسمية")
                    .setMessage("هذه النسخة من التطبيق لا تطابق التوقيع الرسمي لبنفكّرك. حمّل التطبيق من الصفحة الرسمية: https://official.example/")
                    .setPositiveButton("حسنًا", null).show()
            }
        } catch (_: Throwable) {}

        // Only while the container is empty: after recreation the fragment manager restores the
        // existing fragment, though none after the crash screen's retry. Home is loaded here only
        // when no "tab" extra is present; otherwise selectTabFrom below fires the listener, which
        // loads the fragment.
        val fresh = supportFragmentManager.findFragmentById(R.id.fragment_container) == null
        if (fresh) {
            // إن طُلب تبويب في الـintent يُختار لاحقاً؛ وإلا حمِّل الشاشة الرئيسة.
            val wantTab = intent?.getIntExtra("tab", 0) ?: 0
            if (wantTab == 0) show(HomeFragment(), "home")
        }
        // بعد أول رسم: الإقلاع اكتمل سليماً.
        binding.root.post {
            // Runs after the root's first layout pass, marking this launch as having started
            // cleanly.
            com.elmetia.app.util.CrashGuard.startupCompleted(this)
        }

        // جدولة المنبّه الصوتي والتنبيهات الليلية وتنبيهات الصلاة
        try { VoiceAlarmScheduler.schedule(this) } catch (_: Throwable) {}
        try { com.elmetia.app.remind.NightTatar.schedule(this) } catch (_: Throwable) {}
        try { com.elmetia.app.remind.PrayerAlerts.schedule(this) } catch (_: Throwable) {}

        // أيقونات التبويبات بألوانها الأصلية بلا tint
        try { binding.bottomNav.itemIconTintList = null } catch (_: Throwable) {}
        // لون مؤشّر التبويب النشط = colorPrimaryContainer
        try { binding.bottomNav.itemActiveIndicatorColor = android.content.res.ColorStateList.valueOf(MaterialColors.getColor(binding.bottomNav, com.google.android.material.R.attr.colorPrimaryContainer)) } catch (_: Throwable) {}
        // ضِمان النصوص العربية (7-9sp، سطر واحد، بلا قصّ) حتى تتّضِح كاملةً.
        try { binding.bottomNav.post { try {
            // Recursively visits every view in the nav bar and makes each TextView single-line
            // with uniform autosize from 7 to 9 sp in 1 sp steps. This post is queued after the
            // one above, so it runs later and its autosize range also governs the Quran label.
            val bv0 = binding.bottomNav; fun fit(v: android.view.View) { if (v is android.widget.TextView) { v.maxLines = 1; v.ellipsize = null; androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(v, 7, 9, 1, android.util.TypedValue.COMPLEX_UNIT_SP) } else if (v is android.view.ViewGroup) for (k in 0 until v.childCount) fit(v.getChildAt(k)) }; fit(bv0)
        } catch (_: Throwable) {} } } catch (_: Throwable) {}
        // Choosing the Quran item sets revertingTab, reselects currentTab (which re-enters this
        // listener and is ignored), clears the flag, opens QuranActivity and returns false so the
        // Quran item itself is not selected. Any other item
        // updates currentTab and replaces the fragment with a new instance, even when the same tab
        // is tapped again.
        binding.bottomNav.setOnItemSelectedListener { item ->
            if (item.itemId == R.id.nav_quran && !revertingTab) {
                // المصحف شاشة مستقلّة: يفتح QuranActivity فوراً
                // ويُرجَع التحديد إلى آخر تبويب حقيقي.
                revertingTab = true
                binding.bottomNav.selectedItemId = currentTab
                revertingTab = false
                try { startActivity(android.content.Intent(this, com.elmetia.app.quran.QuranActivity::class.java)) } catch (_: Throwable) {}
                return@setOnItemSelectedListener false
            }
            // Selection events caused by the programmatic reselect above are acknowledged without
            // loading a fragment.
            if (revertingTab) return@setOnItemSelectedListener true
            currentTab = item.itemId
            when (item.itemId) {
                R.id.nav_home -> show(HomeFragment(), "home")
                R.id.nav_studio -> show(StudioFragment(), "studio")
                R.id.nav_radio -> show(RadioFragment(), "radio")
                R.id.nav_reminders -> show(RemindersFragment(), "rem")
            }
            // حالة الزر العائم بعد تغيير التبويب
            try { refreshAvatarFab() } catch (_: Throwable) {}
            true
        }

        // فتح مباشر لتبويب مطلوب من الـintent
        if (fresh) {
            // Fresh starts only; later intents reach selectTabFrom through onNewIntent.
            selectTabFrom(intent)
        }

        // احترام أعلام الإخفاء من المحتوى عن بُعد.
        applyFlags()
        // Done after the listener is attached, so any selection change in applyFlags is handled
        // like a user tap.
        try { refreshAvatarFab() } catch (_: Throwable) {}
        // إعادة تطبيق الأعلام عند تغيّر المحتوى عن بُعد.
        com.elmetia.app.remote.RemoteContent.onChanged = { applyFlags() }
    }

    /**
     * Shows or hides the radio and studio items from their RemoteFlags keys. The same map turns
     * the selected id back into a key: with nav_radio selected and "radio" hidden, selection moves
     * to home, and the listener loads HomeFragment. With home or reminders selected, the lookup is
     * null and nothing moves. RemoteContent.onChanged calls this again until onDestroy clears the
     * hook.
     */
    private fun applyFlags() {
        try {
            val nav = binding.bottomNav
            val menu = nav.menu
            val ids = mapOf(R.id.nav_radio to "radio", R.id.nav_studio to "studio")
            for ((id, key) in ids) menu.findItem(id)?.isVisible = !RemoteFlags.isHidden(key)
            // لو كان التبويب المحدّد مخفيّاً → ارجع للرئيسة
            val sel = ids[nav.selectedItemId]
            if (sel != null && RemoteFlags.isHidden(sel)) nav.selectedItemId = R.id.nav_home
        } catch (_: Throwable) {}
    }

    /**
     * Shows the button on the home tab for a signed-in user who has not closed it, and makes it
     * draggable; otherwise the button, its ✕ badge and its animation are hidden, and
     * fabWasVisible is set to false.
     */
    private fun refreshAvatarFab() {
        if (!::binding.isInitialized) return
        val fab = binding.avatarFab
        val signedIn = try { Avatar.isSignedIn(this) } catch (_: Throwable) { false }
        val closed = try { SettingsStore(this).avatarFabHidden } catch (_: Throwable) { true }
        val tab = currentTab
        if (signedIn && !closed && tab == R.id.nav_home) { attachAvatarFabDrag(); fab.visibility = View.VISIBLE; fabWasVisible = true; return }
        // الزر العائم مُخفى، مع الشارة والنبضة
        fab.visibility = View.GONE
        fabWasVisible = false
        try { binding.avatarFabClose.visibility = View.GONE } catch (_: Throwable) {}
        try { fabBob?.cancel() } catch (_: Throwable) {}
        fabBob = null
    }

    /**
     * سحب الزر العائم داخل حدود الأب؛ نقر بلا سحب = فتح الملف الشخصي،
     * والإفلات فوق شارة ✕ يغلق الزر.
     */
    private fun attachAvatarFabDrag() {
        // Later calls return here without adding a second set of listeners.
        if (fabDragReady) return
        fabDragReady = true
        val fab = binding.avatarFab
        val close = binding.avatarFabClose

        // A move farther than the system touch slop turns the gesture into a drag. margin is 8 dp
        // in pixels, for example 24 px at density 3.
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        val margin = (resources.displayMetrics.density * 8f).toInt()
        // These locals are captured by the touch listener and live across the events of one
        // gesture; ACTION_DOWN resets them.
        var dX = 0f
        var dY = 0f
        var startTx = 0f
        var startTy = 0f
        var moved = false

        close.setOnClickListener { v ->
            v.visibility = View.GONE
            closeAvatarFab()
        }

        fab.setOnClickListener {
            try {
                startActivity(android.content.Intent(this, com.elmetia.app.ui.ProfileActivity::class.java))
            } catch (_: Throwable) {}
        }

        // Returning true for DOWN keeps later events of the gesture coming to this listener. A tap
        // is then turned into a click on UP through performClick, which runs the click listener
        // above.
        fab.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dX = event.rawX
                    dY = event.rawY
                    startTx = v.translationX
                    startTy = v.translationY
                    moved = false
                    try { fabBob?.cancel() } catch (_: Throwable) {}
                    fabBob = null
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val ddX = event.rawX - dX
                    val ddY = event.rawY - dY
                    // Distance is measured from the DOWN point in raw screen coordinates. Once
                    // past the slop, moved stays true for the rest of the gesture, any pending
                    // badge-hide timer is cancelled and the ✕ badge appears.
                    if (!moved && hypot(ddX.toDouble(), ddY.toDouble()) > slop) {
                        moved = true
                        fabBadgeHide?.let {
                            try { binding.root.removeCallbacks(it) } catch (_: Throwable) {}
                        }
                        close.visibility = View.VISIBLE
                    }
                    if (moved) {
                        val parent = v.parent as? View
                        val pw = parent?.width ?: 0
                        val ph = parent?.height ?: 0
                        // Translation is an offset from the layout position, so the bounds
                        // subtract left and top to keep left + translationX between margin and
                        // parentWidth - width - margin. Example: parent 1080 wide, button 150 wide
                        // at left 900, margin 24: minX = 24 - 900 = -876 and maxX = 1080 - 150 -
                        // 24 - 900 = 6.
                        val lockedX = v.left.toFloat()
                        val lockedY = v.top.toFloat()
                        val minX = (margin - lockedX)
                        val maxX = (pw - v.width - margin - lockedX)
                        val minY = (margin - lockedY)
                        val maxY = (ph - v.height - margin - lockedY)

                        // When the parent is too small, or its size is 0 because there is no
                        // parent, max can fall below min and coerceIn would throw; raising max to
                        // min pins the button at the minimum instead.
                        val actualMaxX = maxX.coerceAtLeast(minX)
                        val actualMaxY = maxY.coerceAtLeast(minY)

                        // The new offset is the offset at DOWN plus the finger's movement, clamped
                        // to the bounds.
                        val newX = (startTx + ddX).coerceIn(minX, actualMaxX)
                        val newY = (startTy + ddY).coerceIn(minY, actualMaxY)
                        v.translationX = newX
                        v.translationY = newY
                    }
                    true
                }
                // UP without movement counts as a click. After a drag, releasing over the ✕ badge
                // closes the button; otherwise the badge-hide timer starts.
                MotionEvent.ACTION_UP -> {
                    if (!moved) {
                        v.performClick()
                    } else {
                        // الإصبع رُفع فوق شارة ✕ → أغلقها؛ وإلا دع مؤقّت الإخفاء يُكمل (3.5ث).
                        if (overAvatarBadge()) closeAvatarFab() else hideAvatarBadgeSoon()
                    }
                    true
                }
                // A cancelled gesture never clicks; it only starts the hide timer if a drag was
                // under way.
                MotionEvent.ACTION_CANCEL -> {
                    if (moved) hideAvatarBadgeSoon()
                    true
                }
                else -> false
            }
        }
    }

    /** الإصبع فوق شارة ✕ (مع سماحية حول الشارة كي لا يُشترط دقّة بكسليّة). */
    private fun overAvatarBadge(): Boolean = try {
        // Both rectangles come from getGlobalVisibleRect, so they share one coordinate space. The
        // badge rectangle is widened by 14 dp on each side (a negative inset grows it), for
        // example 28 px at density 2. The result is true when the button's center falls inside it,
        // false when the badge is hidden, and false on any exception.
        val close = binding.avatarFabClose
        if (close.visibility != View.VISIBLE) false else {
            val slop = (14 * resources.displayMetrics.density).toInt()
            val fr = Rect(); val cr = Rect()
            binding.avatarFab.getGlobalVisibleRect(fr)
            close.getGlobalVisibleRect(cr); cr.inset(-slop, -slop)
            cr.contains(fr.centerX(), fr.centerY())
        }
    } catch (_: Throwable) { false }

    /** يُخفي شارة ✕ بعد 3.5 ثانية، ويلغي أي مؤقّت إخفاء سابق. */
    private fun hideAvatarBadgeSoon() {
        // Only one hide timer is pending at a time; each call removes the previous runnable before
        // posting a new one.
        fabBadgeHide?.let {
            try { binding.root.removeCallbacks(it) } catch (_: Throwable) {}
        }
        val delayMs = 3500L
        val runnable = Runnable {
            try { binding.avatarFabClose.visibility = View.GONE } catch (_: Throwable) {}
        }
        // Kept so that a later drag or closeAvatarFab can cancel this timer.
        fabBadgeHide = runnable
        try { binding.root.postDelayed(runnable, delayMs) } catch (_: Throwable) {}
    }

    private fun closeAvatarFab() {
        // The hidden choice is saved before the views are hidden. The Toast below tells the user
        // they can bring the button back from their profile page.
        try { com.elmetia.app.data.SettingsStore(this).avatarFabHidden = true } catch (_: Throwable) {}
        try { fabBadgeHide?.let { binding.root.removeCallbacks(it) } } catch (_: Throwable) {}
        try { binding.avatarFabClose.visibility = View.GONE } catch (_: Throwable) {}
        try { fabBob?.cancel() } catch (_: Throwable) {}
        fabBob = null
        try { binding.avatarFab.visibility = View.GONE } catch (_: Throwable) {}
        fabWasVisible = false

        // حدّث مظهر المستخدم المسجَّل في الرئيسة فوراً
        try {
            // Only when HomeFragment is in the container; with any other fragment the cast gives
            // null and nothing is refreshed.
            val home = supportFragmentManager.findFragmentById(R.id.fragment_container) as? HomeFragment
            home?.applySignedInLook()
        } catch (_: Throwable) {}

        try {
            Toast.makeText(this, "اتقفل الزرار. تقدر ترجّعه من صفحة ملفك الشخصي.", Toast.LENGTH_LONG).show()
        } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        // Removes the remote-content callback so it no longer points at this destroyed activity;
        // the next onCreate sets it again.
        com.elmetia.app.remote.RemoteContent.onChanged = null
        super.onDestroy()
    }

    /** يختار تبويب الشريط السفلي من مصدر مقصود إن وُجد. */
    private fun selectTabFrom(src: Intent?) {
        try {
            // The "tab" extra carries a menu item id, and 0 means none. The Quran id selects home
            // and opens QuranActivity instead; any other nonzero id selects that tab, which fires
            // the listener and loads its fragment.
            val tab = src?.getIntExtra("tab", 0) ?: 0
            // "المصحف" شاشة مستقلّة → لا يبقى مُحدَّداً في الشريط؛ نُعيد معه الرئيسة.
            if (tab == R.id.nav_quran) {
                binding.bottomNav.selectedItemId = R.id.nav_home
                startActivity(android.content.Intent(this, com.elmetia.app.quran.QuranActivity::class.java))
            } else if (tab != 0) {
                binding.bottomNav.selectedItemId = tab
            }
        } catch (_: Throwable) {}
    }

    /** فتح جديد للنشاط القائم: يحدّث الـintent ويختار التبويب المطلوب. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent is needed because onResume, which runs after onNewIntent, hands intent to
        // handleInviteLink; without it that call would keep seeing the intent that first started
        // the activity.
        setIntent(intent)
        selectTabFrom(intent)
    }

    /**
     * Built in code without the binding, since this path never inflates the layout; the padding
     * values are raw pixels. Share does nothing when shareIntent returns null. Retry clears
     * CrashGuard's record and calls recreate(), which runs onCreate again. The trace is added at
     * 10 sp when present, and the ScrollView lets a long trace scroll.
     */
    private fun showCrashFallback() {
        val trace = CrashGuard.lastTrace(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 96, 48, 48)
        }
        root.addView(TextView(this).apply {
            text = "عذرًا، حدث خطأ أثناء تشغيل التطبيق"
            textSize = 20f
        })
        root.addView(TextView(this).apply {
            text = "ساعدنا في الإصلاح: شارك تقرير الخطأ معنا، ثم أعد المحاولة."
            textSize = 15f
            setPadding(0, 24, 0, 24)
        })
        root.addView(Button(this).apply {
            text = "مشاركة تقرير الخطأ"
            setOnClickListener {
                CrashGuard.shareIntent(this@MainActivity)?.let {
                    startActivity(Intent.createChooser(it, null))
                }
            }
        })
        root.addView(Button(this).apply {
            text = "إعادة المحاولة"
            setOnClickListener {
                CrashGuard.clear(this@MainActivity)
                recreate()
            }
        })
        if (trace != null) {
            root.addView(TextView(this).apply {
                text = trace
                textSize = 10f
                setPadding(0, 24, 0, 0)
            })
        }
        setContentView(ScrollView(this).apply { addView(root) })
    }

    // يفتح تبويب الاستوديو
    fun openStudio() {
        // Goes through the nav selection, so the listener updates currentTab and loads
        // StudioFragment. openFavorites below instead replaces the fragment directly and leaves
        // the bar's selection and currentTab unchanged.
        binding.bottomNav.selectedItemId = R.id.nav_studio
    }

    // يعرض شاشة المفضّلة
    fun openFavorites() {
        show(FavoritesFragment(), "fav")
    }

    /**
     * replace removes whatever fragment is in the container, and nothing is added to the back
     * stack, so Back does not return to the previous tab. commit() schedules the transaction
     * rather than running it at once.
     */
    private fun show(f: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, f, tag)
            .commit()
    }
}
