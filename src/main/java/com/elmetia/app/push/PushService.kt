/*
 * Turns FCM data messages into local notifications and forwards rotated tokens to Push.register.
 * onMessageReceived dispatches on the "type" key to msgNotif or friendNotif. Each of these builds
 * a notification with a fixed id and request code, posts it through show, then raises a counter
 * through bump. Because the ids are fixed, a newer notification of the same kind replaces the one
 * shown instead of stacking. Every entry point catches Throwable, so a malformed payload or a
 * missing system service does nothing.
 */
package com.elmetia.app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.elmetia.app.R
import com.elmetia.app.remind.NotificationHelper
import com.elmetia.app.ui.FriendsActivity
import com.elmetia.app.ui.MessagesActivity
import com.elmetia.app.ui.ThreadActivity
import com.elmetia.app.util.NotifIcon
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * يستقبل إشعارات الدفع (FCM) من الخادم عند وصول رسالة خاصة أو طلب صداقة.
 *
 * نقرأ حقول `data` ونبني الإشعار يدوياً هنا، والضغط عليه يفتح المحادثة/الصداقات.
 * الأيقونة من ic_notif_*، ولا يُعرض نص الرسالة أبداً.
 *
 * كل شيء داخل try/catch صامت — لا يُسقط التطبيق ولا يمنع الدردشة.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        try { Push.register(this, token) } catch (_: Throwable) { }
    }

    override fun onMessageReceived(m: RemoteMessage) {
        try {
            val d = m.data
            // A missing type becomes "" and is ignored. For "msg" the sender falls back from
            // "sender" to "from" to "", so {type:" msg ", from:"42"} calls msgNotif("42", "").
            when ((d["type"] ?: "").trim()) {
                "msg" -> msgNotif(d["sender"] ?: d["from"] ?: "", d["name"] ?: "")
                "friend_request" -> friendNotif(d["name"] ?: "")
                else -> { /* نوع غير معروف — تجاهل صامت */ }
            }
        } catch (_: Throwable) { }
    }

    // ── إشعار رسالة خاصة/رد ─────────────────────────────────────────────────────

    private fun msgNotif(sender: String, name: String) {
        val ctx = this
        NotificationHelper.ensureChannel(ctx)
        // With a known sender the tap opens that conversation with peer_id and peer_name extras;
        // otherwise it opens the message list.
        val open = if (sender.isNotBlank()) {
            Intent(ctx, ThreadActivity::class.java)
                .putExtra("peer_id", sender).putExtra("peer_name", name)
        } else {
            Intent(ctx, MessagesActivity::class.java)   // مرسل غير معروف → فتح الرسائل
        }
        // NEW_TASK lets the activity start from outside an activity context. CLEAR_TOP drops any
        // activities stacked above an existing instance.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val title = if (name.isNotBlank()) "رسالة خاصة من $name" else "وصلتك رسالة خاصة"
        val n = NotificationCompat.Builder(ctx, NotificationHelper.textChannelFor(ctx))
            .setSmallIcon(R.drawable.ic_notif_msg)
            .setLargeIcon(NotifIcon.large(ctx))
            .setContentTitle(title)
            .setContentText("وصلتك رسالة خاصة — افتح «الرسايل» لتقرأها.")
            .setContentIntent(pending(open, 7711))
            .setAutoCancel(true).setOnlyAlertOnce(true).build()
        // The same 7711 serves as notification id and request code, so each new message overwrites
        // the previous one.
        show(7711, n)
        bump("msg_notify")
    }

    // ── إشعار طلب صداقة ────────────────────────────────────────────────────────

    private fun friendNotif(name: String) {
        val ctx = this
        NotificationHelper.ensureChannel(ctx)
        // The "requests" mode extra is how FriendsActivity is told to open on pending requests.
        val open = Intent(ctx, FriendsActivity::class.java)
            .putExtra("friends_mode", "requests")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val title = if (name.isNotBlank()) "طلب صداقة من $name" else "وصلك طلب صداقة"
        val n = NotificationCompat.Builder(ctx, NotificationHelper.textChannelFor(ctx))
            .setSmallIcon(R.drawable.ic_notif_friend)     // أيقونة الصديق
            .setLargeIcon(NotifIcon.large(ctx))
            .setContentTitle(title)
            .setContentText("افتح «أصدقائي» للموافقة أو الرفض.")
            .setContentIntent(pending(open, 7712))
            .setAutoCancel(true).setOnlyAlertOnce(true).build()
        show(7712, n)
        bump("friend_notify")
    }

    /**
     * The distinct request codes 7711 and 7712 keep the two kinds from sharing a PendingIntent.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code, so the tap
     * target follows the latest sender.
     */
    private fun pending(open: Intent, code: Int): PendingIntent =
        PendingIntent.getActivity(this, code, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun show(id: Int, n: Notification) {
        try { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(id, n) }
        catch (_: Throwable) { }
    }

    /**
     * Each kind counts in its own preferences file under "notified_total". The first call stores 0
     * + 1 = 1.
     */
    private fun bump(pref: String) {
        try {
            val sp = getSharedPreferences(pref, Context.MODE_PRIVATE)
            sp.edit().putInt("notified_total", sp.getInt("notified_total", 0) + 1).apply()
        } catch (_: Throwable) { }
    }

    companion object {
        // IDs ثابتة: إشعار الرسالة وحده ثم يُستبدل بالأحدث (لا أكوام)؛ كذلك طلب الصداقة.
        private const val MSG_ID = 7711
        private const val FRIEND_ID = 7712
    }
}
