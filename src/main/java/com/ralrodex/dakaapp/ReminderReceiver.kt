/*
 * Runs when a reminder alarm fires with the reminder id in the "id" extra. It reads the reminder
 * from ReminderStore, posts a notification, and then either reschedules the reminder or deletes
 * it.
 */
package com.ralrodex.dakaapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 提醒到期：发通知（按该条提醒的铃声）；设了间隔就推到下一次，否则删除。 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id or a reminder that is no longer stored ends the call silently.
        val id = intent.getStringExtra("id") ?: return
        val item = ReminderStore.find(context, id) ?: return
        // VIP 走会员通道；其余按该条提醒的铃声选通道
        val channel = if (item.group == "vip") NotificationHelper.CH_ACCOUNT else NotificationHelper.channelFor(item.sound)
        // hashCode of the id keeps the notification id the same for every firing of one reminder.
        NotificationHelper.show(context, id.hashCode(), channel, item.title.ifBlank { "提醒" }, item.body, item.url)
        // The next time counts from now, not from due. For example, repeatMin 30 gives now +
        // 1,800,000 ms.
        if (item.repeatMin > 0) ReminderStore.advance(context, id, System.currentTimeMillis() + item.repeatMin * 60_000L)
        else ReminderStore.remove(context, id)
    }
}
