/*
 * Keeps reminders as one JSON array string in private SharedPreferences. Every operation loads the
 * whole list, changes it and saves it back, so no in-memory copy has to be kept in step. advance
 * also re-arms the alarm through ReminderScheduler, while remove only drops the entry and leaves
 * the alarm to the caller.
 */
package com.ralrodex.dakaapp

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** 本地提醒列表：JSON 数组存私有 SharedPreferences。 */
object ReminderStore {
    private const val PREFS = "tn_reminders"
    private const val KEY_ITEMS = "items"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 缺失或损坏的数据读作空列表。 */
    fun load(ctx: Context): MutableList<ReminderItem> {
        val json = prefs(ctx).getString(KEY_ITEMS, "")
        if (json.isNullOrBlank()) return mutableListOf()
        return try {
            val arr = JSONArray(json)
            val out = mutableListOf<ReminderItem>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped; missing fields read as empty strings
                // or 0 through the opt getters.
                val o = arr.optJSONObject(i) ?: continue
                out.add(ReminderItem(
                    o.optString("id"), o.optString("group"), o.optString("title"),
                    o.optString("body"), o.optLong("due"), o.optInt("repeatMin"),
                    o.optString("url"), o.optLong("next"), o.optString("sound")
                ))
            }
            out
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    fun save(ctx: Context, list: List<ReminderItem>) {
        val arr = JSONArray()
        for (it in list) arr.put(JSONObject().apply {
            put("id", it.id); put("group", it.group); put("title", it.title); put("body", it.body)
            put("due", it.due); put("repeatMin", it.repeatMin); put("url", it.url)
            put("next", it.next); put("sound", it.sound)
        })
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // load straight after sees the new list.
        prefs(ctx).edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    fun find(ctx: Context, id: String): ReminderItem? = load(ctx).firstOrNull { it.id == id }

    /** 推到下一次并重新排闹钟。 */
    fun advance(ctx: Context, id: String, next: Long) {
        val list = load(ctx)
        val i = list.indexOfFirst { it.id == id }
        // An unknown id changes nothing and sets no alarm.
        if (i < 0) return
        list[i] = list[i].copy(next = next)
        save(ctx, list)
        // The alarm is set from the updated copy, so it fires at the new next time.
        ReminderScheduler.schedule(ctx, list[i])
    }

    fun remove(ctx: Context, id: String) {
        save(ctx, load(ctx).filter { it.id != id })
    }
}
