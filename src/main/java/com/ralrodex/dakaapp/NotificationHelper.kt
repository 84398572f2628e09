/*
 * Creates the notification channels and posts notifications whose tap opens MainActivity on a page
 * of the site. show and showMessages both call ensureChannels first. ensureChannels creates the
 * reminder, message and account channels plus one channel per RINGS entry with its own sound, and
 * deletes the listed older ids. show posts a single text notification, and showMessages posts an
 * inbox summary under fixed id 9001. Both route the target through openIntent and absolute.
 */
package com.ralrodex.dakaapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * 通知渠道与发送：
 *  - tn_member_message：新消息
 *  - tn_member_account：登录失效 + VIP 到期/续费提醒
 *  - tn_reminder_high_v5：倒计时/提醒
 * 点击通知通过 MainActivity 的 tnUrl 打开对应页面。
 */
object NotificationHelper {
    const val CH_REMINDER = "tn_reminder_high_v5"   // 倒计时/提醒
    const val CH_MESSAGE = "tn_member_message"
    const val CH_ACCOUNT = "tn_member_account"

    // 提醒铃声：键 → (显示名, raw 资源)，渠道 ID 按铃声隔离。
    val RINGS = linkedMapOf(
        "01" to ("Alarm clock" to R.raw.tn_ring_01),
        "02" to ("Alive" to R.raw.tn_ring_02),
        "03" to ("Apple" to R.raw.tn_ring_03),
        "04" to ("No One Understand" to R.raw.tn_ring_04),
    )

    /** 提醒铃声对应的通知渠道 ID（未指定/未知 → 默认铃声渠道）。 */
    fun channelFor(sound: String): String {
        // The key is trimmed and lowercased: " 02 " gives tn_ring_02, while an empty or unknown
        // key such as 05 falls back to CH_REMINDER, the channel using tn_reminder.
        val k = sound.trim().lowercase()
        return if (k in RINGS) "tn_ring_$k" else CH_REMINDER
    }

    fun ensureChannels(ctx: Context) {
        // Without a NotificationManager, no channel is created or deleted, but callers still build
        // and post.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // 铃声渠道按通知用途播放提示音。
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Android keeps the settings of a channel that already exists, so repeating this on every
        // post only adds missing channels and never resets user changes.
        nm.createNotificationChannel(
            NotificationChannel(CH_REMINDER, "任务与倒计时提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "到点提醒，只响铃声不震动"
                enableVibration(false); setShowBadge(true)
                setSound(Uri.parse("android.resource://${ctx.packageName}/${R.raw.tn_reminder}"), audio)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_MESSAGE, "", NotificationManager.IMPORTANCE_HIGH).apply {
                description = ""; enableVibration(false); setShowBadge(true)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_ACCOUNT, "", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "VIP 到期与续费提醒"; enableVibration(false); setShowBadge(true)
            }
        )
        // 各提醒铃声渠道（铃声在创建时绑定、不可改，故按铃声不同建独立渠道）。
        for ((key, info) in RINGS) {
            nm.createNotificationChannel(
                NotificationChannel("tn_ring_$key", info.first, NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "倒计时与任务到点提醒，铃声：${info.first}"
                    enableVibration(false); setShowBadge(true)
                    setSound(Uri.parse("android.resource://${ctx.packageName}/${info.second}"), audio)
                }
            )
        }
        // 清理旧版本遗留渠道（渠道声音一经创建不可改，故铃声变更靠换渠道 ID）。
        listOf("tn_reminder_high", "tn_reminder_high_v2", "tn_reminder_high_v3",
            "tn_reminder_high_v4").forEach { try { nm.deleteNotificationChannel(it) } catch (_: Exception) {} }
        // Channel ids 1 to 6 are also removed; deleting an id that does not exist has no effect,
        // and any exception is ignored.
        for (i in 1..6) {
            try { nm.deleteNotificationChannel("$i") } catch (_: Exception) {}
        }
    }

    /** 系统是否允许发通知。 */
    fun canPost(ctx: Context): Boolean = try {
        // If the check itself throws, posting is reported as allowed.
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    } catch (_: Exception) { true }

    fun show(ctx: Context, id: Int, channel: String, title: String, body: String, url: String) {
        ensureChannels(ctx)
        // Ring channels fall into the else branch and get the star icon.
        val icon = when (channel) {
            CH_MESSAGE -> R.drawable.ic_history
            CH_ACCOUNT -> R.drawable.ic_shield
            else -> R.drawable.ic_star
        }
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openIntent(ctx, url, id))
            .build()
        // A failed post is swallowed, so callers get no signal; the poller's login tip, for
        // example, is already marked for that day.
        try { NotificationManagerCompat.from(ctx).notify(id, n) } catch (_: Exception) {}
    }

    fun showMessages(ctx: Context, count: Int, lines: List<String>, url: String) {
        ensureChannels(ctx)
        val style = NotificationCompat.InboxStyle()
        for (l in lines.take(5)) style.addLine(l)
        // Example: count 8 with five titles shows five lines and summary 3; a count of 5 or less
        // sets no summary.
        if (count > 5) style.setSummaryText("${count - 5}")
        val n = NotificationCompat.Builder(ctx, CH_MESSAGE)
            .setSmallIcon(R.drawable.ic_history)
            .setContentTitle("$count")
            .setContentText(lines.firstOrNull().orEmpty())
            .setStyle(style)
            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openIntent(ctx, url, 9001))
            .build()
        // The fixed id 9001 makes each batch replace the previous summary instead of stacking.
        try { NotificationManagerCompat.from(ctx).notify(9001, n) } catch (_: Exception) {}
    }

    private fun openIntent(ctx: Context, url: String, req: Int): PendingIntent {
        val targetAbs = absolute(url)
        val open = Intent(ctx, MainActivity::class.java).apply {
            // The absolute target travels both as the tnUrl extra and as the intent data.
            putExtra("tnUrl", targetAbs); data = Uri.parse(targetAbs)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // PendingIntents match on request code and intent data, so reusing a request code with the
        // same url refreshes the extras instead of creating a new intent; FLAG_IMMUTABLE is
        // required by recent Android versions.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(ctx, req, open, flags)
    }

    /** 相对路径拼到站点根；绝对地址若不属于站点则退回站点根。 */
    fun absolute(url: String): String {
        val base = Config.WEB_URL.trimEnd('/'); val t = url.trim()
        val site = Uri.parse(base).host.orEmpty()
        // A blank url opens the site root; a relative one is joined with one slash, so "/login/"
        // and "login/" both give base plus "/login/".
        if (t.isBlank()) return base
        if (!t.startsWith("http://") && !t.startsWith("https://"))
            return base + "/" + t.trimStart('/')
        val host = try { Uri.parse(t).host.orEmpty().lowercase() } catch (_: Exception) { "" }
        return if (host != site && host != site.removePrefix("www.")) base else t
    }
}
