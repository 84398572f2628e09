/*
 * Runs the whole app inside one full-screen WebView. onCreate sets it up before loading anything:
 * download links and WebView download events go to DownloadPanel, cacheable static requests are
 * answered by AssetCache, and each finished page is added to BrowserData history. It also prepares
 * notification channels, schedules the member poll and, on Android 13 and later, asks for
 * notification permission. The first page is the tnUrl extra or Config.WEB_URL, and onNewIntent
 * loads a later tnUrl in the same WebView.
 */
package com.ralrodex.dakaapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 启动页：全屏 WebView 打开站点。
 * 静态资源走 AssetCache，下载交给 DownloadPanel，通知点击经 tnUrl 打开对应页面。
 */
class MainActivity : Activity() {

    /**
     * Not private, because the tests read the WebView through it.
     */
    lateinit var web: WebView
    private lateinit var panel: DownloadPanel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the WebView exists, so the cache directory is settled before the first
        // request is intercepted; a launch removes stray files from it
        // (assetCacheServesOwnStaticsFromDisk).
        AssetCache.ensureVersion(this)
        web = WebView(this)
        setContentView(web)
        panel = DownloadPanel(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.userAgentString = Config.userAgent()
        web.setDownloadListener { url, _, _, mime, _ -> panel.start(url, mime, null) }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // False lets the WebView load the URL itself; true means the panel took it and
                // nothing loads.
                if (!Downloader.isDownloadUrl(url)) return false
                panel.start(url, "", null)
                return true
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                if (!AssetCache.isCacheable(url)) return null
                // A null result sends the request to the network as usual; on a miss the response
                // is fetched and stored, so a repeat is served from disk.
                return AssetCache.get(this@MainActivity, url) ?: AssetCache.downloadAndCache(this@MainActivity, url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                BrowserData.addHistory(this@MainActivity, view.title.orEmpty(), url)
            }
        }
        NotificationHelper.ensureChannels(this)
        // Two launches still leave one pending periodic job (startSchedulesOnePollJob).
        MemberPollScheduler.schedule(this, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotificationHelper.canPost(this)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        web.loadUrl(intent.getStringExtra("tnUrl") ?: Config.WEB_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("tnUrl")?.let { web.loadUrl(it) }
    }

    override fun onDestroy() {
        // Cancels any download still running in the panel before the activity goes away.
        panel.cancelCurrent()
        super.onDestroy()
    }
}
