/*
 * Keeps installed remote packs under filesDir/remote/current, where installed.json maps each pack
 * id to its metadata. installed and readPack read from that directory. swap builds a complete
 * replacement in staging and moves it into place by directory renames instead of editing files in
 * place.
 */
package com.elmetia.app.remote

import android.content.Context
import org.json.JSONObject
import java.io.File

class RemoteStore(ctx: Context) {
    private val root = File(ctx.applicationContext.filesDir, "remote")
    /**
     * Public, so other code can reach the live directory directly.
     */
    val current = File(root, "current")

    /** الحزم المُثبَّتة كما في installed.json، أو خريطة فارغة عند أي خلل. */
    fun installed(): Map<String, Installed> = try {
        // A missing file or any bad entry makes installed() empty, as if nothing were installed.
        val o = JSONObject(File(current, "installed.json").readText())
        o.keys().asSequence().associateWith { id ->
            val p = o.getJSONObject(id)
            Installed(id, p.getString("type"), p.getInt("version"), p.getString("sha256"),
                p.getString("file"), p.optString("label", ""), p.optString("use", "notify"), p.optBoolean("fajr", false))
        }
    } catch (_: Throwable) {
        emptyMap()
    }

    /** يقرأ ملف حزمة مثبّتة، أو null إن لم تكن مثبّتة أو تعذّرت القراءة. */
    fun readPack(id: String): ByteArray? = try {
        // installed.json is re-read on every call, and the file name comes from that metadata.
        installed()[id]?.let { File(current, it.file).readBytes() }
    } catch (_: Throwable) {
        null
    }

    /** مجموع أحجام الملفات في current. */
    fun totalBytes(): Long = (current.listFiles()?.sumOf { it.length() }) ?: 0L

    /**
     * تبديل ذرّي: staging يُبنى كاملاً (ملفات + فهرس + توقيع + installed.json) ⇒
     * rename(current→old) ⇒ rename(staging→current) ⇒ حذف old. عند فشل الخطوة الثانية
     * يُعاد old إلى current. يُعيد false عند أي فشل.
     */
    fun swap(files: Map<String, ByteArray>, meta: Map<String, Installed>, index: ByteArray, sig: ByteArray): Boolean =
        try {
            val staging = File(root, "staging")
            val old = File(root, "old")
            // Clears anything left behind by an earlier swap that did not finish.
            staging.deleteRecursively(); old.deleteRecursively()
            staging.mkdirs()
            // Keys of files become file names directly inside staging.
            files.forEach { (name, bytes) -> File(staging, name).writeBytes(bytes) }
            File(staging, "index.json").writeBytes(index)
            File(staging, "index.sig").writeBytes(sig)
            val o = JSONObject()
            meta.forEach { (id, i) -> o.put(id, JSONObject().put("type", i.type).put("version", i.version)
                .put("sha256", i.sha256).put("file", i.file).put("label", i.label).put("use", i.use).put("fajr", i.fajr)) }
            File(staging, "installed.json").writeText(o.toString())
            // On a first install, current does not exist and the move aside is skipped; if current
            // cannot be renamed, swap returns false and leaves staging in place.
            if (current.exists() && !current.renameTo(old)) false
            else if (!staging.renameTo(current)) { if (old.exists()) old.renameTo(current); false }
            else { old.deleteRecursively(); true }
        } catch (_: Throwable) {
            // Any IO or JSON failure returns false, and whatever remains in staging is cleared by
            // the next swap.
            false
        }
}
