/*
 * The voice reminder clips: the bundled clips of the periodic reminder (all), the bundled Fajr,
 * Friday and Qiyam clips (special), and the downloaded "notify" clips (remoteClips), whose key is
 * "remote_" plus the remote id and whose resName is empty. pick chooses the next periodic clip by
 * kind, length, window and the recently played keys; find, resNameFor, volumeKey and volumeFor
 * serve the players.
 */
package com.elmetia.app.remind

import android.content.Context
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remote.RemoteAudios

object VoiceClips {
    /** One clip. A long clip is picked first when long clips are preferred; window limits it to
     *  the morning or the evening. */
    class Clip(
        val key: String,
        val resName: String,
        val kind: String,
        val text: String,
        val source: String = SOURCE,
        val long: Boolean = false,
        val window: String = VoiceWindows.ANY,
    )

    /** The source that buildVoiceNotification leaves off the expanded text. */
    private const val SOURCE = "تذكير"

    private fun raw(name: String, kind: String, text: String, long: Boolean = false,
                    window: String = VoiceWindows.ANY) = Clip(name, name, kind, text, SOURCE, long, window)

    val all: List<Clip> = listOf(
        raw("salawat_1", "salawat", "اللهم صلِّ وسلِّم على نبينا محمد"),
        raw("salawat_2", "salawat", "صلى الله عليه وسلم"),
        raw("salawat_3", "salawat", "اللهم صلِّ على محمد وعلى آل محمد"),
        raw("salawat_4", "salawat", "اللهم صلِّ على محمد وعلى آل محمد، كما صليت على إبراهيم وعلى آل إبراهيم، إنك حميد مجيد", long = true),
        raw("salawat_5", "salawat", "اللهم صلِّ وسلِّم وبارك على سيدنا محمد"),
        raw("salawat_6", "salawat", "اللهم بارك على محمد وعلى آل محمد، كما باركت على إبراهيم وعلى آل إبراهيم، إنك حميد مجيد", long = true),
        raw("dhikr_1", "dhikr", "سبحان الله وبحمده"),
        raw("dhikr_2", "dhikr", "لا إله إلا الله"),
        raw("dhikr_3", "dhikr", "سبحان الله، والحمد لله، ولا إله إلا الله، والله أكبر"),
        raw("dhikr_4", "dhikr", "لا حول ولا قوة إلا بالله"),
        raw("dhikr_5", "dhikr", "سبحان الله وبحمده، سبحان الله العظيم"),
        raw("dhikr_6", "dhikr", "لا إله إلا الله وحده لا شريك له، له الملك وله الحمد، وهو على كل شيء قدير", long = true),
        raw("remind_dhikr_1", "dhikr", "ألا بذكر الله تطمئن القلوب"),
        raw("adhkar_bismillah_1", "dhikr", "بسم الله الذي لا يضر مع اسمه شيء في الأرض ولا في السماء وهو السميع العليم", long = true),
        raw("adhkar_afw_1", "dhikr", "اللهم إني أسألك العفو والعافية في الدنيا والآخرة", long = true, window = VoiceWindows.MORNING),
        raw("adhkar_rahma_1", "dhikr", "يا حي يا قيوم برحمتك أستغيث، أصلح لي شأني كله", long = true, window = VoiceWindows.EVENING),
        raw("adhkar_muqallib_1", "dhikr", "يا مقلب القلوب ثبت قلبي على دينك"),
        raw("dua_hamm_1", "dhikr", "اللهم إني أعوذ بك من الهم والحزن", long = true),
        raw("istighfar_1", "istighfar", "أستغفر الله"),
        raw("istighfar_2", "istighfar", "أستغفر الله العظيم وأتوب إليه"),
        raw("istighfar_3", "istighfar", "أستغفر الله الذي لا إله إلا هو الحي القيوم وأتوب إليه", long = true),
        raw("istighfar_4", "istighfar", "رب اغفر لي وتب علي إنك أنت التواب الرحيم"),
        raw("istighfar_5", "istighfar", "اللهم أنت ربي لا إله إلا أنت، خلقتني وأنا عبدك، أبوء لك بنعمتك علي وأبوء بذنبي فاغفر لي", long = true),
        raw("hamd_1", "hamd", "الحمد لله رب العالمين"),
    )

    val special: List<Clip> = listOf(
        raw("fajr_1", "fajr", "الصلاة خير من النوم"),
        raw("fajr_saba", "fajr", "أصبحنا وأصبح الملك لله"),
        raw("friday_1", "friday", "أكثروا من الصلاة على النبي ﷺ يوم الجمعة، ولا تنسوا سورة الكهف"),
        raw("qiyam_1", "qiyam", "قم الليل، فإنه دأب الصالحين"),
        raw("qiyam_seq", "qiyam", "ينزل ربنا كل ليلة إلى السماء الدنيا: من يدعوني فأستجيب له", long = true),
    )

    private fun remote(key: String, label: String, use: String) =
        Clip(key, "", if (use == "night") "qiyam" else "dhikr", label)

    /** The downloaded clips meant for reminders. */
    fun remoteClips(ctx: Context): List<Clip> =
        RemoteAudios.notifyClips(ctx).map { remote("remote_" + it.id, it.label, it.use) }

    /**
     * Candidates are the clips of the given kinds whose window is any or the current one. Long or
     * short clips are preferred as asked, when there are any, and the recent keys are avoided
     * while another candidate is left. Null when no clip has one of the kinds.
     */
    fun pick(kinds: Set<String>, long: Boolean, last: List<String>, pool: List<Clip> = all,
             window: String = VoiceWindows.ANY): Clip? {
        val fits = pool.filter { it.kind in kinds &&
            (window == VoiceWindows.ANY || it.window == VoiceWindows.ANY || it.window == window) }
        val sized = fits.filter { it.long == long }.ifEmpty { fits }
        return sized.filter { it.key !in last }.ifEmpty { sized }.randomOrNull()
    }

    /** The bundled or downloaded clip with this key. */
    fun find(ctx: Context, key: String?): Clip? {
        if (key == null) return null
        (all + special).firstOrNull { it.key == key }?.let { return it }
        if (!key.startsWith("remote_")) return null
        val a = RemoteAudios.byId(ctx, key.removePrefix("remote_")) ?: return null
        return remote(key, a.label, a.use)
    }

    /** The female "_f" recording when the effective gender is female, the male narrator is not
     *  chosen and that recording exists; otherwise the clip's own. */
    fun resNameFor(ctx: Context, clip: Clip): String {
        val feminine = "${clip.resName}_f"
        return if (clip.resName.isNotEmpty() && SettingsStore.effectiveGender(ctx) == "female"
            && !SettingsStore(ctx).voiceMaleNarrator
            && ctx.resources.getIdentifier(feminine, "raw", ctx.packageName) != 0) feminine
        else clip.resName
    }

    /** The SettingsStore volume key: the Fajr, Friday and Qiyam voices have their own sliders. */
    fun volumeKey(kind: String): String = when (kind) {
        "fajr", "friday", "qiyam" -> kind
        else -> "voice"
    }

    fun volumeFor(ctx: Context, resName: String): Float {
        val kind = (all + special).firstOrNull { it.resName == resName }?.kind ?: ""
        return SettingsStore(ctx).volume(volumeKey(kind))
    }
}
