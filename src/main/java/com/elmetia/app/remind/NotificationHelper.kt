/*
 * The channel of the text notifications (reminders, messages, friend requests, pushes) and the
 * text dhikr reminder itself. The channel id carries DndMode's suffix, as the voice channel does,
 * so the Do Not Disturb choice gets its own channel.
 */
package com.elmetia.app.remind

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.elmetia.app.R
import com.elmetia.app.data.Dikr
import com.elmetia.app.prayer.DndMode
import com.elmetia.app.ui.ItemDetailActivity
import com.elmetia.app.util.NotifIcon

object NotificationHelper {
    const val CHANNEL_ID = "reminders_text_v1"

    fun textChannelFor(ctx: Context): String = CHANNEL_ID + DndMode.suffix(ctx)

    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val id = textChannelFor(ctx)
        if (nm.getNotificationChannel(id) != null) return
        val ch = NotificationChannel(id, "التذكيرات والرسائل", NotificationManager.IMPORTANCE_DEFAULT)
        DndMode.configure(ctx, ch)
        nm.createNotificationChannel(ch)
    }

    /** Posts the dhikr as a text reminder; a tap opens it. Its id is the dhikr id's hash, so a
     *  repeat replaces the earlier one. */
    fun postReminder(ctx: Context, item: Dikr) {
        ensureChannel(ctx)
        val open = PendingIntent.getActivity(ctx, item.id.hashCode(),
            Intent(ctx, ItemDetailActivity::class.java).putExtra(ItemDetailActivity.EXTRA_ITEM_ID, item.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, textChannelFor(ctx))
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(NotifIcon.large(ctx))
            .setContentTitle("بنفكّرك")
            .setContentText(item.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                if (item.ref.isBlank()) item.text else "${item.text}\n${item.ref}"))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        runCatching { nm.notify(item.id.hashCode(), n) }
    }
}
