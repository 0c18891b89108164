/*
 * Keeps every placed copy of this widget showing the upcoming prayer's name, its time in the
 * location's own zone and a countdown, plus the daily dhikr and a radio toggle. onUpdate first
 * pushes click-only views, then refresh resolves the location once, computes the next prayer once
 * and rebuilds the full views for each widget id. Afterwards refresh sets a one-shot RTC alarm 30
 * seconds past that prayer, which broadcasts ACTION_APPWIDGET_UPDATE back to this provider, so
 * onUpdate runs again and moves on to the following prayer. Each step sits inside runCatching, so
 * a failure leaves default or earlier views rather than throwing.
 */
package com.elmetia.app.prayer

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.RemoteViews
import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.radio.RadioService
import com.elmetia.app.radio.WidgetRadioReceiver
import com.elmetia.app.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Home-screen widget: shows the NEXT prayer, its time and a live countdown to it, plus the
 * daily dhikr and a radio play/pause button. Tapping opens the app. Re-resolves shortly after
 * the prayer passes. Wrapped defensively — must never crash the launcher.
 */
class NextPrayerWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Click-only views go out first so each widget at least opens the app even if refresh
        // fails; refresh then replaces them.
        for (id in ids) runCatching { manager.updateAppWidget(id, staticViews(context)) }
        refresh(context)
    }

    override fun onEnabled(context: Context) { refresh(context) }   // first placement → fill in, no tap needed

    companion object {
        /**
         * Builds views with only the tap-to-open action; texts and icons stay as the layout
         * defines them.
         */
        fun staticViews(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_next_prayer)
            // Request code 7101 with the same intent is used again in refresh, so both resolve to
            // one PendingIntent that FLAG_UPDATE_CURRENT keeps current.
            val open = PendingIntent.getActivity(
                context, 7101, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, open)   // tap widget → open the app
            return views
        }

        fun refresh(context: Context) {
            runCatching {
                val mgr = AppWidgetManager.getInstance(context)
                val ids = mgr.getAppWidgetIds(ComponentName(context, NextPrayerWidget::class.java))
                // With no widgets placed nothing is drawn and no follow-up alarm is set, so the
                // update chain stops until a widget is added.
                if (ids.isEmpty()) return@runCatching

                var nameAr = "—"; var timeAr = ""; var targetEpoch = 0L   // epoch of the next prayer (0 if unknown)
                // If resolving the location or computing fails, the widgets are still drawn, with
                // the dash, an empty time and no countdown.
                runCatching {
                    val target = resolvePrayerTarget(context, SettingsStore(context))
                    val next = NextPrayer.compute(target.lat, target.lng, target.tz, target.method, Date())
                    if (next != null) {
                        nameAr = next.name
                        // Format in the same zone as the shown location so times match the cards.
                        timeAr = SimpleDateFormat("hh:mm a", Locale("ar", "EG")).apply {
                            timeZone = TimeZone.getTimeZone(target.tz)
                        }.format(next.at).map { if (it in '0'..'9') ('٠' + (it - '0')) else it }.joinToString("")
                        targetEpoch = next.at.time
                    }
                }

                val open = PendingIntent.getActivity(
                    context, 7101, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                for (id in ids) {
                    val views = RemoteViews(context.packageName, R.layout.widget_next_prayer)
                    views.setTextViewText(R.id.widget_name, nameAr)
                    views.setTextViewText(R.id.widget_time, timeAr)

                    // Daily dhikr (strip its source line here).
                    val oneLiner = context.getSharedPreferences("announcements", 0)
                        .getString("widget_dhikr", null)?.substringBefore("\n\n—")?.take(120)
                    // Only the text before the first blank line followed by a dash is kept, capped
                    // at 120 characters; if nothing is stored the layout's own text stays.
                    if (!oneLiner.isNullOrBlank()) views.setTextViewText(R.id.widget_dhikr, oneLiner)

                    if (targetEpoch > 0) {
                        // Chronometer bases count on elapsedRealtime, so the wall-clock gap to the
                        // prayer is added to it: a prayer 90,000 ms away gives elapsedRealtime() +
                        // 90,000 as the base.
                        val chrono = SystemClock.elapsedRealtime() + (targetEpoch - System.currentTimeMillis())
                        // Guarded on its own so a failure here does not skip starting the
                        // chronometer or the rest of this widget's update.
                        runCatching { views.setChronometerCountDown(R.id.widget_countdown, true) }
                        views.setChronometer(R.id.widget_countdown, chrono, "المتبقي %s", true)
                    }

                    views.setOnClickPendingIntent(R.id.widget_root, open)   // tap widget → open

                    // Radio play/pause button → broadcast to WidgetRadioReceiver.
                    val tap = PendingIntent.getBroadcast(
                        context, 7103, Intent(context, WidgetRadioReceiver::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    views.setOnClickPendingIntent(R.id.widget_radio, tap)
                    // Any state other than "stopped" shows the pause icon.
                    val playing = RadioService.state != "stopped"
                    views.setImageViewResource(
                        R.id.widget_radio,
                        if (playing) R.drawable.ic_widget_radio_pause else R.drawable.ic_widget_radio_play
                    )
                    // Each call replaces the widget's whole views, which is why every text and
                    // action is set again here.
                    mgr.updateAppWidget(id, views)
                }

                // Re-resolve shortly after the prayer.
                if (targetEpoch > 0) {
                    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
                        AlarmManager.RTC, targetEpoch + 30_000L,
                        PendingIntent.getBroadcast(
                            context, 7102,
                            Intent(context, NextPrayerWidget::class.java)
                                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                }
            }
        }
    }
}
