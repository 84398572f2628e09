/*
 * A Robolectric run that prints results instead of asserting them. The session is registered in
 * SiteStandIn and set as the WebView cookie, so the poll started by MainActivity can reach the
 * member API. A second message is then added and the job is run by hand, so the posted
 * notification and the tnUrl it opens get printed.
 */
package com.ralrodex.dakaapp

import android.app.Notification
import android.app.NotificationManager
import android.webkit.CookieManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its host (README): Robolectric launches MainActivity with the site
 * stand-in running, a member logged in; the first poll runs, a message arrives, the poll job
 * runs again, and what the app opened and posted is printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() = SiteStandIn().use { site ->
        site.addMember("sid=demo")
        site.addMessage("sid=demo", "欢迎使用")
        // Without this cookie the poll sends no request at all (pollWithoutLoginOrSite).
        CookieManager.getInstance().setCookie(Config.WEB_URL, "sid=demo")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("WebView opened: " + shadowOf(activity.web).lastLoadedUrl)
        // The first poll only stores the last message id and posts nothing for messages that were
        // already there (pollNotifiesNewMessagesOnly).
        waitFor { site.requests == 1 && activity.getSharedPreferences("tn_member", 0).contains("last_msg_id") }
        site.addMessage("sid=demo", "您有一条新回复")
        val job = Robolectric.buildService(MemberPollJob::class.java).create().get()
        // The null parameters go straight to jobFinished, and the shadow still records that the
        // job finished.
        job.onStartJob(null)
        waitFor { shadowOf(job).isJobFinished }
        for (n in shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("Notification [${n.channelId}] ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                "${n.extras.getCharSequence(Notification.EXTRA_TEXT)} -> ${shadowOf(n.contentIntent).savedIntent.getStringExtra("tnUrl")}")
        }
    }
}
