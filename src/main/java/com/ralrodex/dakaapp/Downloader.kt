/*
 * Downloads one URL on a background thread and reports the outcome to a listener on the main
 * thread. start spawns a thread that runs run(). run opens an HttpURLConnection with browser-like
 * headers and WebView cookies, checks the status, and works out the MIME type and file name from
 * the headers or the URL. It then opens a DownloadStore sink and copies the body in 32 KB chunks,
 * posting throttled progress. cancel sets a volatile flag and disconnects the shared connection; a
 * read blocked on that connection then throws, and the catch in start reports cancellation instead
 * of failure.
 */
package com.ralrodex.dakaapp

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale

/**
 * 后台下载器：用 HttpURLConnection 流式读取文件，携带 Cookie/UA/Referer，
 * 通过 DownloadStore 写入，并解析出文件名与 MIME。
 */
class Downloader(
    private val context: Context,
    private val rawUrl: String,
    private val mimeHint: String,
    private val nameHint: String?,
    private val listener: Listener,
) {
    /**
     * Every callback is delivered through post, so all of them run on the main looper; totalBytes
     * is -1 when the server sends no length.
     */
    interface Listener {
        fun onStarted(fileName: String, totalBytes: Long)
        fun onProgress(doneBytes: Long, totalBytes: Long, speedBytesPerSec: Long)
        fun onCompleted(fileName: String, uri: Uri?, savedPath: String)
        fun onFailed(message: String)
        fun onCancelled()
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because cancel writes it from the caller's thread while the download thread reads
     * it.
     */
    @Volatile private var cancelled = false
    /**
     * Kept so cancel can disconnect from another thread; run clears it in its outer finally.
     */
    @Volatile private var conn: HttpURLConnection? = null

    fun cancel() {
        cancelled = true
        // Disconnecting unblocks a pending connect or read by making it throw.
        try { conn?.disconnect() } catch (_: Exception) {}
    }

    fun start() {
        Thread {
            try {
                run()
            } catch (e: Exception) {
                // An exception caused by cancel's disconnect is reported as onCancelled, not as a
                // failure.
                if (cancelled) post { listener.onCancelled() }
                else fail(e.message ?: "下载失败")
            }
        }.start()
    }

    private fun run() {
        // A URL whose connection is not HTTP(S), such as a file: URL, fails here before any header
        // is set.
        val c = (URL(rawUrl).openConnection() as? HttpURLConnection) ?: return fail("不支持的下载地址")
        conn = c
        try {
            c.instanceFollowRedirects = true
            c.connectTimeout = 15_000
            c.readTimeout = 25_000
            c.requestMethod = "GET"
            c.setRequestProperty("User-Agent", Config.userAgent())
            c.setRequestProperty("Accept", "*/*")
            c.setRequestProperty("Accept-Encoding", "identity")   // 禁用自动 gzip，按原始字节传输
            c.setRequestProperty("Cache-Control", "no-cache")
            c.setRequestProperty("Referer", "https://www.video-site.example/")
            try {
                CookieManager.getInstance().getCookie(rawUrl)?.let { c.setRequestProperty("Cookie", it) }
            } catch (_: Exception) {}

            // Reading responseCode sends the request and blocks until the status line arrives.
            val code = c.responseCode
            if (cancelled) return post { listener.onCancelled() }
            if (code !in 200..299) return fail("下载失败（HTTP $code）")

            // 用 long 读取长度，避免 int 溢出
            val total = c.contentLengthLong
            // The response header wins over mimeHint; for example "application/pdf; charset=x"
            // becomes "application/pdf", and guessMime is used only when there is no header and
            // the hint is blank.
            val resolvedMime = c.contentType?.substringBefore(';')?.trim()
                ?: mimeHint.ifBlank { guessMime(rawUrl) }
            val fileName = resolveFileName(c.getHeaderField("Content-Disposition"), rawUrl, resolvedMime)

            // When no sink can be opened, onStarted is never posted; the listener gets only
            // onFailed.
            val sink = DownloadStore.openSink(context, fileName, resolvedMime) ?: return fail("无法创建文件，请检查下载目录权限")
            post { listener.onStarted(fileName, total) }

            var done = 0L
            var lastTime = System.currentTimeMillis()
            var lastBytes = 0L
            // lastNotify limits progress posts to at most one per 120 ms.
            var lastNotify = 0L
            val buf = ByteArray(32 * 1024)
            // The finally finishes the sink once reading ends, also when a read or write throws.
            try { c.inputStream.use { input ->
                while (true) {
                    // The flag is checked before each read, so a cancel that arrives between
                    // chunks stops within one 32 KB chunk.
                    if (cancelled) {
                        sink.finish()
                        post { listener.onCancelled() }
                        return
                    }
                    val n = input.read(buf)
                    // read returns -1 at end of stream, which ends the loop.
                    if (n <= 0) break
                    sink.stream.write(buf, 0, n)
                    done += n
                    val now = System.currentTimeMillis()
                    if (now - lastNotify >= 120) {
                        lastNotify = now
                        val dt = now - lastTime
                        // Speed is measured over windows of at least 400 ms: 2,097,152 bytes in
                        // 500 ms gives 2,097,152*1000/500 = 4,194,304 B/s. Posts made between
                        // windows report speed 0.
                        val speed = if (dt >= 400) { val s = (done - lastBytes) * 1000 / dt; lastTime = now; lastBytes = done; s } else 0L
                        // Snapshot into a val, because a lambda capturing the var would read its
                        // later value.
                        val d = done
                        post { listener.onProgress(d, total, speed) }
                    }
                }
            } } finally { sink.finish() }

            // Covers a cancel that lands after the last read, so onCompleted is not posted.
            if (cancelled) return post { listener.onCancelled() }
            val uri = sink.uri
            val savedPath = DownloadStore.getDisplayPath(context)
            post { listener.onCompleted(fileName, uri, savedPath) }
        } finally {
            // Nulling conn afterwards means a later cancel only sets the flag.
            try { c.disconnect() } catch (_: Exception) {}
            conn = null
        }
    }

    /**
     * The flag is checked again when the block runs on the main thread, so a cancel made after the
     * failure was queued still yields onCancelled.
     */
    private fun fail(msg: String) = post {
        if (cancelled) listener.onCancelled() else listener.onFailed(msg)
    }
    private fun post(block: () -> Unit) { main.post(block) }

    companion object {
        // 视为文件下载的扩展名
        private val DOWNLOAD_EXT = setOf(
            "apk", "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz", "iso",
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "wps", "et", "dps",
            "txt", "csv", "epub", "mobi", "azw3", "chm", "exe", "msi", "dmg", "ipa"
        )

        fun isDownloadUrl(url: String): Boolean {
            val u = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
            if (u.startsWith("blob:") || u.startsWith("data:")) return false
            val ext = u.substringAfterLast('/', "").substringAfterLast('.', "")
            return ext.isNotEmpty() && ext in DOWNLOAD_EXT
        }

        /** 根据文件扩展名推断 MIME。 */
        fun guessMime(url: String): String {
            // Only '?' is stripped, and ext is everything after the last dot in the whole string.
            // MimeTypeMap is tried first; the table is only a fallback.
            val ext = url.substringBefore('?').substringAfterLast('.', "").lowercase(Locale.US)
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.let { return it }
            return when (ext) {
                "rar" -> "application/vnd.rar"
                "7z" -> "application/x-7z-compressed"
                "apk" -> "application/vnd.android.package-archive"
                "pdf" -> "application/pdf"
                "doc" -> "application/msword"
                "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                "xls" -> "application/vnd.ms-excel"
                "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                "ppt" -> "application/vnd.ms-powerpoint"
                "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                else -> "application/octet-stream"
            }
        }

        /**
         * The name comes from filename*, then filename, then the last URL path segment. It is then
         * sanitised, replaced by a timestamped name if blank, and given an extension from the MIME
         * type if it has none.
         */
        fun resolveFileName(disposition: String?, url: String, mime: String): String {
            var name = ""
            if (!disposition.isNullOrBlank()) {
                // RFC 5987: filename*=UTF-8''xxx
                val star = Regex("filename\\*\\s*=\\s*([^;]+)", RegexOption.IGNORE_CASE)
                    .find(disposition)?.groupValues?.get(1)
                // Only used when no filename* parameter matched, because star takes precedence.
                val plain = Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
                    .find(disposition)?.groupValues?.get(1)
                val raw = (star ?: plain)?.trim()?.trim('"')
                if (!raw.isNullOrBlank()) {
                    name = try {
                        // With RFC 5987 form, the charset prefix is dropped, so "UTF-8''a%20b.pdf"
                        // becomes "a b.pdf". URLDecoder also turns '+' into a space, and a decode
                        // error keeps the raw text.
                        if (raw.contains("''")) URLDecoder.decode(raw.substringAfter("''"), "UTF-8")
                        else URLDecoder.decode(raw, "UTF-8")
                    } catch (_: Exception) { raw }
                }
            }
            if (name.isBlank()) {
                name = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
                if (name.contains("%")) {
                    name = try { URLDecoder.decode(name, "UTF-8") } catch (_: Exception) { name }
                }
            }
            // 清理非法字符
            name = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
            // Reached when neither the header nor the URL gives a usable name, for example a URL
            // ending in '/'.
            if (name.isBlank()) name = "下载_${System.currentTimeMillis()}"
            // 缺少扩展名时按 MIME 补上
            if (!name.substringAfterLast('/').contains('.')) {
                // By this point '/' has been replaced, so the check looks at the whole name. For
                // example "report" with "application/pdf" becomes "report.pdf".
                val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
                    ?: when {
                        mime == "application/vnd.android.package-archive" -> "apk"
                        mime == "application/vnd.rar" -> "rar"
                        mime == "application/pdf" -> "pdf"
                        mime.contains("wordprocessingml") -> "docx"
                        mime.contains("spreadsheetml") -> "xlsx"
                        mime.contains("presentationml") -> "pptx"
                        mime == "application/msword" -> "doc"
                        mime == "application/vnd.ms-excel" -> "xls"
                        mime == "application/vnd.ms-powerpoint" -> "ppt"
                        mime == "application/zip" -> "zip"
                        else -> ""
                    }
                // When no extension is found for the MIME type, the name is left without one.
                if (ext.isNotBlank()) name += "." + ext
            }
            return name
        }
    }
}
