/*
 * Builds a right-to-left screen that lists the permissions and special accesses the app uses, each
 * as a card showing whether it is currently granted. rows() reads each status from the system and
 * pairs it with the action that requests it. fill() turns that list into cards inside the
 * scrolling box. onCreate builds the fixed layout and fills it once, and onResume fills it again
 * so the statuses refresh after the user comes back from a dialog or a settings screen.
 */
package com.elmetia.app.ui

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.elmetia.app.util.Arabic

/**
 * الشاشة دي بتجمع الأذونات اللي التطبيق بيستخدمها في مكان واحد،
 * مع حالة كل إذن وطريقة طلبه لما يتضغط عليه.
 */
class PermissionsActivity : AppCompatActivity() {

    /**
     * The base context is swapped for the one Arabic.wrap returns; attachBaseContext runs before
     * onCreate, so everything the activity resolves later comes from that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Arabic.wrap(newBase))
    }

    /**
     * Container for the cards; assigned in onCreate and emptied and refilled by every fill call,
     * which is why onResume checks that it is initialized before using it.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        applyAppFont(this)

        super.onCreate(savedInstanceState)
        title = "الأذونات"
        val d = resources.displayMetrics.density

        // Resolves a theme attribute to a color, using the fallback only if resolving throws; for
        // example, if colorOnBackground throws, ink becomes 0xFF1B3A2E.
        fun c(attr: Int, fallback: Int): Int {
            val tv = TypedValue()
            return try { theme.resolveAttribute(attr, tv, true); tv.data } catch (_: Throwable) { fallback }
        }
        val ink = c(com.google.android.material.R.attr.colorOnBackground, 0xFF1B3A2E.toInt())

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(c(android.R.attr.colorBackground, Color.WHITE))
            setPadding(dp(d, 18), dp(d, 16), dp(d, 18), dp(d, 24))
        }

        root.addView(TextView(this).apply {
            text = "كل إذن هنا يستخدمه التطبيق فعلًا. وما لم يُسمح به لا يمنعك من الأذكار، لكن الأذان والتذكير يكونان أدق عند السماح به."
            textSize = 14f
            setTextColor(ink)
            setPadding(0, 0, 0, dp(d, 10))
        })

        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The scroll view gets height 0 with weight 1, so it takes the height the intro text
        // leaves and the cards scroll beneath the text instead of pushing it off screen.
        root.addView(ScrollView(this).apply { addView(box) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)
        forceRtl(root)

        applyChosenFont(root)

        // First fill; onResume always follows onCreate and fills again, so on launch the cards are
        // built twice.
        fill(ink)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the cards with freshly read statuses; the ink color is resolved again the same
        // way, because the helper c is local to onCreate.
        if (::box.isInitialized) fill(run {
            val tv = TypedValue()
            try { theme.resolveAttribute(com.google.android.material.R.attr.colorOnBackground, tv, true); tv.data }
            catch (_: Throwable) { 0xFF1B3A2E.toInt() }
        })  // تحديث حالة الأذونات عند الرجوع للشاشة
    }

    /**
     * One card: granted is a snapshot taken when rows() runs, and ask is what a tap runs while the
     * item is not granted.
     */
    private data class Row(val label: String, val why: String, val granted: Boolean, val ask: () -> Unit)

    private fun rows(): List<Row> {
        val out = ArrayList<Row>()

        /**
         * The notification runtime permission exists only from API 33, so older devices get no
         * card for it.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            out.add(Row("الإشعارات",
                "لكي يصل الأذان والتذكير بالأذكار في وقتهما.",
                granted) {
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS), 42)
            })
        }

        /**
         * Exact-alarm access can be checked only from API 31; the settings screen is opened for
         * this app through a package URI.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            out.add(Row("المنبّهات والتذكيرات",
                "لكي يأتي الأذان في وقته تمامًا والشاشة مغلقة.",
                am.canScheduleExactAlarms()) {
                go("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", withPackage = true)
            })
        }

        /**
         * The full-screen intent check exists only from API 34.
         */
        if (Build.VERSION.SDK_INT >= 34) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            out.add(Row("الأذان على الشاشة الكاملة",
                "لكي تظهر شاشة الأذان وقت الرنة.",
                nm.canUseFullScreenIntent()) {
                go("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", withPackage = true)
            })
        }

        val nm2 = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        /**
         * Always shown; this settings screen is opened without a package URI.
         */
        out.add(Row("عدم الإزعاج",
            "إن كنت تستخدم الوضع الصامت بعد الأذان، لكي يعيد التطبيق الصوت كما كان.",
            nm2.isNotificationPolicyAccessGranted) {
            go("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", withPackage = false)
        })

        /**
         * Either fine or coarse location counts as granted, and the request asks for both.
         */
        val locOk = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        out.add(Row("الموقع",
            "لحساب مواقيت الصلاة في مكانك، والحساب على الجهاز ومابيتبعتش.",
            locOk) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION), 43)
        })

        /**
         * Always shown; the state comes from whether the system already exempts this package from
         * battery optimization.
         */
        out.add(Row("توفير البطارية",
            "لكي لا يوقف النظام التطبيق في الخلفية فيتأخر الأذان.",
            (getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)) {
            go("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", withPackage = false)
        })

        return out
    }

    /**
     * Opens a settings screen by its action; withPackage adds this app's package as the data URI.
     * Any failure to start is swallowed, so the tap then simply does nothing.
     */
    private fun go(action: String, withPackage: Boolean) {
        try {
            startActivity(if (withPackage) Intent(action, Uri.parse("package:$packageName")) else Intent(action))
        } catch (_: Throwable) {
        }
    }

    /**
     * Empties the box before adding one card per row in rows() order, so repeated calls replace
     * the cards rather than duplicate them.
     */
    private fun fill(ink: Int) {
        box.removeAllViews()
        val d = resources.displayMetrics.density
        rows().forEach { r ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(d, 14), dp(d, 12), dp(d, 14), dp(d, 12))
                background = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = 14 * d
                    // The fill and border colors are chosen by granted, giving granted and pending
                    // cards different looks.
                    setColor(if (r.granted) 0x1A2E7D5B else 0x14B08D2E)
                    setStroke(dp(d, 1), if (r.granted) 0x332E7D5B else 0x44B08D2E)
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(d, 10) }
                isClickable = true
                // A tap on a granted card does nothing; a card's look changes only when fill runs
                // again.
                setOnClickListener { if (!r.granted) r.ask() }
            }
            row.addView(TextView(this).apply {
                text = r.label + if (r.granted) "  ✓" else ""
                textSize = 17f
                setTextColor(ink)
                setTypeface(typeface, Typeface.BOLD)
            })
            row.addView(TextView(this).apply {
                text = r.why
                textSize = 13f
                // Keeps ink's RGB and replaces its alpha byte with 0xB3; for example, 0xFF1B3A2E
                // becomes 0xB31B3A2E.
                setTextColor((0xB3 shl 24) or (ink and 0x00FFFFFF))
                setPadding(0, dp(d, 4), 0, 0)
            })
            if (!r.granted) row.addView(TextView(this).apply {
                text = "اضغط للتفعيل"
                textSize = 13f
                setTextColor(0xFF1E8A63.toInt())
                setPadding(0, dp(d, 6), 0, 0)
            })
            box.addView(row)
        }
    }

    /**
     * Converts dp to pixels by truncating; at density 2.75, 18 becomes 49.5, which is stored as
     * 49.
     */
    private fun dp(d: Float, v: Int) = (v * d).toInt()
}
