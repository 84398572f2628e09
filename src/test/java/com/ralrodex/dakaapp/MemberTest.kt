/*
 * Robolectric tests of member polling, VIP and user reminders, and notification links, run against
 * SiteStandIn with sessions set in CookieManager. The NotificationManager and AlarmManager shadows
 * show what was posted and what alarms were set. opens starts MainActivity with a notification's
 * saved content intent to find the page it would load, and pollCode reads the status that the last
 * poll stored under poll_code.
 */
package com.ralrodex.dakaapp

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemberTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Made for each test; its constructor binds port 443, and stop closes it so the next test can
     * bind it again.
     */
    private val site = SiteStandIn()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @After fun stop() = site.close()

    private fun login(session: String) {
        site.addMember(session)
        // The session string is also the cookie value, which SiteStandIn matches against each part
        // of the Cookie header.
        CookieManager.getInstance().setCookie(Config.WEB_URL, session)
    }

    private fun pollCode() = app.getSharedPreferences("tn_member", 0).getInt("poll_code", 0)

    /** The page MainActivity opens when the notification is tapped. */
    private fun opens(n: Notification) =
        shadowOf(Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup().get().web).lastLoadedUrl

    @Test fun pollNotifiesNewMessagesOnly() {
        login("sid=a")
        site.addMessage("sid=a", "一"); site.addMessage("sid=a", "二")
        // The first poll sees messages 1 and 2 but posts nothing; only ids added later are
        // announced.
        MemberPoller.poll(app)
        assertTrue(nm.allNotifications.isEmpty())
        site.addMessage("sid=a", "三"); site.addMessage("sid=a", "四")
        // Two new messages give one notification, id 9001, with title "2", on the message channel.
        MemberPoller.poll(app)
        val n = nm.getNotification(9001)
        assertEquals(NotificationHelper.CH_MESSAGE, n.channelId)
        assertEquals("2", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Config.WEB_URL + "member/?page=notifications", opens(n))
        // With nothing new, the notification count stays at 1.
        MemberPoller.poll(app)
        assertEquals(1, nm.allNotifications.size)
    }

    @Test fun pollWithoutLoginOrSite() {
        // With no cookie, no request is made and the stored code is -1.
        MemberPoller.poll(app)
        assertEquals(0, site.requests)
        assertEquals(-1, pollCode())
        CookieManager.getInstance().setCookie(Config.WEB_URL, "sid=expired")
        // An unknown session makes a request on each poll and stores the site's 901, but only one
        // account notification, id 9101, is left, and it opens the login page.
        MemberPoller.poll(app); MemberPoller.poll(app)
        assertEquals(2, site.requests)
        assertEquals(901, pollCode())
        assertEquals(1, nm.allNotifications.size)
        assertEquals(NotificationHelper.CH_ACCOUNT, nm.getNotification(9101).channelId)
        assertEquals(Config.WEB_URL + "login/", opens(nm.getNotification(9101)))
        // While an outage is set, every reply has that status, and the stored code is its
        // negative, -503.
        site.outage = 503
        MemberPoller.poll(app)
        assertEquals(-503, pollCode())
    }

    @Test fun pollJobPolls() {
        login("sid=j")
        val job = Robolectric.buildService(MemberPollJob::class.java).create().get()
        job.onStartJob(null)
        waitFor { shadowOf(job).isJobFinished }
        assertEquals(1, site.requests)
    }

    @Test fun vipRemindersFollowTheEndDate() {
        login("sid=v")
        // Three weeks ahead, so the points 7, 3, 1 and 0 days before are all still to come.
        val end = LocalDate.now().plusWeeks(3)
        site.setVip("sid=v", 2, end.toString())
        MemberPoller.poll(app)
        val items = ReminderStore.load(app)
        // Ids take the form vip:<end date>:<days before>, earliest first.
        assertEquals(listOf(7, 3, 1, 0).map { "vip:$end:$it" }, items.map { it.id })
        // The 7-days-before reminder is due at 10:00 local time on that day.
        val at = end.minusDays(7).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(at, items[0].next)
        // One alarm is set per stored reminder, at its next time.
        assertEquals(items.map { it.next }.sorted(), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())
        // A new end date replaces them; dates already past are skipped.
        val soon = LocalDate.now().plusDays(2)
        // Two days ahead, the 7- and 3-day points are past, leaving 1 and 0; the four earlier
        // alarms give way to two.
        site.setVip("sid=v", 2, soon.toString())
        MemberPoller.poll(app)
        assertEquals(listOf("vip:$soon:1", "vip:$soon:0"), ReminderStore.load(app).map { it.id })
        assertEquals(2, alarms.scheduledAlarms.size)
        // Grade 0 with an empty end date clears all VIP reminders and their alarms.
        site.setVip("sid=v", 0, "")
        MemberPoller.poll(app)
        assertTrue(ReminderStore.load(app).isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun reminderAlarmNotifiesThenRepeatsOrEnds() {
        // r1 repeats every 30 minutes with sound 02; the vip item has repeat 0 and no sound given.
        // Both have next = 1, a time long past.
        val ring = ReminderItem("r1", "", "喝水", "该喝水了", 1L, 30, "/a", 1L, "02")
        val vip = ReminderItem("vip:x:0", "vip", "", "今天到期", 1L, 0, "/Member/?page=recharge", 1L)
        ReminderStore.save(app, listOf(ring, vip))
        ReminderScheduler.schedule(app, ring); ReminderScheduler.schedule(app, vip)
        for (alarm in alarms.scheduledAlarms.toList()) alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // The notification id is the hashCode of the reminder id; sound 02 selects channel
        // tn_ring_02, and the vip group goes to the account channel.
        assertEquals("tn_ring_02", nm.getNotification("r1".hashCode()).channelId)
        assertEquals(NotificationHelper.CH_ACCOUNT, nm.getNotification("vip:x:0".hashCode()).channelId)
        val next = ReminderStore.find(app, "r1")!!.next
        // The repeating reminder is moved about 30 minutes past now and re-armed, and that is the
        // only alarm left.
        assertTrue(next > System.currentTimeMillis() + 29 * 60_000L)
        assertEquals(listOf(next), alarms.scheduledAlarms.map { it.triggerAtMs })
        // The non-repeating reminder is removed once it has fired.
        assertNull(ReminderStore.find(app, "vip:x:0"))
        // An id with no stored reminder posts nothing.
        ReminderReceiver().onReceive(app, Intent().putExtra("id", "gone"))
        assertEquals(2, nm.allNotifications.size)
    }

    @Test fun notificationLinksStayOnTheSite() {
        // Relative paths are resolved against the site root. The sample-host.example link and root
        // links are kept as given, while the elsewhere.example link and a blank link become the
        // root.
        val root = Config.WEB_URL.trimEnd('/')
        assertEquals("$root/member/", NotificationHelper.absolute("member/"))
        assertEquals("https://sample-host.example/x", NotificationHelper.absolute("https://sample-host.example/x"))
        assertEquals("$root/x", NotificationHelper.absolute("$root/x"))
        assertEquals(root, NotificationHelper.absolute("https://elsewhere.example/x"))
        assertEquals(root, NotificationHelper.absolute(" "))
    }

    @Test fun eachRingHasItsOwnChannel() {
        // Sounds 01 to 04 each get their own tn_ring_ channel with a distinct sound; any other
        // value, such as 05, falls back to CH_REMINDER, whose sound differs from ring 01.
        NotificationHelper.ensureChannels(app)
        val manager = app.getSystemService(NotificationManager::class.java)
        val rings = listOf("01", "02", "03", "04").map { manager.getNotificationChannel(NotificationHelper.channelFor(it)) }
        assertEquals(listOf("tn_ring_01", "tn_ring_02", "tn_ring_03", "tn_ring_04"), rings.map { it.id })
        assertEquals(4, rings.map { it.sound }.toSet().size)
        assertEquals(NotificationHelper.CH_REMINDER, NotificationHelper.channelFor("05"))
        assertNotEquals(rings[0].sound, manager.getNotificationChannel(NotificationHelper.CH_REMINDER).sound)
    }
}
