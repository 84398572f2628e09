/*
 * Polls the member notify endpoint using the WebView cookie for the site, then turns the JSON
 * answer into notifications and VIP reminders. poll stamps poll_time, skips the request when there
 * is no cookie and swallows fetch failures. fetch stores poll_code, posts a daily login tip for
 * code 901, announces unread messages above last_msg_id and rebuilds the vip reminder group when
 * the end day changes.
 */
package com.ralrodex.dakaapp

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import org.json.JSONObject

/**
 * 会员消息轮询：
 *   1) 从 CookieManager 取登录态（未登录不请求）；
 *   2) GET 消息接口，按 id 去重补发新消息通知；VIP 到期自动提醒。
 * 本机记忆：上次轮询时间、登录失效去抖、VIP 跟踪。
 */
object MemberPoller {
    private const val PREF = "tn_member"

    // 轮询消息接口地址
    private const val URL_NOTIFY = Config.WEB_URL + "api/notify"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Stays 0 until the first poll, because poll begins by writing poll_time even when no request
     * follows.
     */
    fun lastPoll(ctx: Context): Long = prefs(ctx).getLong("poll_time", 0L)

    fun poll(ctx: Context) {
        val cookie = runCatching {
            CookieManager.getInstance().getCookie(Config.WEB_URL.trimEnd('/'))
        }.getOrNull().orEmpty()

        prefs(ctx).edit().putLong("poll_time", System.currentTimeMillis()).apply()

        if (cookie.isBlank()) {
            // 没有 Cookie：不请求，仅记一条诊断。
            prefs(ctx).edit().putInt("poll_code", -1).apply()
            return
        }
        try {
            fetch(ctx, cookie)
        } catch (_: Exception) {
        }
    }

    private fun fetch(ctx: Context, cookie: String) {
        val conn = (URL(URL_NOTIFY).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12000
            readTimeout = 12000
            // Redirects are not followed, so a 302 is stored as poll_code -302 and nothing is
            // parsed.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("User-Agent", Config.userAgent())
            setRequestProperty("Cookie", cookie)
            setRequestProperty("Referer", Config.WEB_URL)

            setRequestProperty("Accept", "application/json")
        }
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                // 非 200（不跟随跳转）：记录负的状态码。
                prefs(ctx).edit().putInt("poll_code", -conn.responseCode).apply()
                return
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // Malformed JSON throws here; finally still disconnects, poll drops the exception, and
            // last_msg_id stays unchanged.
            val json = JSONObject(text.trim())
            val code = json.optInt("code", 0)
            prefs(ctx).edit().putInt("poll_code", code).apply()

            if (code == 901) {
                // 登录已失效：当天只通知一次"点此登录"，避免反复刷屏。
                val p = prefs(ctx)
                val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                    .format(java.util.Date())
                // login_tip keeps the last day the tip was posted, so any further 901 answers that
                // day post nothing; the fixed id 9101 makes a new day's tip replace the old one.
                if (p.getString("login_tip", "") != today) {
                    p.edit().putString("login_tip", today).apply()
                    NotificationHelper.show(
                        ctx, 9101, NotificationHelper.CH_ACCOUNT,
                        "", "登录状态已失效，点击打开登录页", "/login/"
                    )
                }
                return
            }

            val prefs = prefs(ctx)
            // A stored 0 means there is no baseline yet, so the first poll only records the
            // highest id. Example: with last 10, entries 12 unread, 11 read and 9 give newCount 1
            // and maxId 12.
            val last = prefs.getLong("last_msg_id", 0L)
            var maxId = last
            var newCount = 0
            val fresh = ArrayList<String>()
            val arr = json.optJSONArray("list")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val m = arr.optJSONObject(i) ?: continue
                    val id = m.optLong("id", 0L)
                    if (id > maxId) maxId = id
                    if (last > 0 && id > last && m.optInt("unread", 0) == 1) {
                        newCount++
                        val t = m.optString("title").trim()
                        // At most five non-blank titles are kept for the preview, while newCount
                        // still counts every new unread entry.
                        if (t.isNotEmpty() && fresh.size < 5) fresh.add(t)
                    }
                }
            }
            if (last > 0 && newCount > 0) {
                NotificationHelper.showMessages(ctx, newCount, fresh, "/member/?page=notifications")
            }
            if (maxId > last) prefs.edit().putLong("last_msg_id", maxId).apply()

            val vip = json.optJSONObject("vip")
            val grade = vip?.optInt("grade", 0) ?: 0
            // Only the first ten characters are compared, which is the yyyy-MM-dd part that
            // scheduleVip parses, so repeated polls with the same day keep the existing reminders.
            val end = (vip?.optString("end", "") ?: "").take(10)
            if (grade == 2 && end.isNotBlank()) {
                if (prefs.getString("vip_end", "") != end) {
                    prefs.edit().putString("vip_end", end).apply()
                    scheduleVip(ctx, end)
                }
            } else if ((prefs.getString("vip_end", "") ?: "").isNotBlank()) {
                // Any other grade, or a blank end, clears a saved day and its reminders once; with
                // nothing saved, nothing happens.
                prefs.edit().putString("vip_end", "").apply()
                clearVip(ctx)
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun clearVip(ctx: Context) {
        val list = ReminderStore.load(ctx)
        // Cancels each vip reminder by id, then saves the list without the vip group and leaves
        // other groups as loaded.
        list.filter { it.group == "vip" }.forEach { ReminderScheduler.cancel(ctx, it.id) }
        ReminderStore.save(ctx, list.filter { it.group != "vip" })
    }

    private fun scheduleVip(ctx: Context, end: String) {
        // If parsing fails after this clear, the group stays empty while vip_end already holds the
        // new day, so that day is not retried.
        clearVip(ctx)
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
        val d = try { fmt.parse(end) } catch (_: Exception) { null } ?: return
        val cal = java.util.Calendar.getInstance().apply {
            time = d; set(java.util.Calendar.HOUR_OF_DAY, 10)
            set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        val list = ReminderStore.load(ctx)
        // Offsets of 7, 3, 1 and 0 days before the end day at 10:00 give up to four reminders.
        // Times within the next minute, or already past, are skipped, so an end day two days away
        // yields only the 1 and 0 reminders.
        for (days in listOf(7, 3, 1, 0)) {
            val c = java.util.Calendar.getInstance().apply {
                timeInMillis = cal.timeInMillis
                add(java.util.Calendar.DAY_OF_YEAR, -days)
            }
            val at = c.timeInMillis
            if (at <= System.currentTimeMillis() + 60_000) continue
            val content = if (days == 0) "您的 VIP 今天到期，点击续费"
                          else "${days} 天到期，点击续费"
            list.add(ReminderItem(
                id = "vip:${end}:$days", group = "vip", title = "",
                body = content, due = at, repeatMin = 0,
                url = "/Member/?page=recharge", next = at
            ))
        }
        ReminderStore.save(ctx, list)
        list.filter { it.group == "vip" }.forEach { ReminderScheduler.schedule(ctx, it) }
    }
}
