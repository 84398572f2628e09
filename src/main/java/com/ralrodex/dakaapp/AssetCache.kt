/*
 * Serves static web assets for a WebView from an on-disk cache under the app cache directory's
 * "webasset" folder. isCacheable filters URLs, get serves a stored hit, and downloadAndCache
 * handles a miss by fetching the asset with the WebView's cookies, storing the body and a ".meta"
 * MIME file through put, and returning the bytes. Each entry's file name is the MD5 hex of its
 * full URL. ensureVersion wipes the folder when the stored "ver" file differs from CACHE_VERSION,
 * and put wipes it when a write would pass the size cap.
 */
package com.ralrodex.dakaapp

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

/**
 * 静态资源本地缓存：CSS/JS/字体/图片首次下载并落盘，之后直接返回本地文件。
 *
 * 只缓存自家域名下的静态资源后缀，带敏感 query 的请求不缓存。
 */
object AssetCache {

    /**
     * Changing this value makes the next ensureVersion call delete every cached file.
     */
    private const val CACHE_VERSION = "2"
    /**
     * Checked only in put, before each write; going over clears the whole directory instead of
     * evicting single entries.
     */
    private const val MAX_TOTAL_BYTES = 120L * 1024 * 1024   // 缓存总上限 120MB
    /**
     * Extension allow-list for isCacheable, matched against the lowercased text after the last dot
     * of the last path segment.
     */
    private val CACHE_EXTS = setOf(
        "css", "js",
        "png", "jpg", "jpeg", "gif", "webp", "bmp", "svg", "ico",
        "woff", "woff2", "ttf", "otf", "eot"
    )
    /**
     * MIME prefix allow-list applied both before storing and when serving; "image/" and "font/"
     * admit any subtype.
     */
    private val MIME_PREFIXES = listOf(
        "text/css", "text/plain",
        "application/javascript", "text/javascript", "application/x-javascript",
        "image/", "font/", "application/font",
    )

    /** 是否可缓存（只缓存自家域名的静态后缀，且不含敏感 query） */
    fun isCacheable(url: String): Boolean {
        // Only absolute http(s) URLs qualify; a parse failure or a missing host also yields false.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        val host = try { URI(url).host?.lowercase(Locale.US) } catch (e: Exception) { null }
            ?: return false
        if (!isOwnHost(host)) return false
        // The query is everything after the first '?', lowercased and matched by substring, so
        // "?v=1&Token=x" is refused as well.
        val query = url.substringAfter('?', "").lowercase(Locale.US)
        if (query.contains("code=") || query.contains("token=") ||
            query.contains("state=") || query.contains("action=")
        ) return false
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        // For ".../s/app.min.JS?v=3#top" the path ends in "app.min.js" and ext is "js"; a last
        // segment with no dot yields "", which is never in the set.
        val ext = path.substringAfterLast('/', "").substringAfterLast('.', "")
        return ext in CACHE_EXTS
    }

    private fun mimeAllowed(mime: String): Boolean {
        val m = mime.lowercase(Locale.US).trim()
        // Blank MIME is rejected outright.
        if (m.isEmpty()) return false
        return MIME_PREFIXES.any { m.startsWith(it) }
    }

    private fun isOwnHost(host: String): Boolean =
        host == "portal.example" || host.endsWith(".portal.example")

    /** 命中缓存返回 WebResourceResponse，未命中返回 null */
    fun get(context: Context, url: String): WebResourceResponse? = try {
        // The key covers the query too, so URLs differing only in query are separate entries.
        val k = key(url)
        val file = File(dir(context), k)
        // A zero-length body file counts as a miss.
        if (!file.exists() || file.length() == 0L) null
        else {
            // A missing or blank meta falls back to application/octet-stream, which mimeAllowed
            // rejects, so such an entry is reported as a miss.
            val meta = File(dir(context), "$k.meta")
            val mime = if (meta.exists()) meta.readText().substringBefore('|').trim()
                .ifEmpty { "application/octet-stream" } else "application/octet-stream"
            if (!mimeAllowed(mime)) null
            else WebResourceResponse(mime, null, FileInputStream(file))
        }
    } catch (e: Exception) {
        // Any I/O error is treated as a miss.
        null
    }

    /** 未命中时：同步下载并落盘，返回 WebResourceResponse；失败返回 null */
    fun downloadAndCache(context: Context, url: String): WebResourceResponse? {
        var conn: HttpURLConnection? = null
        return try {
            // Non-HTTP connections return null without a request.
            conn = (URL(url).openConnection() as? HttpURLConnection) ?: return null
            conn.apply {
                connectTimeout = 10000
                readTimeout = 15000
                instanceFollowRedirects = true
                requestMethod = "GET"
                setRequestProperty("User-Agent", Config.userAgent())
                setRequestProperty("Referer", "https://www.portal.example/")
                // 请求未压缩的原始字节，落盘内容可直接回传
                setRequestProperty("Accept-Encoding", "identity")
                // 带上 WebView 的 cookie
                try {
                    // A cookie lookup failure is ignored and the request goes out without cookies.
                    val cookie = CookieManager.getInstance().getCookie(url)
                    if (cookie != null) setRequestProperty("Cookie", cookie)
                } catch (e: Exception) {
                }
            }
            // Redirects are followed, so this is the final status; anything but 200 returns null
            // and nothing is stored.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            // 响应仍被压缩时不落盘
            val enc = conn.contentEncoding?.trim()?.lowercase(Locale.US)
            if (!enc.isNullOrEmpty() && enc != "identity") return null
            // Drops parameters: "text/css; charset=utf-8" becomes "text/css". A missing content
            // type returns null.
            val mime = (conn.contentType ?: return null).substringBefore(';').trim()
            if (!mimeAllowed(mime)) return null
            val bytes = conn.inputStream.use { it.readBytes() }
            // Empty bodies or bodies over 20MB are neither cached nor served.
            if (bytes.isEmpty() || bytes.size > 20L * 1024 * 1024) return null
            // put swallows its own errors, so a failed disk write still returns the downloaded
            // bytes.
            put(context, url, mime, bytes)
            WebResourceResponse(mime, null, ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            null
        } finally {
            // The finally block also runs after the early returns, so every opened connection is
            // disconnected.
            try { conn?.disconnect() } catch (e: Exception) {}
        }
    }

    private fun put(context: Context, url: String, mime: String, bytes: ByteArray) {
        try {
            val d = dir(context)
            val size = dirSize(d)
            // Example: 115MB on disk plus a 6MB asset is 121MB, over 120MB, so every file in the
            // folder is deleted first.
            if (size + bytes.size > MAX_TOTAL_BYTES) d.listFiles()?.forEach { it.delete() }
            val k = key(url)
            // Body is written before meta; if the meta write fails, get later sees no meta and
            // reports a miss.
            File(d, k).writeBytes(bytes)
            File(d, "$k.meta").writeText(mime)
        } catch (e: Exception) {
        }
    }

    /** 版本变更则清空 */
    fun ensureVersion(context: Context) {
        try {
            val d = dir(context)
            val v = File(d, "ver")
            // A missing ver file counts as a mismatch, so a new folder is emptied and stamped.
            if (!v.exists() || v.readText().trim() != CACHE_VERSION) {
                d.listFiles()?.forEach { it.delete() }
                v.writeText(CACHE_VERSION)
            }
        } catch (e: Exception) {
        }
    }

    fun clear(context: Context) {
        try { dir(context).listFiles()?.forEach { it.delete() } } catch (e: Exception) {}
    }

    private fun dir(context: Context): File {
        // Every method resolves the folder here, so it is recreated if it was removed.
        val d = File(context.cacheDir, "webasset")
        if (!d.exists()) d.mkdirs()
        return d
    }

    private fun dirSize(d: File): Long {
        var n = 0L
        // Sums file lengths one level deep; a listing error leaves the partial sum.
        try { d.listFiles()?.forEach { n += it.length() } } catch (e: Exception) {}
        return n
    }

    private fun key(url: String): String {
        val md = MessageDigest.getInstance("MD5").digest(url.toByteArray(Charsets.UTF_8))
        // The 16-byte digest becomes 32 lowercase hex characters.
        return md.joinToString("") { "%02x".format(Locale.US, it) }
    }
}
