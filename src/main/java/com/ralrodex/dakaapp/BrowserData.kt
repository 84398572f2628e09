/*
 * Stores bookmarks and browsing history as JSON arrays of title/url/time objects, one string per
 * list in a private SharedPreferences file. Each change reads the whole list, edits it in memory,
 * re-encodes it and writes it back with apply(). Newest entries sit at index 0, and the URL is
 * what identifies an entry for duplicates and removal.
 */
package com.ralrodex.dakaapp

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object BrowserData {
    private const val PREFS = "daka_browser_data"
    private const val KEY_BOOKMARKS = "bookmarks"
    private const val KEY_HISTORY = "history"
    /**
     * addHistory trims the list back to this count after each insert.
     */
    private const val MAX_HISTORY = 200

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Field names must match the ones decode reads.
     */
    private fun encode(items: List<BrowserItem>): String {
        val arr = JSONArray()
        for (it in items) arr.put(JSONObject().apply {
            put("title", it.title); put("url", it.url); put("time", it.time)
        })
        return arr.toString()
    }

    /**
     * Null, blank or malformed JSON yields an empty list; non-object elements are skipped, and
     * missing fields default to "" and 0.
     */
    private fun decode(json: String?): MutableList<BrowserItem> {
        if (json.isNullOrBlank()) return mutableListOf()
        return try {
            val arr = JSONArray(json)
            val out = mutableListOf<BrowserItem>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(BrowserItem(
                    o.optString("title", ""),
                    o.optString("url", ""),
                    o.optLong("time", 0)
                ))
            }
            out
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    /**
     * Returns a fresh list; changes to it are not saved unless written back.
     */
    fun getBookmarks(context: Context): MutableList<BrowserItem> =
        decode(prefs(context).getString(KEY_BOOKMARKS, ""))

    fun isBookmarked(context: Context, url: String): Boolean =
        getBookmarks(context).any { it.url == url }

    /**
     * Returns false for a blank URL or one already bookmarked, in which case the existing entry
     * keeps its title and position.
     */
    fun addBookmark(context: Context, title: String, url: String): Boolean {
        if (url.isBlank()) return false
        val list = getBookmarks(context)
        if (list.any { it.url == url }) return false
        list.add(0, BrowserItem(title, url, System.currentTimeMillis()))
        prefs(context).edit().putString(KEY_BOOKMARKS, encode(list)).apply()
        return true
    }

    fun removeBookmark(context: Context, url: String) {
        val list = getBookmarks(context).filter { it.url != url }
        prefs(context).edit().putString(KEY_BOOKMARKS, encode(list)).apply()
    }

    fun getHistory(context: Context): MutableList<BrowserItem> =
        decode(prefs(context).getString(KEY_HISTORY, ""))

    fun addHistory(context: Context, title: String, url: String) {
        if (url.isBlank()) return
        // A revisit moves the entry to the front with the new title and time: history [B, A] plus
        // a visit to A gives [A, B].
        val list = getHistory(context).filter { it.url != url }.toMutableList()
        list.add(0, BrowserItem(title, url, System.currentTimeMillis()))
        // Removes from the end, which holds the oldest entries.
        while (list.size > MAX_HISTORY) list.removeAt(list.size - 1)
        prefs(context).edit().putString(KEY_HISTORY, encode(list)).apply()
    }

    fun removeHistory(context: Context, url: String) {
        val list = getHistory(context).filter { it.url != url }
        prefs(context).edit().putString(KEY_HISTORY, encode(list)).apply()
    }

    fun clearHistory(context: Context) {
        // With the key removed, getHistory reads "" and returns an empty list.
        prefs(context).edit().remove(KEY_HISTORY).apply()
    }

    fun clearBookmarks(context: Context) {
        prefs(context).edit().remove(KEY_BOOKMARKS).apply()
    }
}
