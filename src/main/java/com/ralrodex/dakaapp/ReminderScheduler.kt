/*
 * Sets and cancels one exact RTC_WAKEUP alarm per reminder, which also fires while the device is
 * idle and sends a broadcast with the reminder id to ReminderReceiver.
 */
package com.ralrodex.dakaapp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** 提醒闹钟：到点广播给 ReminderReceiver（extra "id"），每条提醒一个 PendingIntent。 */
object ReminderScheduler {

    private fun pending(ctx: Context, id: String): PendingIntent {
        // setIdentifier makes each id's Intent distinct, so reminders that share request code 0
        // get their own PendingIntent and cancel(id) only removes that id's alarm.
        val i = Intent(ctx, ReminderReceiver::class.java).setIdentifier(id).putExtra("id", id)
        return PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun schedule(ctx: Context, item: ReminderItem) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.next, pending(ctx, item.id))
    }

    fun cancel(ctx: Context, id: String) {
        ctx.getSystemService(AlarmManager::class.java)?.cancel(pending(ctx, id))
    }
}
