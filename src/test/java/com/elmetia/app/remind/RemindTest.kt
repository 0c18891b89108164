/*
 * Runs the reminder paths end to end under Robolectric. A test writes settings through
 * SettingsStore and calls a scheduler or worker. It then reads the armed alarms back from the
 * shadow AlarmManager and the posted notifications from the shadow NotificationManager. fire()
 * hands an alarm's saved intent to a fresh receiver, and playedClips() reports the clip keys
 * VoicePlayService was started with. Before each test, quiet() empties the quiet window and sets a
 * notification volume. It also grants POST_NOTIFICATIONS and calls AppProcess.start. The friend
 * and message tests run two accounts on StubServer by swapping snapshots of the users_api
 * preferences.
 */
package com.elmetia.app.remind

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.elmetia.app.AppProcess
import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.ui.FajrCallActivity
import com.elmetia.app.ui.FajrContacts
import com.elmetia.app.ui.MainActivity
import com.elmetia.stub.StubServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class RemindTest {
    private val c = ApplicationProvider.getApplicationContext<Application>()
    private val s by lazy { SettingsStore(c) }
    private val alarms by lazy { shadowOf(c.getSystemService(AlarmManager::class.java)) }
    private val notes by lazy { shadowOf(c.getSystemService(NotificationManager::class.java)) }

    @Before
    fun quiet() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // With start and end both 0 the quiet window holds no hour, as the voice-tick test shows
        // by playing on its first fire. That test later sets the end to 24 to make every hour
        // quiet.
        s.quietStartHour = 0; s.quietEndHour = 0
        c.getSystemService(android.media.AudioManager::class.java)!!.setStreamVolume(android.media.AudioManager.STREAM_NOTIFICATION, 5, 0)
        shadowOf(c).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        AppProcess.start()
    }

    /**
     * Hand-built WorkerParameters let a worker be constructed and its doWork called directly,
     * without WorkManager. Each call gets a new random id, empty input and tags, attempt 0 and
     * generation 0. The progress and foreground updaters throw if a worker ever uses them.
     */
    private fun params() = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
        0, 0, Executors.newSingleThreadExecutor(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
        WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") })

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each of up to 200 rounds advances the main looper clock 100 ms, running whatever falls due,
     * and checks the condition. It then sleeps 25 ms of real time so background threads can post
     * results. At worst that is 20 s of looper time and about 5 s of real time. On timeout it
     * returns quietly, and the assertion that follows does the failing.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(200) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); if (what()) return; Thread.sleep(25) }
    }

    /** The clip that the last started VoicePlayService was asked to play, taking every start. */
    private fun playedClips() = generateSequence { shadowOf(c).nextStartedService }
        .filter { it.component?.className == VoicePlayService::class.java.name }
        .map { it.getStringExtra(VoicePlayService.EXTRA_KEY) }.toList()

    /**
     * Returns the last entry in the shadow's scheduled list whose PendingIntent saved an intent
     * naming the receiver class, or null when none does. Tests clear the list first when they need
     * to see a newly armed alarm.
     */
    private fun alarmFor(receiver: Class<*>) = alarms.scheduledAlarms.lastOrNull {
        shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    /** Delivers the alarm's broadcast to its receiver, as the system does when it fires. */
    private fun fire(a: ShadowAlarmManager.ScheduledAlarm) {
        // Builds the receiver named in the saved intent through its no-argument constructor and
        // calls onReceive on the test thread with the application context. Whatever the receiver
        // does synchronously is therefore done when fire returns.
        val i = shadowOf(a.operation).savedIntent
        (Class.forName(i.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(c, i)
    }

    /**
     * Hour of day of the trigger time in the default time zone; a trigger at 23:30 local gives 23.
     */
    private fun hourOf(a: ShadowAlarmManager.ScheduledAlarm) =
        Calendar.getInstance().apply { timeInMillis = a.triggerAtTime }.get(Calendar.HOUR_OF_DAY)

    /**
     * Reads the title, not the body text; a missing title becomes the string null through toString
     * instead of throwing.
     */
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun remindersTabTurnsTheVoiceOnAndArmsTheShortIntervalAlarm() {
        s.voiceIntervalMinutes = 5
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.nav_reminders
        idle()
        a.findViewById<TextView>(R.id.switch_voice)!!.performClick()
        assertTrue(s.voiceEnabled)
        waitFor { VoiceAlarmScheduler.isScheduled(c) }
        val tick = alarmFor(VoiceAlarmReceiver::class.java)!!
        // The tick must be due 5 × 60,000 = 300,000 ms from now, within 5,000 ms, matching
        // voiceIntervalMinutes = 5.
        assertEquals(5 * 60_000.0, (tick.triggerAtTime - System.currentTimeMillis()).toDouble(), 5_000.0)
        a.findViewById<TextView>(R.id.switch_voice)!!.performClick()
        waitFor { !VoiceAlarmScheduler.isScheduled(c) || alarmFor(VoiceAlarmReceiver::class.java) == null }
        assertNull(alarmFor(VoiceAlarmReceiver::class.java))
    }

    @Test
    fun voiceAndQiyamTurnedOffAndOnAgainAreArmedAgain() {
        s.voiceIntervalMinutes = 5
        // The features go on, off, then on again, with ensureAll after each step. The last call
        // has to re-arm both alarms after the middle one dropped them.
        for (on in listOf(true, false, true)) { s.voiceEnabled = on; s.qiyamEnabled = on; Reminders.ensureAll(c) }
        assertNotNull(alarmFor(VoiceAlarmReceiver::class.java))
        assertNotNull(alarmFor(QiyamReceiver::class.java))
    }

    @Test
    fun voiceTickPlaysAPickedClipOutsideQuietHoursAndRearms() {
        s.voiceEnabled = true; s.voiceIntervalMinutes = 10; s.voiceKinds = setOf("hamd")
        VoiceReminderWorker.schedule(c)
        val tick = alarmFor(VoiceAlarmReceiver::class.java)!!
        // Emptying the shadow list means the alarmFor after fire can only find an alarm the
        // receiver armed again, not the one just fired.
        alarms.scheduledAlarms.clear()
        fire(tick)
        // playedClips drains the started-service queue, so each call sees only the starts since
        // the previous call. With voiceKinds limited to hamd, the tick must start hamd_1 and
        // record it in lastVoiceKeys.
        assertEquals(listOf("hamd_1"), playedClips())
        assertEquals(listOf("hamd_1"), s.lastVoiceKeys)
        assertNotNull(alarmFor(VoiceAlarmReceiver::class.java))
        // An end hour of 24 puts every hour inside the quiet window. The second fire therefore
        // starts no clip and must instead post a notification carrying the hamd title.
        s.quietEndHour = 24
        fire(tick)
        assertEquals(emptyList<String>(), playedClips())
        assertEquals("بنفكّرك • الحمد لله", text(notes.allNotifications.last()))
    }

    @Test
    fun periodicVoiceWorkerNotifiesAndPlaysTheClip() {
        s.voiceEnabled = true; s.voiceKinds = setOf("istighfar"); s.voiceLongClips = true
        // doWork here suspends, so it runs inside runBlocking; FriendNotifyWorker and
        // MsgNotifyWorker below are called without it.
        runBlocking { VoiceReminderWorker(c, params()).doWork() }
        val played = playedClips().single()
        assertTrue(played, VoiceClips.all.single { it.key == played }.run { kind == "istighfar" && long })
        assertEquals("بنفكّرك • الاستغفار", text(notes.allNotifications.single()))
    }

    @Test
    fun playServiceGoesForegroundPlaysTheClipAndStops() {
        val svc = Robolectric.buildService(VoicePlayService::class.java,
            Intent(c, VoicePlayService::class.java).putExtra(VoicePlayService.EXTRA_KEY, "friday_1")).create().startCommand(0, 1).get()
        assertEquals("بنفكّرك • يوم الجمعة", text(shadowOf(svc).lastForegroundNotification))
        // The faked clip lasts 1000 ms, and waitFor moves the looper clock past it so that
        // completion runs and the service stops itself.
        waitFor { shadowOf(svc).isStoppedBySelf }
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    @Test
    fun textReminderWorkerPostsADhikr() {
        s.remindersEnabled = true
        runBlocking { ReminderWorker(c, params()).doWork() }
        val n = notes.allNotifications.single()
        // The notification's id must equal the hashCode of the single item id the worker stored in
        // lastItemIds.
        assertEquals(s.lastItemIds.single().hashCode(), notes.activeNotifications.single().id)
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT)!!.isNotBlank())
    }

    @Test
    fun fridayFajrQiyamAndNightVoicesAreArmedAtTheirTimesAndPlay() {
        // The Friday, fajr, qiyam and nightly tatar features are all on. The fajr sound saba is
        // expected to play as clip key fajr_saba, and one fajr contact is added with the contact
        // list enabled.
        s.fridayEnabled = true; s.fajrRemindEnabled = true; s.qiyamEnabled = true; s.tatarNightly = true
        s.fajrSound = "saba"
        FajrContacts.setEnabled(c, true); FajrContacts.add(c, "أحمد", "0100000000")
        Reminders.ensureAll(c)
        NightTatar.schedule(c)
        val friday = alarmFor(FridayReminder.Receiver::class.java)!!
        // Expected times are Friday at hour 10 on a Friday, qiyam at hour 0 and night tatar at 22.
        // Fajr follows prayer times, so only the 2..7 range is checked.
        assertEquals(10, hourOf(friday))
        assertEquals(Calendar.FRIDAY, Calendar.getInstance().apply { timeInMillis = friday.triggerAtTime }.get(Calendar.DAY_OF_WEEK))
        val qiyam = alarmFor(QiyamReceiver::class.java)!!
        assertEquals(0, hourOf(qiyam))
        assertEquals(22, hourOf(alarmFor(NightTatarReceiver::class.java)!!))
        val fajr = alarmFor(FajrReminder.Receiver::class.java)!!
        assertTrue(hourOf(fajr) in 2..7)
        alarms.scheduledAlarms.clear()
        for (a in listOf(friday, qiyam, fajr)) fire(a)
        // Fired in order Friday, qiyam, fajr, each alarm starts one clip in that order. Only one
        // notification, the fajr list one, is posted across the three, and each receiver must then
        // have armed its next alarm.
        assertEquals(listOf("friday_1", "qiyam_1", "fajr_saba"), playedClips())
        assertEquals("قائمة الفجر", text(notes.allNotifications.single()))
        for (r in listOf(FridayReminder.Receiver::class.java, QiyamReceiver::class.java, FajrReminder.Receiver::class.java))
            assertNotNull(r.name, alarmFor(r))
    }

    @Test
    fun sleepAlertIsArmedAndPostedThenTheNextOneIsArmed() {
        // Only the sleep alert stays on, at minute 23 × 60 + 30 = 1410 of the day, so the armed
        // alarm's hour must be 23.
        s.alertAfterAdhan = false; s.alertAfterSunrise = false; s.alertSleepMinutes = 23 * 60 + 30
        PrayerAlerts.schedule(c)
        val a = alarmFor(PrayerAlertReceiver::class.java)!!
        assertEquals(23, hourOf(a))
        alarms.scheduledAlarms.clear()
        fire(a)
        assertEquals("بنفكّرك • قبل النوم", text(notes.allNotifications.single()))
        assertNotNull(alarmFor(PrayerAlertReceiver::class.java))
        s.alertSleep = false
        PrayerAlerts.schedule(c)
        assertNull(alarmFor(PrayerAlertReceiver::class.java))
    }

    /** Registers an account; returns its pub and the prefs that make this device that account. */
    private fun account(name: String): Pair<String, Map<String, *>> {
        // Each account starts from emptied users_api preferences before registering. The
        // preferences after registering are copied into a HashMap, so a later clear cannot empty
        // the returned snapshot.
        c.getSharedPreferences("users_api", 0).edit().clear().commit()
        assertTrue(UsersApi.register(c, name, null, 30, "male").ok)
        return UsersApi.pubId(c)!! to HashMap(c.getSharedPreferences("users_api", 0).all)
    }

    private fun become(prefs: Map<String, *>) {
        val e = c.getSharedPreferences("users_api", 0).edit().clear()
        // Only String, Boolean and Int values are written back; a snapshot value of any other type
        // is dropped.
        for ((k, v) in prefs) when (v) { is String -> e.putString(k, v); is Boolean -> e.putBoolean(k, v); is Int -> e.putInt(k, v) }
        e.commit()
    }

    @Test
    fun friendRequestPollNotifiesOnceAndClearsWhenAnswered() {
        StubServer.start()
        val (pub, me) = account("مريم")
        val (senderPub, _) = account("خالد")
        assertTrue(UsersApi.friendRequest(c, pub).ok)
        become(me)
        // Polling twice must still leave a single notification naming the sender, so a request
        // already announced is not posted again.
        repeat(2) { FriendNotifyWorker(c, params()).doWork() }
        assertEquals("طلب صداقة من خالد", text(notes.allNotifications.single()))
        assertTrue(UsersApi.friendRespond(c, senderPub, false).ok)
        FriendNotifyWorker(c, params()).doWork()
        assertNull(notes.getNotification(FriendNotifyWorker.NOTIF_ID))
    }

    @Test
    fun messagePollNotifiesTheUnreadMessage() {
        StubServer.start()
        val (pub, me) = account("سلمى")
        assertTrue(UsersApi.keyPut(c, "d1", "k", "s", null).ok)
        account("يوسف")
        assertTrue(UsersApi.keyPut(c, "d2", "k", "s", null).ok)
        assertTrue(UsersApi.sendEnvelope(c, "d2", pub, "sealed").ok)
        become(me)
        // Polling as the first account must post, under NOTIF_ID, a title naming the sender of the
        // envelope sent from d2.
        MsgNotifyWorker(c, params()).doWork()
        assertEquals("رسالة خاصة من يوسف", text(notes.getNotification(MsgNotifyWorker.NOTIF_ID)))
    }

    @Test
    fun fajrListAddsAndRemovesPeople() {
        val a = Robolectric.buildActivity(FajrCallActivity::class.java).setup().get()
        fun views(v: android.view.View): List<android.view.View> = listOf(v) +
            if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun button(t: String) = views(a.window.decorView).filterIsInstance<TextView>().first { it.text == t }
        val fields = views(a.window.decorView).filterIsInstance<EditText>()
        // The phone is typed with a plus and spaces. It must be stored as +201000000000, and the
        // list row must show the name and the stored phone on two lines.
        fields[0].setText("أحمد"); fields[1].setText("+20 100 000 0000")
        button("إضافة").performClick()
        assertEquals(listOf("+201000000000"), FajrContacts.list(c).map { it.phone })
        assertTrue(views(a.window.decorView).filterIsInstance<TextView>().any { it.text == "أحمد\n+201000000000" })
        button("حذف").performClick()
        assertTrue(FajrContacts.list(c).isEmpty())
    }
}
