/*
 * Keeps a list of site, username and password entries in a file in the app's private files
 * directory. The file holds UTF-8 JSON whose bytes are XORed with a single-byte key and then
 * Base64-encoded. Every change reads the whole list through loadEntries in strict mode, edits it
 * in memory and writes the whole list back through saveEntries, so a file that exists but cannot
 * be read stops the write instead of being replaced by an empty list. Sites the user declined to
 * save are kept as a string set in the "daka_settings" shared preferences. Export writes plain,
 * unencoded JSON to Downloads, and import merges a JSON array into the stored list.
 */
package com.ralrodex.dakaapp

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 站内密码本：保存到私有目录 files/passwords.json，落盘前做 异或 + Base64 混淆。
 *
 * 结构：
 *   [ {site,username,password,updatedAt}, ... ]
 */
object PasswordStore {

    private const val FILE_NAME = "passwords.json"
    private const val KEY_NO_SAVE = "no_save_sites"

    // 单字节异或
    private const val XOR_KEY = 90

    /** strict 为 true 时，文件无法读取或解码会抛出异常，而不是当作空列表（避免写回时覆盖全部条目）。 */
    fun loadEntries(context: Context, strict: Boolean = false): List<PasswordEntry> {
        val file = File(context.filesDir, FILE_NAME)
        // A missing file counts as an empty list even in strict mode, so the first upsert creates
        // the file.
        if (!file.exists()) return emptyList()
        // Read, Base64 and JSON errors are all caught below, and only strict callers see them.
        return try {
            val content = decode(file.readText(Charsets.UTF_8))
            val arr = JSONArray(content)
            val result = ArrayList<PasswordEntry>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object element, so one bad element fails the whole
                // load. The opt getters turn missing keys into "" and 0.
                val o = arr.getJSONObject(i)
                result.add(PasswordEntry(
                    site = o.optString("site"),
                    username = o.optString("username"),
                    password = o.optString("password"),
                    updatedAt = o.optLong("updatedAt")
                ))
            }
            result
        } catch (e: Exception) {
            if (strict) throw e
            emptyList()
        }
    }

    /** 保存/更新一条（以 site+username 为主键）。 */
    fun upsert(context: Context, site: String, username: String, password: String) {
        // If the stored file cannot be decoded, the exception propagates here and nothing is
        // written.
        val list = loadEntries(context, strict = true).toMutableList()
        // Matching is exact string equality on both fields. A replaced entry keeps its position in
        // the list and gets a fresh updatedAt.
        val idx = list.indexOfFirst { it.site == site && it.username == username }
        val entry = PasswordEntry(site, username, password, System.currentTimeMillis())
        if (idx >= 0) list[idx] = entry else list.add(entry)
        saveEntries(context, list)
    }

    fun remove(context: Context, site: String, username: String) {
        // Removing a pair that is not present still rewrites the file with the same content.
        val list = loadEntries(context, strict = true).filterNot { it.site == site && it.username == username }
        saveEntries(context, list)
    }

    fun removeAll(context: Context, site: String) {
        // Drops every username stored for the site.
        val list = loadEntries(context, strict = true).filterNot { it.site == site }
        saveEntries(context, list)
    }

    fun clearAll(context: Context) {
        // Writes without loading first, so this works even when the current file cannot be
        // decoded.
        saveEntries(context, emptyList())
        // 同时清除免保存标记
        val prefs = context.getSharedPreferences("daka_settings", Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_NO_SAVE).apply()
    }

    /**
     * Uses a non-strict load, so an unreadable file gives an empty result instead of an error.
     */
    fun findForSite(context: Context, site: String): List<PasswordEntry> =
        loadEntries(context).filter { it.site == site }

    private fun saveEntries(context: Context, list: List<PasswordEntry>) {
        val arr = JSONArray()
        for (e in list) {
            arr.put(
                JSONObject()
                    .put("site", e.site)
                    .put("username", e.username)
                    .put("password", e.password)
                    .put("updatedAt", e.updatedAt)
            )
        }
        // Write failures are swallowed, so upsert, remove and import return normally even when
        // nothing reached the disk.
        try {
            val content = encode(arr.toString())
            File(context.filesDir, FILE_NAME).writeText(content, Charsets.UTF_8)
        } catch (e: Exception) {
            // 写盘失败时静默忽略
        }
    }

    /**
     * The elvis covers a null from getStringSet. The add and remove methods copy into a new
     * mutable set before editing instead of changing the returned set in place.
     */
    fun getNoSaveSites(context: Context): Set<String> {
        val prefs = context.getSharedPreferences("daka_settings", Context.MODE_PRIVATE)
        return prefs.getStringSet(KEY_NO_SAVE, emptySet()) ?: emptySet()
    }

    fun addNoSaveSite(context: Context, site: String) {
        val set = getNoSaveSites(context).toMutableSet()
        set.add(site)
        context.getSharedPreferences("daka_settings", Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_NO_SAVE, set).apply()
    }

    fun removeNoSaveSite(context: Context, site: String) {
        val set = getNoSaveSites(context).toMutableSet()
        set.remove(site)
        context.getSharedPreferences("daka_settings", Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_NO_SAVE, set).apply()
    }

    // ---- 导出/导入 JSON ----

    /** 导出全部密码条目为 JSON 文件到 Downloads/图牛密码备份_yyyyMMdd_HHmmss.json，返回 Uri。 */
    fun exportJson(context: Context): Uri? {
        // Uses a non-strict load, so an unreadable store exports an empty array. updatedAt is left
        // out of the export.
        val entries = loadEntries(context)
        val arr = JSONArray()
        for (e in entries) {
            arr.put(JSONObject()
                .put("site", e.site)
                .put("username", e.username)
                .put("password", e.password))
        }
        // Locale.US keeps the timestamp in ASCII digits, giving eight date digits, an underscore
        // and six time digits.
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        val ts = sdf.format(Date())
        val filename = "图牛密码备份_$ts.json"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, filename)
            put(MediaStore.Downloads.MIME_TYPE, "application/json")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        // A null insert result means no Downloads entry was created, and the method returns null.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        try {
            // If openOutputStream gives null, the elvis deletes the inserted row and returns null.
            // Otherwise use closes the stream after the write.
            resolver.openOutputStream(uri)?.use { os ->
                os.write(arr.toString().toByteArray(Charsets.UTF_8))
            } ?: return null.also { resolver.delete(uri, null, null) }
        } catch (e: Exception) {
            // 打开或写入失败时删除刚插入的条目，不留下空的备份文件
            resolver.delete(uri, null, null)
            // Callers get the exception, not null, when the write fails.
            throw e
        }
        return uri
    }

    /** 从 JSON Uri 导入密码条目：已有的 site+username 只更新密码，新条目追加。返回新增条数，失败返回 -1。 */
    fun importJson(context: Context, uri: Uri): Int {
        return try {
            // A null stream returns -1 directly. Any other failure, including a strict load error,
            // falls to the catch and also returns -1 before anything is saved.
            val text = context.contentResolver.openInputStream(uri)?.use {
                it.bufferedReader().readText()
            } ?: return -1
            val arr = JSONArray(text)
            val existing = loadEntries(context, strict = true).toMutableList()
            var imported = 0
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val site = obj.optString("site")
                val username = obj.optString("username")
                val password = obj.optString("password")
                // Entries with any blank field are skipped and not counted.
                if (site.isBlank() || username.isBlank() || password.isBlank()) continue
                val idx = existing.indexOfFirst { it.site == site && it.username == username }
                if (idx >= 0) {
                    // Updating an existing pair does not count as an import. For example, three
                    // objects of which one is blank, one matches a stored pair and one is new
                    // return 1.
                    existing[idx] = existing[idx].copy(password = password, updatedAt = System.currentTimeMillis())
                } else {
                    existing.add(PasswordEntry(site, username, password, System.currentTimeMillis()))
                    imported++
                }
            }
            saveEntries(context, existing)
            imported
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Each UTF-8 byte is XORed with XOR_KEY and the result is Base64-encoded as a single line.
     * decode reverses the steps, and XORing twice with the same key restores each byte.
     */
    private fun encode(text: String): String {
        val src = text.toByteArray(Charsets.UTF_8)
        val out = ByteArray(src.size) { i -> (src[i].toInt() xor XOR_KEY).toByte() }
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    private fun decode(encoded: String): String {
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        val out = ByteArray(bytes.size) { i -> (bytes[i].toInt() xor XOR_KEY).toByte() }
        return out.toString(Charsets.UTF_8)
    }
}
