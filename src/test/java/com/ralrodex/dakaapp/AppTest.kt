/*
 * Robolectric tests of MainActivity and the helpers it drives, using a JDK HttpServer on a free
 * loopback port that sends fixed responses. waitFor checks a condition while idling the main
 * looper, so UI updates posted by worker threads take effect. downloads reads saved files back
 * from Robolectric's MediaStore Downloads table. Each test registers its paths before start, and
 * stop shuts the server down after every test.
 */
package com.ralrodex.dakaapp

import android.app.job.JobScheduler
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config as RoboConfig

/** Waits for [cond], letting the main looper run what worker threads posted. */
fun waitFor(cond: () -> Boolean) {
    // Allows 15 seconds; each round sleeps 20 ms and then runs pending main-looper tasks, so a
    // condition set by a posted runnable can turn true before the next check.
    val end = System.currentTimeMillis() + 15_000
    while (!cond()) {
        // check throws IllegalStateException, so a stuck condition fails the test instead of
        // hanging it.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Files in public Downloads (Robolectric's MediaStore), by display name. */
fun downloads(ctx: Context): Map<String, ByteArray> {
    val uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    val out = HashMap<String, ByteArray>()
    // Column 0 is the row id used to build each content URI and column 1 is the display name used
    // as key; a later row with the same name replaces an earlier one.
    ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { c ->
        while (c.moveToNext()) out[c.getString(1)] =
            ctx.contentResolver.openInputStream(ContentUris.withAppendedId(uri, c.getLong(0)))!!.use { it.readBytes() }
    }
    return out
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port; tests read it back from server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    private fun serve(path: String, code: Int, type: String, body: ByteArray) {
        // Every request to this path gets the same status, type and full body; sending the exact
        // length sets a fixed Content-Length.
        server.createContext(path) { ex ->
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
    }

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @After fun stop() = server.stop(0)

    @Test fun startOpensSiteOrTnUrl() {
        val ctl = launch()
        val web = ctl.get().web
        assertTrue(app is DakaApp)
        assertEquals(Config.WEB_URL, shadowOf(web).lastLoadedUrl)
        assertEquals(Config.userAgent(), web.settings.userAgentString)
        assertTrue(web.settings.javaScriptEnabled)
        // newIntent calls onNewIntent on the same activity, so the same WebView loads the new URL.
        ctl.newIntent(Intent().putExtra("tnUrl", Config.WEB_URL + "member/"))
        assertEquals(Config.WEB_URL + "member/", shadowOf(web).lastLoadedUrl)
        // A fresh launch that carries tnUrl loads it instead of WEB_URL.
        val other = launch(Intent().putExtra("tnUrl", Config.WEB_URL + "login/")).get()
        assertEquals(Config.WEB_URL + "login/", shadowOf(other.web).lastLoadedUrl)
    }

    /**
     * Robolectric is set to xxhdpi with font scale 1.3; the asserts expect font scale 1 and the
     * density from FixedScale.dpiFor, both in the application's resources and in a launched
     * activity.
     */
    @Test @RoboConfig(qualifiers = "xxhdpi", fontScale = 1.3f)
    fun fixedScaleIgnoresSystemSettings() {
        val res = app.resources
        assertEquals(1f, res.configuration.fontScale)
        assertEquals(FixedScale.dpiFor(res.displayMetrics), res.configuration.densityDpi)
        assertEquals(FixedScale.dpiFor(res.displayMetrics), launch().get().resources.configuration.densityDpi)
    }

    @Test fun startSchedulesOnePollJob() {
        // Each launch runs the scheduling in onCreate, yet only one pending job may result.
        launch(); launch()
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        assertEquals(1, jobs.size)
        assertEquals(MemberPollJob::class.java.name, jobs[0].service.className)
        assertTrue(jobs[0].isPeriodic)
    }

    @Test fun assetCacheServesOwnStaticsFromDisk() {
        val dir = File(app.cacheDir, "webasset").apply { mkdirs() }
        // These files sit in the cache folder before launch; afterwards the stray one must be
        // gone.
        File(dir, "ver").writeText("1"); File(dir, "stale").writeText("x")
        serve("/s/app.css", 200, "text/css; charset=utf-8", "body{}".toByteArray())
        server.start()
        val a = launch().get()
        assertFalse(File(dir, "stale").exists())
        val client = shadowOf(a.web).webViewClient
        val url = "http://portal.example:${server.address.port}/s/app.css?v=3"
        assertEquals("body{}", client.shouldInterceptRequest(a.web, url)!!.data.readBytes().decodeToString())
        // With the server stopped, the second answer can only come from the copy on disk.
        server.stop(0)
        val cached = client.shouldInterceptRequest(a.web, url)!!
        // The stored MIME type leaves out the charset parameter of the served Content-Type.
        assertEquals("text/css", cached.mimeType)
        assertEquals("body{}", cached.data.readBytes().decodeToString())
        assertNull(client.shouldInterceptRequest(a.web, "http://portal.example/s/app.css?token=1"))
        assertNull(client.shouldInterceptRequest(a.web, "http://127.0.0.1/s/app.css"))
    }

    @Test fun downloadShowsProgressPanelAndSavesBytes() {
        // 100,000 bytes that cycle through every byte value, so reordering or truncation shows up
        // in assertArrayEquals.
        val bytes = ByteArray(100_000) { it.toByte() }
        serve("/f/report.zip", 200, "application/zip", bytes)
        serve("/f/missing.pdf", 404, "text/plain", "no".toByteArray())
        server.start()
        val a = launch().get()
        val status = a.findViewById<TextView>(R.id.dlStatus)
        val base = "http://127.0.0.1:${server.address.port}/f/"
        // Calls the listener that MainActivity set, as the WebView would for a download response.
        shadowOf(a.web).downloadListener.onDownloadStart(base + "report.zip", "", "", "application/zip", 0)
        waitFor { status.text.startsWith("已保存") }
        assertEquals("已保存到「系统下载目录」", status.text)
        assertEquals("report.zip", a.findViewById<TextView>(R.id.dlName).text)
        assertEquals("100%", a.findViewById<TextView>(R.id.dlPercent).text)
        assertArrayEquals(bytes, downloads(app)["report.zip"])
        // A download-looking link starts the panel instead of loading.
        assertTrue(shadowOf(a.web).webViewClient.shouldOverrideUrlLoading(a.web, base + "missing.pdf"))
        // A .html link is not treated as a download, so the WebView loads it.
        assertFalse(shadowOf(a.web).webViewClient.shouldOverrideUrlLoading(a.web, base + "page.html"))
        // The missing.pdf download started above reports the server's 404 in the status line.
        waitFor { status.text == "下载失败（HTTP 404）" }
    }

    @Test fun downloadPanelRunsOneTaskAtATimeAndCancels() {
        val release = CountDownLatch(1)
        server.createContext("/f/slow.zip") { ex ->
            ex.sendResponseHeaders(200, 1000)
            ex.responseBody.write(1); ex.responseBody.flush()
            release.await(); ex.close()
        }
        serve("/f/next.zip", 200, "application/zip", byteArrayOf(7))
        server.start()
        val a = launch().get()
        val status = a.findViewById<TextView>(R.id.dlStatus)
        val base = "http://127.0.0.1:${server.address.port}/f/"
        shadowOf(a.web).downloadListener.onDownloadStart(base + "slow.zip", "", "", "", 0)
        waitFor { status.text == "正在下载..." }
        // A second start while one is running is refused with a toast and does not replace the
        // running task.
        shadowOf(a.web).downloadListener.onDownloadStart(base + "next.zip", "", "", "", 0)
        assertEquals("已有下载任务，请等它完成或点 ✕ 取消", ShadowToast.getTextOfLatestToast())
        // The JVM's HttpURLConnection (unlike Android's) waits for the body before disconnect returns.
        Thread { Thread.sleep(300); release.countDown() }.start()
        // The close button cancels the download; the delayed release lets that call return here.
        a.findViewById<TextView>(R.id.dlClose).performClick()
        // Once the first download is cancelled, a new one is accepted and runs to the end.
        shadowOf(a.web).downloadListener.onDownloadStart(base + "next.zip", "", "", "", 0)
        waitFor { status.text.startsWith("已保存") }
        assertEquals("next.zip", a.findViewById<TextView>(R.id.dlName).text)
    }

    @Test fun historyRecordsFinishedPagesNewestFirst() {
        val ctl = launch()
        val web = ctl.get().web
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        ctl.newIntent(Intent().putExtra("tnUrl", Config.WEB_URL))
        ctl.newIntent(Intent().putExtra("tnUrl", Config.WEB_URL + "a/"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Config.WEB_URL + "a/", Config.WEB_URL), BrowserData.getHistory(app).map { it.url })
        // Adding WEB_URL again puts it first once more.
        BrowserData.addHistory(app, "", Config.WEB_URL)
        assertEquals(Config.WEB_URL, BrowserData.getHistory(app)[0].url)
        // Adds 201 more entries; only 200 are kept, with the newest, h/200, first.
        for (i in 0..200) BrowserData.addHistory(app, "p", "https://h/$i")
        val kept = BrowserData.getHistory(app)
        assertEquals(200, kept.size)
        assertEquals("https://h/200", kept[0].url)
        BrowserData.removeHistory(app, "https://h/200")
        assertEquals("https://h/199", BrowserData.getHistory(app)[0].url)
        BrowserData.clearHistory(app)
        assertTrue(BrowserData.getHistory(app).isEmpty())
    }

    @Test fun appOrderingPutsPreferredFirstThenLabels() {
        fun info(pkg: String, label: String) = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg }; nonLocalizedLabel = label
        }
        val apps = listOf(info("c.other", "Zed"), info("b.pref", "B"), info("x.other", "Alpha"), info("a.pref", "Z"))
        // Packages in the preferred list come first, in list order (a.pref before b.pref, even
        // though their labels are Z and B); the rest are sorted by label (Alpha before Zed).
        val sorted = apps.sortedWith(LabelComparator(PreferredPackageComparator(listOf("a.pref", "b.pref")), launch().get()))
        assertEquals(listOf("a.pref", "b.pref", "x.other", "c.other"), sorted.map { it.activityInfo.packageName })
    }
}
