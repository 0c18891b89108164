/*
 * Renders a home-screen clock widget showing 12-hour time with ص/م, an Arabic date line and the
 * next prayer with its time. onUpdate and refresh both build the same RemoteViews through views().
 * refresh looks up the widget ids itself, so it can be called without a system update broadcast.
 * The next prayer comes from resolvePrayerTarget and NextPrayer.compute, using the stored
 * settings. Every step catches its own failures, so a bad value leaves a field at its layout
 * default instead of throwing into the widget host.
 */
package com.elmetia.app.prayer

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Home-screen clock widget: the time (h:mm + ص/م), the date and the next
 * prayer; tapping opens the app. Rendering failures are swallowed so the
 * launcher never crashes.
 */
class ClockWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            // Each instance has its own try, so a failure on one id does not skip the rest.
            try { manager.updateAppWidget(id, views(context)) } catch (_: Throwable) {}
        }
    }

    companion object {
        /** (Re)render all instances of this widget. */
        fun refresh(context: Context) {
            try {
                val mgr = AppWidgetManager.getInstance(context)
                val ids = mgr.getAppWidgetIds(ComponentName(context, ClockWidget::class.java))
                for (id in ids) mgr.updateAppWidget(id, views(context))
            } catch (_: Throwable) {}
        }

        fun views(context: Context): RemoteViews {
            val rv = RemoteViews(context.packageName, R.layout.widget_clock)
            // Setters run in order, so if one throws, the fields after it keep their layout text.
            // The click handler below is set regardless.
            try {
                val now = Calendar.getInstance()
                val h24 = now.get(Calendar.HOUR_OF_DAY)
                // Converts to 12-hour form: hour 0 becomes 12, 12 stays 12, and 13 becomes 1.
                val h12 = if (h24 % 12 == 0) 12 else h24 % 12
                // Locale.US keeps ASCII digits with zero padding, so minute 5 becomes "05".
                val mm = String.format(Locale.US, "%02d", now.get(Calendar.MINUTE))
                rv.setTextViewText(R.id.wc_time, "$h12:$mm")
                // Hours 0–11 give ص and 12–23 give م, so noon shows 12:00 م.
                rv.setTextViewText(R.id.wc_ampm, if (h24 < 12) "ص" else "م")
                rv.setTextViewText(R.id.wc_date, dateLine(now))
                rv.setTextViewText(R.id.wc_next, nextLine(context))
            } catch (_: Throwable) {}

            // Tap anywhere -> open the app.
            try {
                val open = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The request code 41 is fixed, so every render reuses one PendingIntent, and
                // FLAG_UPDATE_CURRENT refreshes its intent.
                rv.setOnClickPendingIntent(R.id.wc_root, PendingIntent.getActivity(context, 41, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            } catch (_: Throwable) {}
            return rv
        }

        private fun dateLine(now: Calendar): String {
            val days = arrayOf("الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت")
            val months = arrayOf("يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
                "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر")
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes from الأحد. MONTH is
            // already 0-based. For example, Tuesday 5 March gives "الثلاثاء 5 مارس".
            return "${days[now.get(Calendar.DAY_OF_WEEK) - 1]} ${now.get(Calendar.DAY_OF_MONTH)} ${months[now.get(Calendar.MONTH)]}"
        }

        /** Next prayer line ("الظهر 12:05"), or "" when there is no next prayer
         *  or it can't be computed. */
        private fun nextLine(ctx: Context): String {
            return try {
                val src = resolvePrayerTarget(ctx, SettingsStore(ctx))
                // A null result means there is no next prayer, and the line becomes empty.
                val nx = NextPrayer.compute(src.lat, src.lng, src.tz, src.method, Date())
                    ?: return ""
                // "h:mm" is 12-hour time with no ص/م marker, so 13:05 shows as "1:05".
                val t = SimpleDateFormat("h:mm", Locale.US).format(nx.at)
                "${nx.name} $t"
            } catch (_: Throwable) { "" }
        }
    }
}
